/*
 * Builds the contact-picker intent and, for a picked contact's URI, runs one query for its id and
 * display name, then one query each on the e-mail and phone data tables keyed by that id. The
 * three results come back together as a ContactInfo, and the single shared instance keeps no state
 * between calls.
 */
package com.talnora.android.followme;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Picks a contact from the device's contacts and reads its name, first e-mail address and first
 * phone number.
 */
public class ContactAbstractor {
	/**
	 * The one shared instance that getInstance hands out; the class has no other fields.
	 */
	private static final ContactAbstractor instance = new ContactAbstractor();

	public static ContactAbstractor getInstance() {
		return instance;
	}

	public Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	public ContactInfo loadContact(ContentResolver resolver, Uri contactUri) {
		String id = null;
		String name = null;
		Cursor c = resolver.query(contactUri, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		// If the contact URI gives no row, id and name stay null, so both lookups below return
		// null and ContactInfo gets a null name.
		if (c != null && c.moveToFirst()) {
			id = c.getString(0);
			name = c.getString(1);
		}
		if (c != null) c.close();
		return new ContactInfo(name,
				first(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.CONTACT_ID, id),
				first(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id));
	}

	/**
	 * Returns the column from the first matching row, in whatever order the provider gives (no
	 * sort order), or null when contactId is null, the query returns no cursor or no row matches.
	 */
	private String first(ContentResolver resolver, Uri table, String column, String contactColumn, String contactId) {
		if (contactId == null) return null;
		Cursor c = resolver.query(table, new String[] { column }, contactColumn + " = ?", new String[] { contactId }, null);
		String value = (c != null && c.moveToFirst()) ? c.getString(0) : null;
		if (c != null) c.close();
		return value;
	}
}
