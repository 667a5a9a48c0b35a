/*
 * Finds raw contacts that share a display name and organization, and merges them. The finders read
 * RawContactsEntity rows per contact account and for rows outside every registered account, fold
 * each raw contact's rows into a ContentValues keyed by MIME type, and bucket those entities by a
 * hash of company plus name. mergeAccount sends chosen ids through the same grouping and folds
 * each group into its first raw contact, while mergeContacts builds a new raw contact from user
 * choices. Both save the pre-merge data through EdoContactDuplicateRestoreDAL and apply
 * ContentProviderOperation lists in batches, using shared copy and compare helpers.
 */
package com.sytevia.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;
import android.util.SparseArray;

import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoConstants;
import com.sytevia.dal.EdoContactDuplicateRestoreDAL;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Has only static members and keeps no state besides TAG.
 */
public final class EdoContactDuplicateHelper {
    /**
     * Label for every EdoReporting.logError call made from this class.
     */
    final static String TAG = EdoContactDuplicateHelper.class.getSimpleName();

    /**
     * Collects duplicate groups from every contact account, then from rows whose account name
     * matches none of the AccountManager accounts, and stamps each group with the account it came
     * from. The result is never null: a failure ends the scan early and the caller gets the groups
     * gathered up to that point.
     */
    public static final List<EdoContactMergeEntity> findDuplicateContact() {

        List<EdoContactMergeEntity> duplicateContacts = new ArrayList<EdoContactMergeEntity>();
        try {

            Context appCtx = AQUtility.getContext();

            // Each account is scanned on its own, so raw contacts are only compared with others of
            // the same account name and type.
            for (Account account : EdoContactHelper.getContactAccounts(appCtx)) {

                SparseArray<EdoContactMergeEntity> tmp = findDuplicateContact(account.name, account.type);
                if (tmp != null) {
                    for (int i = 0; i < tmp.size(); i++) {
                        EdoContactMergeEntity edo = tmp.valueAt(i);

                        // A null type is stored as an empty string, and an empty account name
                        // falls back to the type, so an unnamed account of type T is shown as T.
                        edo.accountType = (account.type == null ? "" : account.type);
                        edo.account = (TextUtils.isEmpty(account.name) ? edo.accountType : account.name);

                        duplicateContacts.add(edo);
                    }
                }
            }

            // With no AccountManager accounts at all, this condition matches every non-deleted
            // row, so the LOCAL pass then covers the whole phone book.
            String accountWhere = "1=1";

            AccountManager accountManager = AccountManager.get(appCtx);
            Account[] accts = accountManager.getAccounts();

            if (accts.length > 0) {

                StringBuilder sb = new StringBuilder();
                // Builds a NOT IN list of the registered account names. Two accounts a and b give
                // (account_name not in ('a','b') or account_name is null).
                sb.append("(account_name not in (");

                // Set after the first name so that a comma is written before every later name but
                // not before the first.
                boolean hasDouhao = false;
                for (Account account : accts) {
                    if (hasDouhao) {
                        sb.append(",");
                    } else {
                        hasDouhao = true;
                    }
                    // Single quotes are doubled so the name stays one SQL literal: it's becomes
                    // 'it''s'. Only names are listed, so a row whose name matches a registered
                    // account is left out of this pass whatever its type.
                    sb.append("'").append(account.name.replace("'", "''")).append("'");
                }
                // The null test keeps rows with no account at all, which NOT IN alone would drop
                // because a SQL comparison with NULL is never true.
                sb.append(") or account_name is null)");

                accountWhere = sb.toString();
            }
            // The condition is passed already wrapped in parentheses, so its OR cannot escape the
            // deleted=0 test added by the callee.
            SparseArray<EdoContactMergeEntity> tmp = findDuplicateContact(accountWhere);
            if (tmp != null) {
                for (int i = 0; i < tmp.size(); i++) {
                    EdoContactMergeEntity edo = tmp.valueAt(i);

                    // Groups found in this pass are labelled LOCAL for both account and type
                    // instead of with a real account.
                    edo.account = "LOCAL";
                    edo.accountType = "LOCAL";

                    duplicateContacts.add(edo);
                }
            }

        } catch (Exception ex) {
            // An exception or OutOfMemoryError stops the scan but keeps groups already added, so a
            // failure in the second pass still returns the per-account results.
            ex.printStackTrace();
            EdoReporting.logError(TAG, ex.getMessage());
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
            EdoReporting.logError(TAG, oe.getMessage());
        }

        return duplicateContacts;

    }

    /**
     * Scans the non-deleted rows of one account, passing name and type as selection arguments so
     * no quoting is needed. Returns the groups keyed by the name hash, or null when the query or
     * grouping throws. The cursor is closed in the finally block, which is fine because grouping
     * has already copied every value it needs into ContentValues.
     */
    public static final SparseArray<EdoContactMergeEntity> findDuplicateContact(String accountName, String accountType) {

        Context appCtx = AQUtility.getContext();

        Cursor cursor = null;
        try {
            // No sort order is given, so the grouping depends on the provider returning each raw
            // contact's rows next to each other.
            cursor = appCtx.getContentResolver().query(RawContactsEntity.CONTENT_URI, EdoConstants.RAW_CONTACTS_ENTITY_PROJECTION,
                    "deleted=0 and account_name=? and account_type=?", new String[]{ accountName, accountType }, null);

            SparseArray<EdoContactMergeEntity> accountEdos = findDuplicateContact(cursor);

            return accountEdos;

        } catch (Exception ex) {
            ex.printStackTrace();
            EdoReporting.logError(TAG, ex.getMessage());
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
            EdoReporting.logError(TAG, oe.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached only after a caught failure; findDuplicateContact() checks for null before
        // reading the result.
        return null;
    }

    /**
     * Same scan as the account version, but with a caller-built SQL condition appended verbatim.
     * The caller must supply valid SQL and escape any literals, as findDuplicateContact() does for
     * account names.
     */
    public static final SparseArray<EdoContactMergeEntity> findDuplicateContact(String whereCondition) {

        Context appCtx = AQUtility.getContext();

        Cursor cursor = null;
        try {
            // A condition containing OR must be bracketed: deleted=0 and a or b would also match
            // deleted rows through b, while deleted=0 and (a or b) would not.
            String sql = "deleted=0 and " + whereCondition;
            cursor = appCtx.getContentResolver().query(RawContactsEntity.CONTENT_URI, EdoConstants.RAW_CONTACTS_ENTITY_PROJECTION,
                    sql, null, null);

            SparseArray<EdoContactMergeEntity> accountEdos = findDuplicateContact(cursor);

            return accountEdos;

        } catch (Exception ex) {
            ex.printStackTrace();
            EdoReporting.logError(TAG, ex.getMessage());
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
            EdoReporting.logError(TAG, oe.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Turns a RawContactsEntity cursor into duplicate groups. Rows are read in order and collected
     * into one ContentValues per raw contact, keyed by MIME type with suffixed keys for
     * sub-fields, and each finished entity is passed to groupContactByName. The cursor is neither
     * sorted nor closed here, so the caller owns it and must deliver the rows of one raw contact
     * consecutively, or that contact is split into several partial entities.
     */
    public static final SparseArray<EdoContactMergeEntity> findDuplicateContact(Cursor cursor) {

        // A fresh instance is made for every raw contact because groupContactByName keeps
        // references to the entities it is given; reusing one would overwrite entities already
        // filed.
        ContentValues contactEntity = new ContentValues();

        SparseArray<EdoContactMergeEntity> duplicateContacts = new SparseArray<EdoContactMergeEntity>();
        // Maps a name hash to the first entity seen with that name. It lives only for this call,
        // so groups never span two cursors.
        SparseArray<ContentValues> nameField = new SparseArray<ContentValues>();

        try {
            // 0 means no row has been read yet, so the first row never triggers a flush.
            int preId = 0;
            // In RawContactsEntity the _id column is the raw contact id and data_id is the data
            // row id; the loop groups on the raw contact id.
            int dataPos = cursor.getColumnIndex(Data._ID);
            int dataDataId = cursor.getColumnIndex(RawContactsEntity.DATA_ID);

            int mimetypePos = cursor.getColumnIndex(Data.MIMETYPE);
            int dataPos1 = cursor.getColumnIndex(Data.DATA1);
            int dataPos2 = cursor.getColumnIndex(Data.DATA2);
            int dataPos3 = cursor.getColumnIndex(Data.DATA3);
            int dataPos4 = cursor.getColumnIndex(Data.DATA4);
            int dataPos5 = cursor.getColumnIndex(Data.DATA5);
            int dataPos6 = cursor.getColumnIndex(Data.DATA6);
            int dataPos7 = cursor.getColumnIndex(Data.DATA7);
            int dataPos8 = cursor.getColumnIndex(Data.DATA8);
            int dataPos9 = cursor.getColumnIndex(Data.DATA9);

            int contactIdPos = cursor.getColumnIndex(Data.CONTACT_ID);


            String mimetype = null;
            int currentId;
            while (cursor.moveToNext()) {

                // A change of raw contact id closes the previous entity. Example: ids 5, 5, 7
                // flush entity 5 when the first 7 arrives, and entity 7 is flushed after the loop.
                currentId = cursor.getInt(dataPos);
                // a new raw contact starts, group the previous one
                if (preId != 0 && preId != currentId) {
                    groupContactByName(contactEntity, duplicateContacts, nameField);
                    contactEntity = new ContentValues();
                }
                preId = currentId;

                // Each MIME type keeps a single value under its own key, so a contact with two
                // phone numbers ends up holding only the one read last.
                mimetype = cursor.getString(mimetypePos);
                if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // The display name in data1 is what groupContactByName matches on; the name
                    // parts are stored under the MIME type plus a suffix so they can be read back
                    // as given, family and middle names.
                    contactEntity.put(mimetype, cursor.getString(dataPos1));
                    contactEntity.put(mimetype + "_given_name", cursor.getString(dataPos2));
                    contactEntity.put(mimetype + "_family_name", cursor.getString(dataPos3));
                    contactEntity.put(mimetype + "_middle_name", cursor.getString(dataPos5));

                    // The ids are stored only from the name row, so an entity has an _id only when
                    // it has a structured name; entities without a name are dropped by
                    // groupContactByName anyway.
                    contactEntity.put(RawContactsEntity.DATA_ID, cursor.getString(dataDataId));
                    contactEntity.put(Data._ID, cursor.getString(dataPos));
                    contactEntity.put(Data.CONTACT_ID, cursor.getString(contactIdPos));

                } else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // The main Organization value combines company and title through
                    // EdoContactHelper.getOrganization, and that combined text is what
                    // groupContactByName puts in front of the name; the single fields are kept
                    // under suffixed keys.
                    contactEntity.put(mimetype, EdoContactHelper.getOrganization(cursor.getString(dataPos1), cursor.getString(dataPos4)));
                    contactEntity.put(mimetype + "_company", cursor.getString(dataPos1));
                    contactEntity.put(mimetype + "_type", cursor.getString(dataPos2));
                    contactEntity.put(mimetype + "_title", cursor.getString(dataPos4));
                    contactEntity.put(mimetype + "_department", cursor.getString(dataPos5));
                    contactEntity.put(mimetype + "_job_description", cursor.getString(dataPos6));
                    contactEntity.put(mimetype + "_symbol", cursor.getString(dataPos7));
                    contactEntity.put(mimetype + "_phonetic_name", cursor.getString(dataPos8));
                    contactEntity.put(mimetype + "_office_location", cursor.getString(dataPos9));
                } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    contactEntity.put(mimetype, cursor.getString(dataPos1));
                    contactEntity.put(mimetype + "_type", cursor.getString(dataPos2));
                } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    contactEntity.put(mimetype, cursor.getString(dataPos1));
                    contactEntity.put(mimetype + "_type", cursor.getString(dataPos2));

                } else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    contactEntity.put(mimetype, cursor.getString(dataPos1));
                } else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    contactEntity.put(mimetype, cursor.getString(dataPos1));
                    contactEntity.put(mimetype + "_data2", cursor.getString(dataPos2));
                    contactEntity.put(mimetype + "_data3", cursor.getString(dataPos3));
                    contactEntity.put(mimetype + "_data4", cursor.getString(dataPos4));
                    contactEntity.put(mimetype + "_data5", cursor.getString(dataPos5));
                    contactEntity.put(mimetype + "_data6", cursor.getString(dataPos6));
                    contactEntity.put(mimetype + "_data7", cursor.getString(dataPos7));
                    contactEntity.put(mimetype + "_data8", cursor.getString(dataPos8));
                    contactEntity.put(mimetype + "_data9", cursor.getString(dataPos9));
                } else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    contactEntity.put(mimetype, cursor.getString(dataPos1));
                    contactEntity.put(mimetype + "_type", cursor.getString(dataPos2));
                } else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // Only the presence of a photo is recorded, as a fixed marker, so the photo
                    // bytes are not held in memory.
                    contactEntity.put(mimetype, "there is an image");
                }
            }

            // The last raw contact has no following id change, so it is grouped here; an empty
            // cursor leaves the entity empty and this step is skipped.
            if (contactEntity.size() > 0) {
                groupContactByName(contactEntity, duplicateContacts, nameField);
            }
        } catch (Exception ex) {
            // The entity being built when the failure hit is not grouped; groups completed earlier
            // are still returned.
            ex.printStackTrace();
            EdoReporting.logError(TAG, ex.getMessage());
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
            EdoReporting.logError(TAG, oe.getMessage());
        }

        return duplicateContacts;

    }

    /**
     * Looks up the given raw contact ids and merges whatever duplicate groups they form, tagging
     * each backup with the given account. Returns the number of duplicate groups found among them,
     * or 0 if building the query or merging throws.
     */
    public static int mergeAccount(String accountName, String accountType, String[] contacts) {

        int rawContacts = 0;

        Cursor cursor = null;
        try {

            // form the where condition, only numeric ids are accepted
            StringBuilder sb = new StringBuilder();
            // Ids "3" and "9" give (3,9), making the condition deleted=0 and _id in (3,9).
            if (contacts.length > 0) {
                sb.append("(");
                for (int i = 0; i < contacts.length; i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    // Each id goes through Long.valueOf so only numbers reach the SQL: " 12 "
                    // becomes 12, while "abc" throws NumberFormatException and the method returns
                    // 0. A null entry is written as the word null.
                    sb.append(contacts[i] == null ? null : Long.valueOf(contacts[i].trim()));
                }
                sb.append(")");
            } else {
                sb.append("1=0");
            }

            String where = "deleted=0 and _id in " + sb.toString();

            Context appCtx = AQUtility.getContext();
            // Sorting by raw contact id keeps each contact's rows together, which
            // findDuplicateContact(Cursor) needs to build one entity per raw contact.
            cursor = appCtx.getContentResolver().query(RawContactsEntity.CONTENT_URI, EdoConstants.RAW_CONTACTS_ENTITY_PROJECTION, where, null, RawContacts._ID);

            // Ids that form no duplicate group are read but left untouched, since only grouped
            // contacts are merged.
            rawContacts += mergeDuplicateEntities(cursor, accountName, accountType);

        } catch (Exception ex) {
            // Errors here are only printed, not sent to EdoReporting, and the count stays 0.
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rawContacts;

    }


    /**
     * Merges every duplicate group found in the cursor into the group's first raw contact, the
     * base. For each group it loads all data rows of each member, keeps one row per distinct value
     * per MIME type, copies the kept rows of other members onto the base, and queues deletes for
     * their originals and for the other raw contacts; a second note is appended to the first
     * instead of copied. Operations build up across groups and are applied in batches; the cursor
     * is not closed here.
     */
    final static int mergeDuplicateEntities(Cursor cursor, String accountName, String accountType) {

        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        Context appCtx = AQUtility.getContext();

        // Each group's items are the per-raw-contact entities from the scan, and their _id holds
        // the raw contact id.
        SparseArray<EdoContactMergeEntity> duplicateContacts = findDuplicateContact(cursor);

        // backup the merge entity
        // all raw contact entities will be deleted from the phone book,
        // restore the contact from the backup
        for (int i = 0; i < duplicateContacts.size(); i++) {

            // Holds, per MIME type, the rows already kept on the base for this group; it is
            // rebuilt per group so rows of different groups are never compared.
            HashMap<String, List<ContentValues>> contentMap = new HashMap<String, List<ContentValues>>();

            EdoContactMergeEntity edoContact = duplicateContacts.valueAt(i);
            // One backup record per group, carrying the group name, the target account and, later,
            // all member data.
            ContentValues backup = new ContentValues();
            backup.put("contact_name", edoContact.name);
            backup.put("account_name", accountName);
            backup.put("account_type", accountType);

            List<List<ContentValues>> contactList = new ArrayList<List<ContentValues>>();

            // The first item is the first raw contact seen with this name; it becomes the base and
            // is the only member not deleted.
            int basicRowId = edoContact.items.get(0).getAsInteger(BaseColumns._ID);
            // merge
            for (int j = 0; j < edoContact.items.size(); j++) {
                ContentValues cvs = edoContact.items.get(j);
                int rowId = cvs.getAsInteger(BaseColumns._ID);

                // Data is reloaded from the provider because the entity holds only one value per
                // MIME type; every list also goes into the backup.
                List<ContentValues> data = EdoContactHelper.getDataByRawId(rowId);
                contactList.add(data);

                // base raw id, fill the data into the map
                if (basicRowId == rowId) {

                    // Base rows stay where they are; a base row equal to one already kept for its
                    // MIME type is deleted, so the base ends with no repeated value.
                    for (ContentValues newItem : data) {
                        String mimeType = newItem.getAsString(Data.MIMETYPE);
                        if (!contentMap.containsKey(mimeType)) {
                            List<ContentValues> list = new ArrayList<ContentValues>();
                            contentMap.put(mimeType, list);
                            list.add(newItem);
                        } else {
                            List<ContentValues> list = contentMap.get(mimeType);

                            boolean sameData = false;
                            for (ContentValues item : list) {
                                // The new row is item1 and the kept row item2, so columns empty on
                                // the kept row are ignored in the comparison.
                                sameData = isSameData(newItem, item, EdoConstants.DATA_ENTITY_PROJECTION);
                                if (sameData) {
                                    // just remove the duplicate item
                                    operationList.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI,
                                            newItem.getAsInteger(BaseColumns._ID))).build());
                                    break;
                                }
                            }

                            if (!sameData) {
                                list.add(newItem);
                            }
                        }
                    }

                } else {

                    // For the other members, the first row of a MIME type not yet on the base is
                    // copied onto the base and its original deleted. A null from
                    // buildReparentOperation means nothing was copied, and then no delete is
                    // queued either.
                    for (ContentValues newItem : data) {
                        String mimeType = newItem.getAsString(Data.MIMETYPE);
                        if (!contentMap.containsKey(mimeType)) {
                            List<ContentValues> list = new ArrayList<ContentValues>();
                            contentMap.put(mimeType, list);
                            list.add(newItem);

                            // move the data item to the base raw contact
                            ContentProviderOperation op = buildReparentOperation(basicRowId, newItem);
                            if (op != null) {
                                operationList.add(op);

                                // delete the original data row
                                operationList.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI,
                                        newItem.getAsInteger(BaseColumns._ID))).build());
                            }
                        } else {

                            // A row equal to one already kept is left on its member, which is
                            // deleted at the end of this branch.
                            List<ContentValues> list = contentMap.get(mimeType);

                            boolean sameData = false;
                            for (ContentValues item : list) {
                                sameData = isSameData(newItem, item, EdoConstants.DATA_ENTITY_PROJECTION);
                                if (sameData) {
                                    break;
                                }
                            }

                            if (!sameData) {

                                ContentProviderOperation op = null;

                                // Notes are combined rather than copied, so the base keeps a
                                // single note. Example: kept note a and new note b become a,
                                // newline, b; if the kept text is empty, b alone is used. The
                                // in-memory kept note is updated as well, so a third note c gives
                                // a, b and c on three lines.
                                if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {

                                    // the combined note will use the first entity id, or its copy on the base
                                    String id = list.get(0).getAsString(BaseColumns._ID);
                                    String combinedNote = list.get(0).getAsString(Data.DATA1);

                                    String newNote = newItem.getAsString(Data.DATA1);

                                    if (!TextUtils.isEmpty(combinedNote)) {
                                        newNote = String.format("%s\n%s", combinedNote, newNote);
                                    }

                                    // update with value
                                    list.get(0).put(Data.DATA1, newNote);

                                    // By default the update targets the kept note's own row id,
                                    // which is right when that note was already on the base.
                                    String selection = Data._ID + "=?";
                                    String[] selectionArgs = new String[] { id };
                                    // a note moved from another raw contact now lives on the base
                                    if (list.get(0).getAsInteger(Data.RAW_CONTACT_ID) != basicRowId) {
                                        // The kept note came from another member and was copied
                                        // onto the base by an insert whose new row id is not
                                        // known, while its original row is queued for deletion; so
                                        // the update selects the base's note rows by raw contact
                                        // id and MIME type instead.
                                        selection = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
                                        selectionArgs = new String[] { String.valueOf(basicRowId), Note.CONTENT_ITEM_TYPE };
                                    }

                                    // The update comes after the insert that put the first note on
                                    // the base, and both stay in one batch because batches are
                                    // only flushed after a whole group.
                                    op = ContentProviderOperation
                                            .newUpdate(ContactsContract.Data.CONTENT_URI)
                                            .withSelection(selection, selectionArgs)
                                            .withValue(Data.DATA1, newNote)
                                            .build();
                                } else {

                                    // Other MIME types keep every distinct value: the row joins
                                    // the kept list for later comparisons and is copied onto the
                                    // base.
                                    list.add(newItem);
                                    // move the data item to the base raw contact
                                    op = buildReparentOperation(basicRowId, newItem);

                                }

                                // A null op means nothing was built, and then the original row is
                                // not deleted; a note update is never null, so the merged note's
                                // original row is always deleted.
                                if (op != null) {
                                    operationList.add(op);
                                    // delete the original data row
                                    operationList.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(
                                            ContactsContract.Data.CONTENT_URI,
                                            newItem.getAsInteger(BaseColumns._ID))).build());
                                }

                            }
                        }

                    }

                    // delete the raw contact
                    operationList.add(ContentProviderOperation.newDelete(
                            ContentUris.withAppendedId(RawContacts.CONTENT_URI, rowId)).build());

                }

            }

            // backup the data
            try {
                // Written before this group's deletes run and holding every member's data as JSON;
                // a failure is printed and the merge goes ahead without a backup.
                backup.put("contact_info", EdoUtilities.objToJsonString2(contactList));
                EdoContactDuplicateRestoreDAL.insert(backup);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            // run the batch
            if (operationList.size() > 200) {

                try {
                    // Flushing only after a whole group keeps each group's operations in one
                    // batch. Past 200 queued operations the list is applied and cleared; a failed
                    // batch is printed and its operations are dropped.
                    appCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
                operationList.clear();
            }
        }

        // run the batch
        try {

            // Applies whatever is left after the last group; with no groups the list is empty.
            appCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
        }

        // The count is of groups found, returned whether or not the batches succeeded.
        return duplicateContacts.size();
    }

    // combine the duplicate contacts from device
    public static final void mergeContacts(Account account, String[] contacts, LinkedHashMap<String, String> singleSelect, HashSet<String> excludedItems, List<ContentValues> newContent) {

        // Merges the listed raw contacts into one new raw contact. The rows picked in singleSelect
        // (MIME type to data row id) and the extra rows in newContent are inserted first; then
        // each data row of each listed contact is deleted when excluded or of a MIME type picked
        // in singleSelect, or copied to the new contact when its value is new, and each old raw
        // contact is deleted. singleSelect is read before any null test, so a null map ends the
        // method in the outer catch before any batch runs.
        ArrayList<ContentProviderOperation> operationlist = new ArrayList<ContentProviderOperation>();
        Context appCtx = AQUtility.getContext();
        // When both account name and type equal this localized label, case ignored, the new raw
        // contact is created with a null account, that is, on the device.
        String LOCAL = appCtx.getString(R.string.local);
        try {

            // use device account
            if (account != null && LOCAL.equalsIgnoreCase(account.name)
                    && LOCAL.equalsIgnoreCase(account.type)) {
                account = null;
            }

            // insert new contact
            int backRefOffset = operationlist.size();
            // set once the raw contact insert has been applied, back references then no longer hold
            long newRawContactId = -1;
            // The raw contact insert is the first operation, so backRefOffset is 0 and every data
            // insert in the first batch takes its raw contact id from this result.
            operationlist.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
                            account == null ? null : account.type)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
                            account == null ? null : account.name)
                    .build());

            // Each value is the data row id picked for one MIME type; the row is reloaded and
            // inserted on the new contact.
            Collection<String> values = singleSelect.values();

            ContentValues backup = new ContentValues();
            // For a device contact the backup records the local label as both account name and
            // type.
            backup.put("account_name", account == null ? LOCAL : account.name);
            backup.put("account_type", account != null ? account.type : LOCAL);

            for (String value : values) {

                ContentValues dataItem = EdoContactHelper.getDataById(value);

                // The copy is tied to the new raw contact through the back reference to the raw
                // contact insert.
                ContentProviderOperation op = buildInsertOperation(backRefOffset, dataItem);
                operationlist.add(op);

                // The backup's display name comes from the picked structured name; with none
                // picked the record has no contact_name.
                if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(dataItem.getAsString(Data.MIMETYPE))) {
                    backup.put("contact_name", dataItem.getAsString(CommonDataKinds.StructuredName.DISPLAY_NAME));
                }
            }

            // insert additional new data
            if (newContent != null) {

                // Rows from newContent are inserted as given, only gaining the back-referenced raw
                // contact id, so they must already carry a MIME type and their data columns.
                for (ContentValues addNewData : newContent) {
                    operationlist.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, backRefOffset)
                            .withValues(addNewData)
                            .withYieldAllowed(true)
                            .build());
                }
            }

            // Kept rows per MIME type across all listed contacts, used to skip values already
            // copied.
            HashMap<String, List<ContentValues>> contentMap = new HashMap<String, List<ContentValues>>();

            // Data of every listed contact, saved in the backup as one JSON array of lists.
            List<List<ContentValues>> contactList = new ArrayList<List<ContentValues>>();

            for (int i = 0; i < contacts.length; i++) {
                String rawId = contacts[i];
                // Long.parseLong throws on a non-numeric id; the outer catch then drops all queued
                // work, while batches already flushed stay applied.
                long rawContactId = Long.parseLong(rawId);

                List<ContentValues> data = EdoContactHelper.getDataByRawId(rawContactId);
                contactList.add(data);

                for (ContentValues newItem : data) {

                    String id = newItem.getAsString(Data._ID);

                    // drop the excluded item
                    if (excludedItems != null && excludedItems.contains(id)) {
                        // Excluded rows are deleted by data row id and never copied.
                        operationlist.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(
                                ContactsContract.Data.CONTENT_URI,
                                newItem.getAsInteger(BaseColumns._ID))).build());
                        continue;
                    }

                    String mimeType = newItem.getAsString(Data.MIMETYPE);

                    // drop the item, if its type was chosen from the selected items
                    if (singleSelect != null
                            && singleSelect.containsKey(mimeType)) {
                        // A MIME type present in singleSelect was already filled from the picked
                        // row, so every row of that type on the listed contacts, the picked one
                        // included when its contact is listed, is deleted.
                        operationlist.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(
                                ContactsContract.Data.CONTENT_URI,
                                newItem.getAsInteger(BaseColumns._ID))).withYieldAllowed(true).build());
                        continue;
                    }

                    // The first row of a MIME type is copied without comparison and becomes the
                    // reference for later rows of that type.
                    if (!contentMap.containsKey(mimeType)) {
                        List<ContentValues> list = new ArrayList<ContentValues>();
                        contentMap.put(mimeType, list);
                        list.add(newItem);

                        // copy the data item to the new raw contact
                        ContentProviderOperation op = newRawContactId < 0 ? buildInsertOperation(backRefOffset, newItem)
                                : buildReparentOperation(newRawContactId, newItem);
                        // While newRawContactId is -1 the new contact exists only inside the
                        // pending batch, so copies use the back reference; after a flush the list
                        // is cleared, the offset no longer points at the insert, and copies name
                        // the real id instead.
                        operationlist.add(op);

                        // delete the original data row
                        operationlist.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(
                                ContactsContract.Data.CONTENT_URI,
                                newItem.getAsInteger(BaseColumns._ID))).withYieldAllowed(true).build());

                    } else {

                        List<ContentValues> list = contentMap.get(mimeType);

                        boolean sameData = false;
                        // Compares with every kept row of the type; the new row is item1, so
                        // columns empty on a kept row do not count.
                        for (ContentValues item : list) {
                            sameData = isSameData(newItem, item, EdoConstants.DATA_ENTITY_PROJECTION);
                            if (sameData) {
                                break;
                            }
                        }

                        // A distinct value is kept and copied; a repeated one stays on its old
                        // contact and goes with the raw contact delete below.
                        if (!sameData) {

                            ContentProviderOperation op = null;

                            list.add(newItem);
                            // copy the data item to the new raw contact
                            op = newRawContactId < 0 ? buildInsertOperation(backRefOffset, newItem)
                                    : buildReparentOperation(newRawContactId, newItem);

                            if (op != null) {
                                operationlist.add(op);
                                // delete the original data row
                                operationlist.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(
                                        ContactsContract.Data.CONTENT_URI,
                                        newItem.getAsInteger(BaseColumns._ID))).withYieldAllowed(true).build());
                            }
                        }
                    } // merge data
                }

                // delete the raw contact
                operationlist.add(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId)).build());
                // Checked after each listed contact: more than 200 queued operations are applied
                // and cleared. Example: contacts adding 120 and 110 operations trigger a flush
                // after the second, at 230.
                if (operationlist.size() > 200) {
                    try {
                        ContentProviderResult[] results = appCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                                operationlist);
                        if (newRawContactId < 0) {
                            // Only the first flush holds the raw contact insert at index
                            // backRefOffset, so its result URI gives the id used by later copies;
                            // later flushes leave the id unchanged.
                            newRawContactId = ContentUris.parseId(results[backRefOffset].uri);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                    operationlist.clear();
                }
            } // iterate each device contact


            // backup the data
            try {
                // Written after the loop, so any batch flushed inside it has already run; a
                // failure is printed and the merge continues without a backup.
                backup.put("contact_info", EdoUtilities.objToJsonString2(contactList));
                EdoContactDuplicateRestoreDAL.insert(backup);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            // run the batch
            try {
                // Applies the remaining operations; when no flush happened, this one batch creates
                // the contact, copies the rows and deletes the originals together.
                appCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationlist);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            // Any other exception, such as a bad id, ends the merge with the queued operations
            // unapplied.
            e.printStackTrace();
        }
    }

    // add a batch of test contacts
    public static final void addContactForTestBatch(int max) {
        // Inserts max device-local test contacts, each as one raw contact with fourteen data rows
        // whose values are built from the index i, applied in batched operations.
        Context appCtx = AQUtility.getContext();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (int i = 0; i < max; i++) {
            // Index of this contact's raw contact insert inside ops; its data inserts refer back
            // to it, and it stays valid because ops is only cleared between contacts.
            int rawContactInsertIndex = ops.size();
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            String fName = "L" + i;
            String mName = "Middle";
            String lName = "Mr.";

            String displayName = EdoContactHelper.getDisplayName("Alex", mName, fName, lName, null);
            String nickname = "Nickname" + i;
            // The index is zero-padded to four digits, so i = 7 gives +8610000000007 and
            // +8610000010007; from i = 10000 on the numbers gain a digit.
            String mobilePhone = "+861000000" + String.format("%04d", i);
            String workPhone = "+861000001" + String.format("%04d", i);
            String workEmail = String.format(Locale.US, "user%04d@mail.example", i);
            String homeEmail = String.format(Locale.US, "home%04d@mail.example", i);
            // Every test contact gets the current date as birthday.
            String birthday = (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).format(new Date());

            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, "Alex")
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, "Middle")
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, fName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, lName)
                    .withYieldAllowed(true)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Nickname.DATA, nickname)
                    .withYieldAllowed(true)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobilePhone)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .withYieldAllowed(true)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, workPhone)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                    .withYieldAllowed(true)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, workEmail)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .withYieldAllowed(true)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, homeEmail)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                    .withYieldAllowed(true)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, "Example Corp")
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, "Developer")
                    .withYieldAllowed(true)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Im.DATA, "123456789")
                    .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, "QQ")
                    .withYieldAllowed(true)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Website.DATA, "http://www.google.com")
                    .withYieldAllowed(true)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Relation.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Relation.NAME, "Robin")
                    .withValue(ContactsContract.CommonDataKinds.Relation.TYPE,
                            ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER)
                    .withYieldAllowed(true)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Relation.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Relation.NAME, "Taylor")
                    .withValue(ContactsContract.CommonDataKinds.Relation.TYPE,
                            ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND)
                    .withYieldAllowed(true)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, birthday)
                    .withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                            ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                    .withYieldAllowed(true)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, "北京海淀区")
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, "北京海淀区")
                    .withYieldAllowed(true)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, "Say something")
                    .withYieldAllowed(true)
                    .build());

            // flush the batch once it grows past 400 operations
            if (ops.size() > 400) {
                try {
                    // Each contact adds 15 operations, so the list first exceeds 400 at 27
                    // contacts, 405 operations, and is flushed then; a failed batch is printed and
                    // its contacts are lost.
                    appCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
                ops.clear();
            }

        }


        try {
            // Applies the rest; for max = 30 that is the last 3 contacts, 45 operations.
            appCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError ome) {
            ome.printStackTrace();
        }

    }

    /**
     * Builds an insert that copies a data row onto a raw contact created earlier in the same
     * batch, at index backref. Only DATA_ENTITY_PROJECTION columns with a non-null value are
     * copied, so keys of item outside the projection are left out.
     */
    final static ContentProviderOperation buildInsertOperation(final int backref, ContentValues item) {

        // copy the item and cleanup the useless key
        ContentValues newItem = new ContentValues();
        for (String key : EdoConstants.DATA_ENTITY_PROJECTION) {

            // data15 is only copied as a non-empty blob and never for events
            if (Data.DATA15.equals(key)) {
                // data15 is read as bytes and copied only when non-empty and the row is not an
                // Event; every other column is copied in its string form.
                if (!CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(item.getAsString(Data.MIMETYPE))) {
                    byte[] data15 = item.getAsByteArray(key);
                    if (data15 != null && data15.length > 0) {
                        newItem.put(key, data15);
                    }
                }

            } else {
                if (item.getAsString(key) != null) {
                    newItem.put(key, item.getAsString(key));
                }
            }
        }

        // Yield is allowed so the provider may commit a long batch in parts between these inserts.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValues(newItem)
                .withValueBackReference(Data.RAW_CONTACT_ID, backref)
                .withYieldAllowed(true)
                .build();
    }

    /**
     * Builds an insert that copies a data row onto an existing raw contact given by id; the
     * original row is not removed, so callers queue its delete themselves. Returns null when the
     * row already belongs to that raw contact, meaning there is nothing to copy.
     */
    final static ContentProviderOperation buildReparentOperation(long rawContactId, ContentValues item) {

        if (item.getAsInteger(Data.RAW_CONTACT_ID) == rawContactId) {
            // same parent, reparent not neccessary
            return null;
        }

        // copy the item and cleanup the useless key
        ContentValues newItem = new ContentValues();
        for (String key : EdoConstants.DATA_ENTITY_PROJECTION) {

            // data15 is copied as a blob
            if (Data.DATA15.equals(key)) {
                // Unlike buildInsertOperation, data15 is copied whenever present, even when empty
                // or on an Event row.
                byte[] data15 = item.getAsByteArray(key);
                if (data15 != null) {
                    newItem.put(key, data15);
                }
            } else if (item.getAsString(key) != null) {
                newItem.put(key, item.getAsString(key));
            }
        }
        // Set after the copy loop, so the target id replaces any raw_contact_id copied from the
        // source.
        newItem.put(Data.RAW_CONTACT_ID, rawContactId);

        return ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                .withValues(newItem)
                .build();
    }

    /**
     * Tells whether item1 matches item2 on the given columns, with item2 as the reference: a
     * column null in item2 is ignored, and a column null only in item1 is a mismatch. The test is
     * therefore not symmetric, and callers pass the new row first and the kept row second. A null
     * item2 or an empty projection gives true.
     */
    final static boolean isSameData(ContentValues item1, ContentValues item2, String[] projection) {
        boolean sameData;

        // if item2 is empty, there is nothing to compare against
        if (item2 == null) {
            sameData = true;
        }
        // if item1 is empty, it differs from item2
        else if (item1 == null) {
            sameData = false;
        } else {
            sameData = true;

            for (String key : projection) {

                if (Data.DATA15.equals(key)) {
                    byte[] d1 = item1.getAsByteArray(key);
                    byte[] d2 = item2.getAsByteArray(key);
                    // Blobs are compared by length only, so two photos of the same size count as
                    // equal.
                    if (d2 == null) {
                        sameData = true;
                    } else if (d1 == null) {
                        sameData = false;
                    } else if (d2.length == d1.length) {
                        sameData = true;
                    } else {
                        sameData = false;
                    }
                } else {
                    String d1 = item1.getAsString(key);
                    String d2 = item2.getAsString(key);
                    if (d2 == null) {
                        sameData = true;
                    } else if (d1 == null) {
                        sameData = false;
                    } else if (Data.DATA1.equals(key) && CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(item1.getAsString(Data.MIMETYPE))) {
                        // remove symbols for phone number
                        d1 = d1.replaceAll("[\\+\\(\\)\\-\\s,;]", "");
                        // Applies only when item1 is a phone row: the number is compared after
                        // stripping plus signs, brackets, dashes, whitespace, commas and
                        // semicolons. Example: +1 (555) 010-2000 and 15550102000 both become
                        // 15550102000 and match.
                        d2 = d2.replaceAll("[\\+\\(\\)\\-\\s,;]", "");
                        sameData = d1.equals(d2);
                    } else {
                        // All other text columns compare case-insensitively.
                        sameData = d2.equalsIgnoreCase(d1);
                    }
                }

                // The first mismatching column ends the loop with false; otherwise the result of
                // the last column, true, is returned.
                if (!sameData) {
                    break;
                }
            }

        }
        return sameData;
    }

    /**
     * Files one raw-contact entity under the hash of its lower-cased company plus trimmed name.
     * The first entity with a key is parked in nameField; the second creates a merge group holding
     * both, and later ones are appended, so duplicateContacts only holds groups of two or more.
     */
    @SuppressLint("DefaultLocale")
    final static void groupContactByName(ContentValues contactEntity, SparseArray<EdoContactMergeEntity> duplicateContacts, SparseArray<ContentValues> nameField) {

        // get the name field
        String name = contactEntity.getAsString(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

        // Entities without a display name, or whose name is the text null, are never grouped and
        // so never merged.
        if ("null".equals(name) || TextUtils.isEmpty(name)) {
            return;
        }

        name = name.trim();

        // get company name
        String company = contactEntity.getAsString(Organization.CONTENT_ITEM_TYPE);

        if (company == null) {
            company = "";
        } else {
            company = company.trim();
        }

        // No separator is used: company Blue and name Jo Ray give bluejo ray, while a contact
        // without an organization row uses just jo ray. Locale.ENGLISH keeps the lower-casing
        // independent of the device language.
        company = (company + name).toLowerCase(Locale.ENGLISH);
        // Entities land in one group only when their combined texts have equal String hash codes.
        int key = company.hashCode();

        // A hit means this is at least the second entity with this key.
        ContentValues firstContactEntity = nameField.get(key);
        if (firstContactEntity != null) {
            EdoContactMergeEntity edoContact = duplicateContacts.get(key);

            // The group is created on the second entity; its name and name parts come from this
            // second entity, and the parked first entity is added ahead of it, so the first
            // becomes the base in mergeDuplicateEntities.
            if (edoContact == null) {
                edoContact = new EdoContactMergeEntity();

                duplicateContacts.put(key, edoContact);

                ArrayList<ContentValues> items = new ArrayList<ContentValues>();
                edoContact.name = name;
                // These keys are the StructuredName MIME type plus the suffixes written by
                // findDuplicateContact(Cursor).
                edoContact.firstName = contactEntity.getAsString("vnd.android.cursor.item/name_given_name");
                edoContact.middleName = contactEntity.getAsString("vnd.android.cursor.item/name_middle_name");
                edoContact.lastName = contactEntity.getAsString("vnd.android.cursor.item/name_family_name");
                edoContact.items = items;

                items.add(firstContactEntity);

            }

            // Every duplicate from the second on is appended to the group.
            edoContact.items.add(contactEntity);

        } else {
            // The first entity stays only in nameField until a second one with the same key
            // appears.
            nameField.put(key, contactEntity);
        }

    }

}
