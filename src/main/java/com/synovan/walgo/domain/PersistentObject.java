package com.synovan.walgo.domain;

import org.json.me.JSONObject;

/**
 * Domain object with a persistent id and a JSON form
 */
public interface PersistentObject {

  long getId();

  void setId(long id);

  /**
   * Used to store the object.
   */
  JSONObject toJSON();
}
