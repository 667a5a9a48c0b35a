package com.sytevia.common;

import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

/**
 * App-wide constants: the account providers (names as PermissionManager and AccountUtils know
 * them; each has the drawables "<name lower case>_connection" and "_connection_expired") and the
 * contact columns the contact code reads and copies.
 */
public final class EdoConstants {

	/** Providers of the linked accounts screen, in display order. */
	public static final String[] PROVIDERS = {
		"Facebook", "Twitter", "LinkedIn", "Google", "Yahoo", "Exchange", "IMAP", "Hotmail",
		"Dropbox", "Evernote", "Box", "Salesforce", "Instagram"
	};

	/** Providers offered when an e-mail account must be connected. */
	public static final String[] EMAIL_PROVIDERS = {
		"Google", "Yahoo", "Exchange", "Hotmail", "IMAP"
	};

	/** Data row columns compared between contacts and copied when a row is moved or restored. */
	public static final String[] DATA_ENTITY_PROJECTION = {
		Data.MIMETYPE,
		Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
		Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10,
		Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15
	};

	/** Columns of RawContactsEntity queries: raw contact (its _ID), its account and one data row. */
	public static final String[] RAW_CONTACTS_ENTITY_PROJECTION = {
		RawContactsEntity._ID,
		RawContactsEntity.CONTACT_ID,
		RawContactsEntity.DATA_ID,
		RawContacts.ACCOUNT_NAME,
		RawContacts.ACCOUNT_TYPE,
		Data.MIMETYPE,
		Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
		Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10,
		Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15
	};

	private EdoConstants() {
	}
}
