/*
 * Carries a named binary payload and its MIME type as a NameValuePair, with the raw bytes
 * available from getData and a text form from getValue.
 */
package com.synovan.walgo.utils;

import org.apache.http.NameValuePair;

public class BinaryNameValuePair implements NameValuePair {
    private String name;
    private String mimeType;
    private byte[] value;

    public BinaryNameValuePair(String paramName, byte[] value){
        this(paramName, value, "image/png");
    }

    public BinaryNameValuePair(String paramName, byte[] value, String mimetype) {
        this.name = paramName;
        this.value = value;
        this.mimeType = mimetype;
    }

    public String getMimeType(){
        return mimeType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        // Built from the byte array by Base64.encode again on every call; the stored bytes stay as
        // they were given.
        return Base64.encode(value);
    }

    public byte[] getData(){
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + mimeType;
    }
}
