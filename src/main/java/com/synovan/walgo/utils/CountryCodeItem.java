package com.synovan.walgo.utils;

import java.io.Serializable;

/**
 * A country and its dialling code; a code of 0 means none was chosen.
 */
public class CountryCodeItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String country;
    public int code;

    public CountryCodeItem(String country, int code) {
        this.country = country;
        this.code = code;
    }

    @Override
    public String toString() {
        return country;
    }
}
