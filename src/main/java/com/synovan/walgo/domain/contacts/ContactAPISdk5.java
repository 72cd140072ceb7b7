package com.synovan.walgo.domain.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Reads contacts and their phone numbers through the ContactsContract API (Android 2.0 and later).
 */
public class ContactAPISdk5 {
    private final ContentResolver cr;

    public ContactAPISdk5(ContentResolver cr) {
        this.cr = cr;
    }

    /**
     * Reads every row of a ContactsContract.Contacts cursor, with the phone numbers of each contact.
     * Nothing is read from the cursor later, so the caller may close it afterwards.
     */
    public ContactList getContactList(Cursor cur) {
        ContactList contactList = new ContactList();
        // A null or empty cursor gives an empty list.
        if (cur != null && cur.moveToFirst()) {
            // The column index is looked up once and reused for every row.
            int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
            do {
                // Runs one phone query per contact.
                contactList.addContact(new Contact(getPhoneNumbers(cur.getString(idColumn))));
            } while (cur.moveToNext());
        }
        return contactList;
    }

    private ArrayList<Phone> getPhoneNumbers(String contactId) {
        ArrayList<Phone> phones = new ArrayList<Phone>();
        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE },
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
        if (pCur != null) {
            try {
                while (pCur.moveToNext()) {
                    // Column 0 is the number and column 1 the type, in the order of the projection
                    // above.
                    phones.add(new Phone(pCur.getString(0), pCur.getString(1)));
                }
            } finally {
                pCur.close();
            }
        }
        return phones;
    }
}
