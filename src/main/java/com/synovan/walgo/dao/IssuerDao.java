/*
 * Storage operations for issuers: adding, updating, fetching one by row id, listing all, and
 * clearing every row.
 */
package com.synovan.walgo.dao;

import com.synovan.walgo.domain.Issuer;

import java.util.List;

public interface IssuerDao {

    void addIssuer(Issuer issuer);

    List<Issuer> getAll();

    public Issuer getIssuer(long rowId);

    void updateIssuer(Issuer issuer);

    void deleteAll();

}
