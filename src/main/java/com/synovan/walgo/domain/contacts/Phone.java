package com.synovan.walgo.domain.contacts;

/**
 * One phone number of a contact. The type is the ContactsContract phone type as text, e.g. "2" for
 * a mobile number.
 */
public class Phone {
    private final String number;
    private final String type;

    public Phone(String number, String type) {
        this.number = number;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }
}
