/*
 * A host-side issuer with a local id, a host id and a name, which compareTo uses to sort issuers.
 * Built from JSON, it takes only the host id and name; the local id stays 0 until setId is called.
 * toJSON writes all three values.
 */
package com.synovan.walgo.domain;

import java.io.Serializable;

import org.json.me.JSONObject;

/**
 * Issuers sort by name; issuers without a name come first.
 */
public class Issuer implements PersistentObject, Serializable, Comparable<Issuer> {

  private static final long serialVersionUID = 8689136093688238523L;

  private long id;

  private long hostId;

  private String name;

  public Issuer(JSONObject js) {
    fromJSON(js);
  }

  public Issuer(long id, long hostId, String name) {
    this.id = id;
    this.hostId = hostId;
    this.name = name;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }


  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setHostId(long hostId) {
    this.hostId = hostId;
  }

  public long getHostId() {
    return hostId;
  }

  /**
   * A missing "hostId" becomes 0.
   */
  private void fromJSON(JSONObject js) {
    this.hostId = js.getLongOpt("hostId", 0);
    this.name = js.getString("name");
  }
  public JSONObject toJSON() {
    return new JSONObject()
        .put("id", id)
        .put("hostId", hostId)
        .put("name", name);
  }

  @Override
  public String toString() {
    String clsName = super.toString();
    // super.toString yields the package-qualified class name followed by a hash. Cutting at the
    // last dot keeps the dot itself, so the result starts with ".Issuer@".
    int idx = clsName.lastIndexOf('.');
    if (idx >= 0) {
      clsName = clsName.substring(idx);
    }
    StringBuilder sb = new StringBuilder(64);
    sb.append(clsName).append(":");
    sb.append("id=").append(id).append(",");
    sb.append("name=").append(name).append(",");
    sb.append("hostId=").append(hostId);
    return sb.toString();
  }

  /**
   * A null argument returns -1, which puts this issuer first. Two null names compare as equal, and
   * a null name sorts before any non-null name, so the order is null, "Acme", "Beta".
   */
  @Override
  public int compareTo(Issuer issuer) {
    return (issuer == null) ? -1 : (name == null) ? ((issuer.name == null) ? 0 : -1) : (issuer.name == null) ? 1 : name.compareTo(issuer.name);
  }

}
