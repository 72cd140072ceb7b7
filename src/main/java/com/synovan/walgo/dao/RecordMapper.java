/*
 * Turns a row's id and its already decrypted data bytes into a domain object.
 */
package com.synovan.walgo.dao;

public abstract class RecordMapper<T> {

    public abstract T mapRecord(long id, byte[] data);

}
