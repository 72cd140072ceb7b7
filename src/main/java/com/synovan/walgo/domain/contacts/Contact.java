package com.synovan.walgo.domain.contacts;

import java.util.ArrayList;

/**
 * A contact as read from the address book: only its phone numbers are kept.
 */
public class Contact {
    /**
     * The list passed in is stored and returned as is, not copied.
     */
    private final ArrayList<Phone> phone;

    public Contact(ArrayList<Phone> phone) {
        this.phone = phone;
    }

    public ArrayList<Phone> getPhone() {
        return phone;
    }
}
