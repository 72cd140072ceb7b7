package com.synovan.walgo.domain.contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactList {
    private final List<Contact> contacts = new ArrayList<Contact>();

    void addContact(Contact contact) {
        contacts.add(contact);
    }

    /**
     * Returns null when the list is empty.
     */
    public Contact getFirstContact() {
        return contacts.isEmpty() ? null : contacts.get(0);
    }
}
