// Stand-in for the platform's contacts provider (android.provider.ContactsContract, authority
// "com.android.contacts"), which Robolectric does not have. A test registers it with
// Robolectric.setupContentProvider(EdoContactsProvider.class, "com.android.contacts").
// It keeps what it is given in an in-memory SQLite database: raw contacts and their data rows.
// Each raw contact is its own aggregate (contact_id = the raw contact's _id). Supported URIs
// (each also with ?caller_is_syncadapter=true):
//   raw_contacts, raw_contacts/#, data, data/#: query, insert (directory URI), update, delete;
//   raw_contact_entities (RawContactsEntity: one row per data row, or one with null data for a
//     raw contact without data; _id is the raw contact's id): query;
//   contacts, contacts/#: query (not deleted raw contacts, with their display name);
//   data/phones, data/emails, data/phones/filter/*, data/emails/filter/* (name or value
//     contains the text), data/emails/lookup/* (address equal), phone_lookup/* (number equal
//     once non-digits are dropped): query.
// As on the device, a raw contact's version goes up and it turns dirty whenever it or its data
// change; a StructuredName row without a display name (data1) gets one from its parts; an app's
// delete of a raw contact of an account marks it deleted (deleted = 1) while one without account,
// or a sync adapter's delete, removes it with its data. Data rows of deleted raw contacts are left
// out of the data views. applyBatch runs the operations (back references included) in one
// transaction.
package com.sytevia.stubprovider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

public class EdoContactsProvider extends EdoMemoryProvider {
    public static final String AUTHORITY = "com.android.contacts";

    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACTS_ID = 2;
    private static final int DATA = 3;
    private static final int DATA_ID = 4;
    private static final int RAW_ENTITIES = 5;
    private static final int CONTACTS = 6;
    private static final int CONTACTS_ID = 7;
    private static final int PHONES = 8;
    private static final int EMAILS = 9;
    private static final int PHONES_FILTER = 10;
    private static final int EMAILS_FILTER = 11;
    private static final int EMAILS_LOOKUP = 12;
    private static final int PHONE_LOOKUP = 13;

    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String EMAIL = "vnd.android.cursor.item/email_v2";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(AUTHORITY, "data/emails/filter/*", EMAILS_FILTER);
        MATCHER.addURI(AUTHORITY, "data/emails/lookup/*", EMAILS_LOOKUP);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(AUTHORITY, "raw_contact_entities", RAW_ENTITIES);
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
    }

    private static final String DATA_COLUMNS = "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT,"
        + " data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT,"
        + " data14 TEXT, data15 BLOB";
    private static final String DATA_SELECT = "d.mimetype AS mimetype, d.is_primary AS is_primary,"
        + " d.is_super_primary AS is_super_primary, d.data_version AS data_version, d.data1 AS data1, d.data2 AS data2,"
        + " d.data3 AS data3, d.data4 AS data4, d.data5 AS data5, d.data6 AS data6, d.data7 AS data7, d.data8 AS data8,"
        + " d.data9 AS data9, d.data10 AS data10, d.data11 AS data11, d.data12 AS data12, d.data13 AS data13,"
        + " d.data14 AS data14, d.data15 AS data15";
    private static final String RAW_SELECT = "r.contact_id AS contact_id, r.account_name AS account_name,"
        + " r.account_type AS account_type, r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty,"
        + " r.deleted AS deleted, r.starred AS starred";
    private static final String DISPLAY_NAME = "COALESCE((SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id"
        + " AND n.mimetype = '" + NAME + "' ORDER BY n._id LIMIT 1), (SELECT e.data1 FROM data e"
        + " WHERE e.raw_contact_id = r._id AND e.mimetype IN ('" + EMAIL + "', '" + PHONE + "') ORDER BY e._id LIMIT 1))";
    private static final String DISPLAY_NAME_ALT = "(SELECT TRIM(COALESCE(n.data3 || ', ', '') || COALESCE(n.data2, ''))"
        + " FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '" + NAME + "' ORDER BY n._id LIMIT 1)";

    private static final String[] SCHEMA = {
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
            + " account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
            + " deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
            + " aggregation_mode INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT,"
            + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,"
            + " data_version INTEGER NOT NULL DEFAULT 0, " + DATA_COLUMNS + ")",
        "CREATE TRIGGER raw_inserted AFTER INSERT ON raw_contacts BEGIN"
            + " UPDATE raw_contacts SET contact_id = NEW._id WHERE _id = NEW._id; END",
        "CREATE TRIGGER data_inserted AFTER INSERT ON data BEGIN"
            + " UPDATE raw_contacts SET version = version + 1, dirty = 1 WHERE _id = NEW.raw_contact_id; END",
        "CREATE TRIGGER data_updated AFTER UPDATE ON data BEGIN"
            + " UPDATE raw_contacts SET version = version + 1, dirty = 1 WHERE _id IN (OLD.raw_contact_id, NEW.raw_contact_id); END",
        "CREATE TRIGGER data_deleted AFTER DELETE ON data BEGIN"
            + " UPDATE raw_contacts SET version = version + 1, dirty = 1 WHERE _id = OLD.raw_contact_id; END",
        "CREATE TRIGGER name_display AFTER INSERT ON data WHEN NEW.mimetype = '" + NAME + "' AND NEW.data1 IS NULL BEGIN"
            + " UPDATE data SET data1 = TRIM(COALESCE(NEW.data4 || ' ', '') || COALESCE(NEW.data2 || ' ', '')"
            + " || COALESCE(NEW.data5 || ' ', '') || COALESCE(NEW.data3 || ' ', '') || COALESCE(NEW.data6, ''))"
            + " WHERE _id = NEW._id; END",
        "CREATE VIEW view_raw_contacts AS SELECT r._id AS _id, " + RAW_SELECT + ", r.aggregation_mode AS aggregation_mode,"
            + " " + DISPLAY_NAME + " AS display_name FROM raw_contacts r",
        "CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, " + DATA_SELECT + ", "
            + RAW_SELECT + ", " + DISPLAY_NAME + " AS display_name, " + DISPLAY_NAME_ALT + " AS display_name_alt"
            + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.deleted = 0",
        "CREATE VIEW view_raw_entities AS SELECT r._id AS _id, d._id AS data_id, " + DATA_SELECT + ", " + RAW_SELECT
            + " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id",
        "CREATE VIEW view_contacts AS SELECT r._id AS _id, " + DISPLAY_NAME + " AS display_name,"
            + " " + DISPLAY_NAME + " AS display_name_alt, r.starred AS starred, CAST(r._id AS TEXT) AS lookup,"
            + " (SELECT p._id FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = 'vnd.android.cursor.item/photo'"
            + " LIMIT 1) AS photo_id, EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id"
            + " AND p.mimetype = '" + PHONE + "') AS has_phone_number, 1 AS in_visible_group"
            + " FROM raw_contacts r WHERE r.deleted = 0",
    };

    public EdoContactsProvider() {
        super(SCHEMA);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String view;
        String where = null;
        String[] whereArgs = null;
        int match = MATCHER.match(uri);
        switch (match) {
            case RAW_CONTACTS: view = "view_raw_contacts"; break;
            case RAW_CONTACTS_ID: view = "view_raw_contacts"; where = "_id=" + ContentUris.parseId(uri); break;
            case DATA: view = "view_data"; break;
            case DATA_ID: view = "view_data"; where = "_id=" + ContentUris.parseId(uri); break;
            case RAW_ENTITIES: view = "view_raw_entities"; break;
            case CONTACTS: view = "view_contacts"; break;
            case CONTACTS_ID: view = "view_contacts"; where = "_id=" + ContentUris.parseId(uri); break;
            case PHONES: view = "view_data"; where = "mimetype='" + PHONE + "'"; break;
            case EMAILS: view = "view_data"; where = "mimetype='" + EMAIL + "'"; break;
            case PHONES_FILTER:
            case EMAILS_FILTER: {
                view = "view_data";
                String like = "%" + uri.getLastPathSegment() + "%";
                where = "mimetype=? AND (display_name LIKE ? OR data1 LIKE ?)";
                whereArgs = new String[] { match == PHONES_FILTER ? PHONE : EMAIL, like, like };
                break;
            }
            case EMAILS_LOOKUP:
                view = "view_data";
                where = "mimetype=? AND data1=?";
                whereArgs = new String[] { EMAIL, uri.getLastPathSegment() };
                break;
            case PHONE_LOOKUP:
                view = "view_data";
                where = "mimetype=? AND " + digitsOf("data1") + "=?";
                whereArgs = new String[] { PHONE, uri.getLastPathSegment().replaceAll("[^0-9]", "") };
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String[] args = concat(whereArgs, selectionArgs);
        Cursor c = helper.getReadableDatabase().query(view, projection, and(where, selection), args, null, null,
            sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE"));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: id = db.insertOrThrow("raw_contacts", null, values); break;
            case DATA: id = db.insertOrThrow("data", null, values); break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return changed(uri, ContentUris.withAppendedId(uri, id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = where(uri, selection);
        if (!isRawContacts(uri)) {
            return changed(uri, db.update("data", values, where, selectionArgs));
        }
        if (!values.containsKey("dirty") && !isSyncAdapter(uri)) {
            values = new ContentValues(values);
            values.put("dirty", 1);
        }
        int n = db.update("raw_contacts", values, where, selectionArgs);
        if (n > 0) {
            db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE " + where,
                selectionArgs == null ? new Object[0] : selectionArgs);
        }
        return changed(uri, n);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = where(uri, selection);
        if (!isRawContacts(uri)) {
            return changed(uri, db.delete("data", where, selectionArgs));
        }
        String local = isSyncAdapter(uri) ? "1" : "account_name IS NULL";
        String gone = "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + and(where, local) + ")";
        db.delete("data", gone, selectionArgs);
        int n = db.delete("raw_contacts", and(where, local), selectionArgs);
        ContentValues mark = new ContentValues();
        mark.put("deleted", 1);
        mark.put("dirty", 1);
        n += db.update("raw_contacts", mark, and(and(where, "deleted = 0"), "account_name IS NOT NULL"),
            selectionArgs);
        return changed(uri, n);
    }

    /** Tells the URI's observers that it changed; returns the result given. */
    private <T> T changed(Uri uri, T result) {
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
        throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: return "vnd.android.cursor.dir/raw_contact";
            case RAW_CONTACTS_ID: return "vnd.android.cursor.item/raw_contact";
            case CONTACTS: return "vnd.android.cursor.dir/contact";
            case CONTACTS_ID: return "vnd.android.cursor.item/contact";
            case DATA: return "vnd.android.cursor.dir/data";
            default: return null;
        }
    }

    /** Whether a change to the URI goes to raw_contacts (else to data); another URI throws. */
    private static boolean isRawContacts(Uri uri) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID: return true;
            case DATA:
            case DATA_ID: return false;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The selection, with "_id=" the URI's id added for raw_contacts/# and data/#. */
    private static String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        return and(match == RAW_CONTACTS_ID || match == DATA_ID ? "_id=" + ContentUris.parseId(uri) : null, selection);
    }

    private static String digitsOf(String column) {
        String s = column;
        for (String ch : new String[] { " ", "-", "(", ")", "+", "." }) {
            s = "REPLACE(" + s + ", '" + ch + "', '')";
        }
        return s;
    }
}
