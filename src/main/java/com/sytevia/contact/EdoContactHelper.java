/*
 * Reads and writes the device address book through the Android contacts provider. It queries raw
 * contacts and their data rows, inserts new raw contacts or merges data into existing ones,
 * deletes data rows and near-empty raw contacts, and reads the call log and device accounts. Every
 * method is static, and the Context comes from AQUtility.getContext() unless a caller passes one.
 * Writes are queued as ContentProviderOperation batches applied to ContactsContract.AUTHORITY,
 * where data inserts can refer back to a raw contact insert at index 0. For backups, provider ids
 * and versions are compared with a snapshot cursor from EdoContactBackupDAL, changed entries are
 * filled through fillBackupEntity, and saveContactState stores them back.
 */
package com.sytevia.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;
import android.util.SparseArray;

import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoConstants;
import com.sytevia.dal.EdoContactBackupDAL;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This is a helper class to operate on contact.
 */
public final class EdoContactHelper {
	/**
	 * Mode for readContacts that queries phone numbers. readContacts compares mode only with this
	 * constant, so any other int, not only MODE_EMAIL, queries email addresses.
	 */
	public static final int MODE_PHONE = 0;
	public static final int MODE_EMAIL = 1;

	/**
	 * Delete contact data by contact data ids
	 *
	 * @param dataIds
	 * @return
	 */
	public static final int deleteDataByIds(List<String> dataIds) {
		// Queues one delete per Data._ID and applies the queue whenever it grows past 200, so 450
		// ids run as batches of 201, 201 and 48. An exception in any batch ends the loop, and
		// batches already applied stay applied.
		try{
			ContentResolver cr = null;
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			Context context = AQUtility.getContext();
			for (String dataId : dataIds) {
				operations.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
						.withSelection(Data._ID + "=?", new String[] { dataId }).build());
				// The check runs after each add, so a batch is applied at 201 queued operations,
				// not at 200.
				if (operations.size() > 200) {
					cr = context.getContentResolver();
					cr.applyBatch(ContactsContract.AUTHORITY, operations);
					operations.clear();
				}
			}
			// Applies what is left after the last full batch. An empty id list queues nothing, and
			// no batch runs.
			if (operations.size() > 0) {
				cr = context.getContentResolver();
				cr.applyBatch(ContactsContract.AUTHORITY, operations);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The result is 0 on success and on failure alike, so it tells the caller nothing about
		// how many rows were deleted.
		return 0;
	}

	/**
	 * Delete raw contact that not include name,photo,group info data.
	 * @param rawContactIds
	 * @return
	 */
	public static final int clearRawContacts(Set<String> rawContactIds) {
		// Counts the raw contacts queued for deletion. The count rises when an operation is
		// queued, before its batch runs, so a later failing batch leaves counted contacts in
		// place.
		int totalSize = 0;
		try {
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			Context context = AQUtility.getContext();
			for (String rawContactId : rawContactIds) {
				// Rows are loaded without the DATA15 blob, since only mimetypes are inspected
				// here. A raw contact that is missing or flagged deleted yields no rows, so its
				// size stays 0 and a delete is still queued for it.
				List<Map<String, Object>> data = getRawContactByRawId(rawContactId, false);
				int size = 0;
				for (Map<String, Object> d : data) {
					String mimetype = (String) d.get(Data.MIMETYPE);
					// Only rows other than a structured name, a photo or a group membership count
					// as content. Example: a raw contact with a name and a photo has size 0 and is
					// deleted, while one with a name and one phone has size 1 and is kept.
					if(!StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)
							&& !Photo.CONTENT_ITEM_TYPE.equals(mimetype)
							&& !"vnd.android.cursor.item/group_membership".equals(mimetype)) {
						size ++;
					}
				}
				if(size == 0) {
					totalSize ++;
					operations.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
							.withSelection(RawContacts._ID + "=?", new String[] { rawContactId }).build());
					// Same flush rule as in deleteDataByIds: a batch is applied once 201 deletes
					// are queued, then the queue starts empty again.
					if (operations.size() > 200) {
						context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
						operations.clear();
					}
				}
			}
			if (operations.size() > 0) {
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalSize;
	}

	public static final int deleteRawContactByRawId(String rawContactId) {
		// Returns the row count the resolver reports deleted, 0 when no raw contact has that id,
		// or -1 when the delete throws.
		int d = -1;
		try {
			ContentResolver cr = null;
			Context context = AQUtility.getContext();
			cr = context.getContentResolver();
			d = cr.delete(RawContacts.CONTENT_URI,
					RawContacts._ID + "=?", new String[] { rawContactId });
		}catch (Exception e) {
			e.printStackTrace();
		}
		return d;
	}

	public static final ContentValues getDataById(String id) {
		// Reads the first Data row with the given _ID into a ContentValues. When no row matches or
		// the query fails, the result is an empty ContentValues, not null.
		ContentValues cvData = new ContentValues();
		Context context = AQUtility.getContext();
		Cursor cursorContacts = null;
		try {
			cursorContacts = context.getContentResolver().query(Data.CONTENT_URI,
					null, Data._ID + "=?", new String[] { id }, null);
			if (cursorContacts.moveToNext()) {
				int columns = cursorContacts.getColumnCount();
				for(int i = 0; i < columns; i++) {
					// DATA15 holds binary data such as photo bytes, so it is copied as a byte
					// array, and every other column is copied as a string.
					if(Data.DATA15.equals(cursorContacts.getColumnName(i))) {
						cvData.put(cursorContacts.getColumnName(i), cursorContacts.getBlob(i));
					} else {
						cvData.put(cursorContacts.getColumnName(i), cursorContacts.getString(i));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursorContacts != null)
				cursorContacts.close();
		}
		return cvData;
	}

	public static final List<Map<String, Object>> getRawContactByRawId(String rawContactId, boolean containData15) {
		// Returns one map per data row of the raw contact, ordered by mimetype. In
		// RawContactsEntity, _ID is the raw contact id, and rows of a raw contact flagged deleted
		// are excluded.
		List<Map<String, Object>> contacts = new ArrayList<Map<String, Object>>();
		Context context = AQUtility.getContext();
		Cursor cursorContacts = null;
		try {
			cursorContacts = context.getContentResolver().query(RawContactsEntity.CONTENT_URI,
					EdoConstants.RAW_CONTACTS_ENTITY_PROJECTION, RawContacts.DELETED + "=0 and " + RawContactsEntity._ID + "=?",
                    new String[]{rawContactId},
					RawContactsEntity.MIMETYPE);
			while (cursorContacts.moveToNext()) {
				int columns = cursorContacts.getColumnCount();
				Map<String, Object> values = new HashMap<String, Object>();
				for (int i = 0; i < columns; i++) {
					// With containData15 false, the DATA15 key is left out of each map entirely,
					// which keeps photo blobs out of memory when only mimetypes or text are
					// needed.
					if(Data.DATA15.equals(cursorContacts.getColumnName(i))) {
						if(containData15)
							values.put(cursorContacts.getColumnName(i), cursorContacts.getBlob(i));
					} else {
						values.put(cursorContacts.getColumnName(i), cursorContacts.getString(i));
					}
				}
				contacts.add(values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if(cursorContacts != null)
				cursorContacts.close();
		}
		return contacts;
	}
	/**
	 * get contact data by raw id
	 *
	 * @param rawId
	 * @return
	 */
	public static final List<ContentValues> getDataByRawId(long rawId) {
		// Unlike getRawContactByRawId, this queries Data directly with all columns, adds no
		// deleted filter and always includes DATA15 as bytes. addDataToContactWithMerge uses it to
		// learn what the raw contact already holds.
		List<ContentValues> contacts = new ArrayList<ContentValues>();
		Context context = AQUtility.getContext();
		Cursor cursorContacts = null;
		try {
			cursorContacts = context.getContentResolver().query(Data.CONTENT_URI,
					null, Data.RAW_CONTACT_ID + "=?", new String[] { rawId + "" }, null);
			while (cursorContacts.moveToNext()) {
				int columns = cursorContacts.getColumnCount();
				ContentValues values = new ContentValues();
				for (int i = 0; i < columns; i++) {
					if(Data.DATA15.equals(cursorContacts.getColumnName(i))) {
						values.put(cursorContacts.getColumnName(i), cursorContacts.getBlob(i));
					} else {
						values.put(cursorContacts.getColumnName(i), cursorContacts.getString(i));
					}
				}
				contacts.add(values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if(cursorContacts != null)
				cursorContacts.close();
		}
		return contacts;
	}

	/**
	 * get contact photo by contact id
	 *
	 * @param id
	 *            contact id
	 * @return
	 */
	public static final Bitmap getPhotoByContactId(String id) {
		// Looks across every raw contact joined into the contact, since the selection is on
		// CONTACT_ID, and decodes the first photo row with a non-empty blob. The result stays null
		// when no photo row exists, when BitmapFactory cannot decode the bytes, or when the query
		// throws or memory runs out.
		Bitmap photo = null;
		Context context = AQUtility.getContext();
		Cursor cursorContacts = null;
		try {
			cursorContacts = context.getContentResolver().query(RawContactsEntity.CONTENT_URI,
					new String[] { Data.DATA15 }, RawContactsEntity.CONTACT_ID + "=? and "
							+ RawContactsEntity.MIMETYPE + " ='" + CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
					new String[] { id }, null);
			// use the first non-empty photo
			while (cursorContacts.moveToNext()) {
				byte[] data = cursorContacts.getBlob(0);
				if (data != null && data.length > 0) {
					photo = BitmapFactory.decodeByteArray(data, 0, data.length);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if(cursorContacts != null)
				cursorContacts.close();
		}
		return photo;
	}

	/**
	 * get contact photo by raw contact id
	 *
	 * @param rawId
	 *            single contact raw_contact_id
	 * @return
	 */
	public static final Bitmap getPhotoByRawContactId(String rawId) {
		// Follows the same first-non-empty-photo rule as getPhotoByContactId, but only over the
		// Data rows of one raw contact.
		Bitmap photo = null;
		Context context = AQUtility.getContext();
		Cursor cursorContacts = null;
		try {
			cursorContacts = context.getContentResolver().query(Data.CONTENT_URI,
					new String[] { Data.DATA15 }, Data.RAW_CONTACT_ID + "=? and "
							+ RawContactsEntity.MIMETYPE + " ='" + CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
					new String[] { rawId }, null);
			// use the first non-empty photo
			while (cursorContacts.moveToNext()) {
				// Rows whose blob is null or zero-length are passed over, so an empty photo row
				// placed ahead of a real one does not hide it.
				byte[] data = cursorContacts.getBlob(0);
				if (data != null && data.length > 0) {
					photo = BitmapFactory.decodeByteArray(data, 0, data.length);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if(cursorContacts != null)
				cursorContacts.close();
		}
		return photo;
	}

	/**
	 * Return all device contact
	 * @param context
	 * @return
	 */
	public static final List<ContentValues> queryAllContacts(Context context) {
		// Returns every RawContactsEntity row on the device, one ContentValues per data row, with
		// all columns as strings except DATA15, which is left out.
		List<ContentValues> contacts = new ArrayList<ContentValues>();
		Cursor cursorContacts = null;
		try {
			cursorContacts = context.getContentResolver().query(RawContactsEntity.CONTENT_URI,
					null, null, null, null);
			// The column count is read once, because every row of a single cursor has the same
			// columns.
			int columns = cursorContacts.getColumnCount();
			while (cursorContacts.moveToNext()) {
				ContentValues values = new ContentValues();
				for (int i = 0; i < columns; i++) {
					String key = cursorContacts.getColumnName(i);
					if(!Data.DATA15.equals(key))
						values.put(key, cursorContacts.getString(i));
				}
				// Each row is written to the info log, so this logs once per data row across the
				// whole address book.
				EdoLog.i("Contact", values.toString());

				contacts.add(values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if(cursorContacts != null)
				cursorContacts.close();
		}
		return contacts;
	}

	/**
	 * Inserts a new raw contact under the given account with the given data
	 * rows. The name row is required; the suffix is appended to its display
	 * name.
	 * 
	 * @param suffixName
	 * @param contactData
	 * @param account
	 * @return inserted operation count, 0 if no name or failed
	 */
	public static final int addDataToContact(String suffixName, ArrayList<? extends Map<String, ?>> contactData, Account account) {
		// Operation 0 is always the raw contact insert. Every data insert refers back to its
		// result through rawContactInsertIndex, which is 0 because it is read before anything is
		// added.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		int insertSize = 0;
		int rawContactInsertIndex = ops.size();
		String accountType = null;
		String accountName = null;
		// With a null account, or one whose name or type equals Local ignoring case, ACCOUNT_NAME
		// and ACCOUNT_TYPE stay null, and the provider stores the raw contact with no account.
		if (account != null && !"Local".equalsIgnoreCase(account.name) && !"Local".equalsIgnoreCase(account.type)) {
			accountName = account.name;
			accountType = account.type;
		}
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(RawContacts.ACCOUNT_NAME, accountName).build());

		// 完成对rawContact插入方法的封装，接下来将是对数据内容表的赋值
		// 首先判断是否有姓名存在
		boolean hasName = false;
		// Only the first structured name row is used: later name rows are dropped by the break and
		// skipped by the second loop. Every row must carry a MIMETYPE, because toString is called
		// on it outside the try block.
		for (Map<String, ?> values : contactData) {
			String mimetype = values.get(Data.MIMETYPE).toString();
			if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
				hasName = true;
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(Data.MIMETYPE, mimetype);
				Object DATA4 = values.get(StructuredName.PREFIX);// 前缀名，如Dr.，Mr.等
				Object DATA6 = values.get(StructuredName.SUFFIX);// 后缀名，如，jr.,Sr.等

				Object DATA2 = values.get(StructuredName.GIVEN_NAME);
				Object DATA5 = values.get(StructuredName.MIDDLE_NAME);
				Object DATA3 = values.get(StructuredName.FAMILY_NAME);

				String prefix = DATA4 == null ? "" : DATA4 + "";
				String suffix = DATA6 == null ? "" : DATA6 + "";
				String familyName = DATA3 == null ? "" : DATA3 + "";
				String middleName = DATA5 == null ? "" : DATA5 + "";
				String givenName = DATA2 == null ? "" : DATA2 + "";
				// Example: given Ann, family Lee and no prefix, middle or suffix, getDisplayName
				// returns Ann Lee followed by a space. A suffixName of -1 then makes the stored
				// display name Ann Lee -1.
				String dName = getDisplayName(givenName, middleName, familyName, prefix, suffix);
				if(!TextUtils.isEmpty(suffixName)) {
					dName += suffixName;
				}

				builder.withValue(StructuredName.PREFIX, DATA4);
				builder.withValue(StructuredName.SUFFIX, DATA6);
				builder.withValue(StructuredName.FAMILY_NAME, DATA3);// 姓
				builder.withValue(StructuredName.GIVEN_NAME, DATA2);// 名
				builder.withValue(StructuredName.MIDDLE_NAME, DATA5);
				// DATA1 of a structured name row is its display name, so the suffixed name goes
				// there while the separate parts keep their unsuffixed values.
				builder.withValue(Data.DATA1, dName);
				ops.add(builder.build());
				break;
			}
		}
		// Returning before applyBatch means nothing is written, not even the raw contact queued at
		// index 0.
		if (!hasName) {
			//if contact has no name, never insert
			EdoLog.i("Contact", "has no name");
			return 0;
		}
		for (Map<String, ?> values : contactData) {
			String mimetype = values.get(Data.MIMETYPE).toString();
			if (!CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
				// Copies DATA1 to DATA14 as given. DATA15 is not copied, so photo rows are
				// inserted without their image bytes. withYieldAllowed lets the provider yield
				// between these inserts during a long batch.
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(Data.MIMETYPE, mimetype)
						.withValue(Data.DATA1, values.get(Data.DATA1))
						.withValue(Data.DATA2, values.get(Data.DATA2))
						.withValue(Data.DATA3, values.get(Data.DATA3))
						.withValue(Data.DATA4, values.get(Data.DATA4))
						.withValue(Data.DATA5, values.get(Data.DATA5))
						.withValue(Data.DATA6, values.get(Data.DATA6))
						.withValue(Data.DATA7, values.get(Data.DATA7))
						.withValue(Data.DATA8, values.get(Data.DATA8))
						.withValue(Data.DATA9, values.get(Data.DATA9))
						.withValue(Data.DATA10, values.get(Data.DATA10))
						.withValue(Data.DATA11, values.get(Data.DATA11))
						.withValue(Data.DATA12, values.get(Data.DATA12))
						.withValue(Data.DATA13, values.get(Data.DATA13))
						.withValue(Data.DATA14, values.get(Data.DATA14))
						.withYieldAllowed(true).build());
			}
		}
		Context context = AQUtility.getContext();
		try {
			ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			// On success the result is the operation count: one for the raw contact, one for the
			// name, plus one per other row. A name, a phone and an email give 4.
			insertSize = results.length;
		} catch (OperationApplicationException e) {
			insertSize = 0;
			e.printStackTrace();
		} catch (Exception e2) {
			insertSize = 0;
			e2.printStackTrace();
			EdoReporting.logError("Contact", e2.getMessage());
		} catch (OutOfMemoryError oome) {
			insertSize = 0;
			oome.printStackTrace();
			EdoReporting.logError("Contact", oome.getMessage());
		}
		return insertSize;
	}

	/**
	 * This function will query all data on first name/last name, and do merge
	 * after contact found.
	 * 
	 * @param mapData
	 * @param account
	 * @return
	 */
	public static final int addDataToContact(Map<String, Object> mapData, Account account) {
		// mapData uses the keys firstName, lastName, emails, phones, organization, jobTitle, notes
		// and address, which the two methods below read. When findContactByName returns rows, data
		// is merged into the raw contact of the first row only; otherwise a new raw contact is
		// created.
		String firstName = (String) mapData.get("firstName");
		String lastName = (String) mapData.get("lastName");
		List<ContentValues> contacts = findContactByName(firstName, lastName, account);
		int result = 0;
		if (contacts.isEmpty()) {
			result = addDataToContactWithoutMerge(mapData, account);
			EdoLog.d("Contact",String.format("add %s %s result:%d", firstName, lastName, result));
		} else {
			// The _ID of a RawContactsEntity row is the raw contact id, which is what the merge
			// method expects.
			result = addDataToContactWithMerge(contacts.get(0).getAsInteger(RawContacts._ID), mapData);
			EdoLog.d("Contact",String.format("merge %s %s result:%d", firstName, lastName, result));
		}
		return result;
	}

	/**
	 * This function will add data to contact without any merge.Just insert a
	 * new row in contact datatable.
	 * 
	 * @param mapData
	 * @param account
	 */
	public static final int addDataToContactWithoutMerge(final Map<String, Object> mapData, Account account) {
		Context context = AQUtility.getContext();
		// Returns the batch result count, or 0 on any failure. The batch always holds at least the
		// raw contact insert, so a successful call returns 1 or more.
		int result = 0;
		try {
			// Here both the name and the type must equal local, ignoring case, for the account to
			// be dropped. The other addDataToContact drops it when either one equals Local.
			if (account != null && account.name.equalsIgnoreCase("local") && account.type.equalsIgnoreCase("local"))
				account = null;
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			int rawContactInsertIndex = ops.size();

			// 添加rawcacontact
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, account == null ? null : account.type)
					.withValue(RawContacts.ACCOUNT_NAME, account == null ? null : account.name).build());
			StringBuilder builder = new StringBuilder();
			String firstName = (String) mapData.get("firstName");
			String lastName = (String) mapData.get("lastName");
			Map<String, String> emails = (Map<String, String>) mapData.get("emails");
			Map<String, String> phones = (Map<String, String>) mapData.get("phones");
			String organization = (String) mapData.get("organization");
			String notes = (String) mapData.get("notes");
			String address = (String) mapData.get("address");
			// The display name is first and last joined by one space, so Ann and Lee give Ann Lee,
			// and a single part is used alone. With neither part, no name row is written, but the
			// raw contact is still inserted.
			if (firstName != null) {
				builder.append(firstName);
			}
			if (lastName != null) {
				if (builder.length() > 0)
					builder.append(" ");
				builder.append(lastName);
			}
			if (builder.length() > 0) {
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
						.withValue(StructuredName.DISPLAY_NAME, builder.toString())
						.withValue(StructuredName.GIVEN_NAME, firstName)
						.withValue(StructuredName.FAMILY_NAME, lastName).build());
			}
			// phones maps a type label to a number, and EdoContactEnumConvert.getPhoneType turns
			// each label into the code stored in Phone.TYPE. Because labels are keys, the map
			// holds at most one number per label. emails follows the same shape.
			if (phones != null && phones.size() > 0) {
				Iterator<String> iter1 = phones.keySet().iterator();
				while (iter1.hasNext()) {
					String typeLabel = iter1.next();
					ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
							.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
							.withValue(Phone.NUMBER, phones.get(typeLabel))
							.withValue(Phone.TYPE, EdoContactEnumConvert.getPhoneType(typeLabel))
							.withYieldAllowed(true).build());
				}
			}

			// 添加email
			if (emails != null && emails.size() > 0) {
				Iterator<String> iter2 = emails.keySet().iterator();
				while (iter2.hasNext()) {
					String typeLabel = iter2.next();
					ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
							.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
							.withValue(Email.DATA, emails.get(typeLabel))
							.withValue(Email.TYPE, EdoContactEnumConvert.getEmailType(typeLabel)).withYieldAllowed(true)
							.build());
				}
			}

			// Notes, organization and address are each written only when non-empty. The
			// organization row is stored as TYPE_WORK, with the jobTitle key as its title, and the
			// address is stored as a formatted address of TYPE_OTHER.
			if (!TextUtils.isEmpty(notes)) {
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Note.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, notes)
						.withYieldAllowed(true).build());
			}

			if (!TextUtils.isEmpty(organization)) {
				String jobTitle = (String) mapData.get("jobTitle");
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Organization.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
						.withValue(Organization.TYPE, Organization.TYPE_WORK)
						.withValue(Organization.COMPANY, organization).withValue(Organization.TITLE, jobTitle)
						.withYieldAllowed(true).build());
			}

			// 添加address
			if (!TextUtils.isEmpty(address)) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
						.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_OTHER)
						.withValue(StructuredPostal.FORMATTED_ADDRESS, address).withYieldAllowed(true).build());
			}

			// 批量的处理数据
			ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			result = results.length == 0 ? 1 : results.length;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			result = 0;
		} catch (Exception e2) {
			e2.printStackTrace();
			EdoReporting.logError("Contact", e2.getMessage());
			result = 0;
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
			EdoReporting.logError("Contact", oome.getMessage());
			result = 0;
		}
		return result;
	}

	/**
	 * This function will add data to contact.Attention for duplicate data. If
	 * found duplicate data result will covered by existing data.
	 * 
	 * @param rawContactId
	 * @param mapData
	 * @return
	 */
	public static final int addDataToContactWithMerge(long rawContactId, final Map<String, Object> mapData) {
		// Reads the raw contact's current rows first and strips from the incoming data anything
		// already present. The phone and email maps are the caller's own objects, so the caller
		// sees the matching entries removed after this returns.
		Context context = AQUtility.getContext();
		int result = 0;
		try {
			Map<String, String> newEmails = (Map<String, String>) mapData.get("emails");
			Map<String, String> newPhones = (Map<String, String>) mapData.get("phones");
			String newNotes = (String) mapData.get("notes");
			String newOrganization = (String) mapData.get("organization");
			String newAddress = (String) mapData.get("address");
			ContentProviderOperation cpo = null;
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			// get data by raw id
			List<ContentValues> dataList = getDataByRawId(rawContactId);
			for (ContentValues values : dataList) {
				String mimetype = values.getAsString(Data.MIMETYPE);
				if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
					if (newEmails != null) {
						String email = values.getAsString(Email.DATA);
						String matchKey = null;
						// look for same email
						for (String emailType : newEmails.keySet()) {
							String newEmail = newEmails.get(emailType);
							// Emails compare ignoring case, and only the first new entry equal to
							// this row is removed. A second new entry with the same value stays
							// and is inserted.
							if (email.equalsIgnoreCase(newEmail)) {
								matchKey = emailType;
								EdoLog.i("Contact", "ignore email:" + newEmail);
								break;
							}
						}
						if (!TextUtils.isEmpty(matchKey))
							newEmails.remove(matchKey);
					}
				} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
					if (newPhones != null ) {
						String phone = values.getAsString(Phone.NUMBER);
						String matchKey = null;
						// look for same phone number
						for (String phoneType : newPhones.keySet()) {
							String newPhone = newPhones.get(phoneType);
							// Numbers compare as whole strings, so 555-0100 and 5550100 count as
							// different numbers, and both end up stored.
							if (phone.equalsIgnoreCase(newPhone)) {
								matchKey = phoneType;
								EdoLog.i("Contact", "ignore phone:" + newPhone);
								break;
							}
						}
						if (!TextUtils.isEmpty(matchKey))
							newPhones.remove(matchKey);
					}
				} else if (Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
					String exist = values.getAsString(Note.NOTE);
					// A new note is dropped when any existing note equals it, ignoring case.
					// Organization compares COMPANY with case-sensitive equals only, so a changed
					// job title alone never adds a row.
					if (!TextUtils.isEmpty(exist) && exist.equalsIgnoreCase(newNotes))
						newNotes = null;
				} else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
					String exist = values.getAsString(Organization.COMPANY);
					if (!TextUtils.isEmpty(exist) && exist.equals(newOrganization)) {
						newOrganization = null;
					}
				}
			}

			// 添加电话
			if (newPhones != null && newPhones.size() > 0) {
				Iterator<String> iter3 = newPhones.keySet().iterator();
				while (iter3.hasNext()) {
					String typeLabel = iter3.next();
					// Inserts name the existing raw contact by its id directly, because this batch
					// creates no raw contact to refer back to.
					cpo = ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValue(Phone.RAW_CONTACT_ID, rawContactId)
							.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
							.withValue(Phone.NUMBER, newPhones.get(typeLabel))
							.withValue(Phone.TYPE, EdoContactEnumConvert.getPhoneType(typeLabel))
							.withYieldAllowed(true).build();
					ops.add(cpo);
				}
			}

			// 添加email
			if (newEmails != null && newEmails.size() > 0) {
				Iterator<String> iter4 = newEmails.keySet().iterator();
				while (iter4.hasNext()) {
					String typeLabel = iter4.next();
					cpo = ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValue(Phone.RAW_CONTACT_ID, rawContactId)
							.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
							.withValue(Email.DATA, newEmails.get(typeLabel))
							.withValue(Email.TYPE, EdoContactEnumConvert.getEmailType(typeLabel)).withYieldAllowed(true)
							.build();
					ops.add(cpo);
				}
			}

			// 添加note
			if (!TextUtils.isEmpty(newNotes)) {
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValue(Note.RAW_CONTACT_ID, rawContactId).withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
						.withValue(Note.NOTE, newNotes).withYieldAllowed(true).build());
			}

			// 添加organization
			if (!TextUtils.isEmpty(newOrganization)) {
				String jobTitle = (String) mapData.get("jobTitle");
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValue(Organization.RAW_CONTACT_ID, rawContactId)
						.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
						.withValue(Organization.COMPANY, newOrganization).withValue(Organization.TITLE, jobTitle)
						.withYieldAllowed(true).build());
			}

			// 添加address
			if (!TextUtils.isEmpty(newAddress)) {
				// Addresses are not compared with existing rows, so a non-empty address is
				// inserted on every merge.
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValue(StructuredPostal.RAW_CONTACT_ID, rawContactId)
						.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
						.withValue(StructuredPostal.FORMATTED_ADDRESS, newAddress).withYieldAllowed(true).build());
			}

			// 批量的处理数据
			ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			// An empty batch, where everything was already present, still counts as success and
			// returns 1.
			result = results.length == 0 ? 1 : results.length;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			result = 0;
		} catch (Exception e2) {
			e2.printStackTrace();
			EdoReporting.logError("Contact", e2.getMessage());
			result = 0;
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
			EdoReporting.logError("Contact", oome.getMessage());
			result = 0;
		}
		return result;
	}

	public static final void tryToAddContact(Context context, Map<String, Object> mapData) {
		try {
			// Builds an ACTION_INSERT intent for the system contacts app and starts it, so the
			// user confirms the new contact there instead of this code writing it. The name is
			// first and last joined by a space.
			StringBuilder builder = new StringBuilder();
			String firstName = (String) mapData.get("firstName");
			String lastName = (String) mapData.get("lastName");
			if (firstName != null) {
				builder.append(firstName);
			}
			if (lastName != null) {
				if (builder.length() > 0)
					builder.append(" ");
				builder.append(lastName);
			}

			Map<String, String> emails = (Map<String, String>) mapData.get("emails");
			Map<String, String> phones = (Map<String, String>) mapData.get("phones");
			String organization = (String) mapData.get("organization");
			String notes = (String) mapData.get("notes");
			String address = (String) mapData.get("address");

			Intent intent=new Intent(Intent.ACTION_INSERT,ContactsContract.Contacts.CONTENT_URI);
			intent.putExtra(ContactsContract.Intents.Insert.NAME, builder.toString());

			if(phones != null) {
				Iterator<String> iter1 = phones.keySet().iterator();
				int i = 0;
				while (iter1.hasNext()) {
					String typeLabel = iter1.next();
					int type = EdoContactEnumConvert.getPhoneType(typeLabel);
					// The insert intent has three phone slots. The first three map entries, in the
					// map's iteration order, fill them, and a fourth entry is reported and stops
					// the loop.
					if(i == 0) {
						intent.putExtra(Intents.Insert.PHONE, phones.get(typeLabel));
						intent.putExtra(Intents.Insert.PHONE_TYPE, type);
					} else if(i == 1) {
						intent.putExtra(Intents.Insert.SECONDARY_PHONE, phones.get(typeLabel));
						intent.putExtra(Intents.Insert.SECONDARY_PHONE_TYPE, type);
					} else if(i == 2) {
						intent.putExtra(Intents.Insert.TERTIARY_PHONE, phones.get(typeLabel));
						intent.putExtra(Intents.Insert.TERTIARY_PHONE_TYPE, type);
					} else {
						EdoReporting.logError("Error adding contact", "reach the limition");
						break;
					}
					i ++;
				}
			}
			if(emails != null) {
				Iterator<String> iter1 = emails.keySet().iterator();
				int i = 0;
				while (iter1.hasNext()) {
					String typeLabel = iter1.next();
					int type = EdoContactEnumConvert.getEmailType(typeLabel);
					// Emails fill their three slots by the same rule as phones, in the map's
					// iteration order.
					if(i == 0) {
						intent.putExtra(Intents.Insert.EMAIL, emails.get(typeLabel));
						intent.putExtra(Intents.Insert.EMAIL_TYPE, type);
					} else if(i == 1) {
						intent.putExtra(Intents.Insert.SECONDARY_EMAIL, emails.get(typeLabel));
						intent.putExtra(Intents.Insert.SECONDARY_EMAIL_TYPE, type);
					} else if(i == 2) {
						intent.putExtra(Intents.Insert.TERTIARY_EMAIL, emails.get(typeLabel));
						intent.putExtra(Intents.Insert.TERTIARY_EMAIL_TYPE, type);
					} else {
						EdoReporting.logError("Error adding contact", "reach the limition");
						break;
					}
					i ++;
				}
			}

			if (!TextUtils.isEmpty(organization)) {
				intent.putExtra(Intents.Insert.COMPANY, organization);
			}

			if (!TextUtils.isEmpty(notes)) {
				intent.putExtra(Intents.Insert.NOTES, notes);
			}

			if (!TextUtils.isEmpty(address)) {
				intent.putExtra(Intents.Insert.POSTAL,address);
			}

			// Starting an activity from a context that is not an Activity throws unless the intent
			// has FLAG_ACTIVITY_NEW_TASK, and such an exception is only printed here.
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace(); 
		}
	}

	/**
	 * find contact by input map. Will query with "key" and "value"
	 * 
	 * @param cvQuery
	 * @return
	 */
	public static final List<ContentValues> findContact(HashMap<String, Object> cvQuery) {
		// Returns the RawContactsEntity rows matching every non-null entry of the map, with DATA15
		// left out of each row.
		List<ContentValues> contactsResult = new ArrayList<ContentValues>();
		Context context = AQUtility.getContext();
		Cursor contactRawIdsCursor = null;
		try {
			StringBuilder selectionBuilder = new StringBuilder();
			for (String field : cvQuery.keySet()) {
				Object fieldValue = cvQuery.get(field);
				// A separator is written only before a non-null value, and only once some test
				// already exists, so null entries are skipped without leaving a dangling and.
				if (fieldValue != null && selectionBuilder.length() > 0) {
					selectionBuilder.append(" and ");
				}
				if (fieldValue != null) {
					if (fieldValue instanceof String) {
						// An empty string matches a column that is NULL or empty, and other
						// strings are quoted with each single quote doubled. Non-string values are
						// appended unquoted via toString. Example: mimetype x and deleted 0 give
						// [mimetype]='x' and [deleted]=0, in HashMap order.
						if (TextUtils.isEmpty(fieldValue.toString())) {
							selectionBuilder.append("([").append(field).append("] is null or [").append(field)
									.append("]= '')");
						} else {
							selectionBuilder.append("[").append(field).append("]='")
									.append(fieldValue.toString().replace("'", "''")).append("'");
						}
					} else {
						selectionBuilder.append("[").append(field).append("]=").append(fieldValue.toString());
					}
				}

			}
			// An empty or all-null map produces an empty selection, which applies no filter, so
			// every entity row is returned.
			contactRawIdsCursor = context.getContentResolver().query(RawContactsEntity.CONTENT_URI, null,
					selectionBuilder.toString(), null, null);
			int columns = contactRawIdsCursor.getColumnCount();
			while (contactRawIdsCursor.moveToNext()) {
				ContentValues values = new ContentValues();
				for (int i = 0; i < columns; i++) {
					String key = contactRawIdsCursor.getColumnName(i);
					if(!Data.DATA15.equals(key))
						values.put(key, contactRawIdsCursor.getString(i));
				}
				contactsResult.add(values);
			}
		} catch (Exception e) {
			e.printStackTrace();
			EdoReporting.logError("queryRawIds", e.getMessage());
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
			EdoReporting.logError("queryRawIds", oome.getMessage());
		} finally {
			if(contactRawIdsCursor != null)
				contactRawIdsCursor.close();
		}
		return contactsResult;
	}

	/**
	 * Finds raw contact entity rows whose name matches the given first and
	 * last name, or whose display name matches the combined name. With an
	 * account, rows of that account are returned; for the local account, rows
	 * of accounts that are not on the device are returned too.
	 *
	 * @param firstName
	 * @param lastName
	 * @param account
	 * @return
	 */
	public static final List<ContentValues> findContactByName(String firstName, String lastName, Account account) {
		List<ContentValues> contactList = new ArrayList<ContentValues>();
		Cursor contactAllNames = null;
		try {
			Context context = AQUtility.getContext();
			StringBuilder nameBuilder = new StringBuilder();
			if(!TextUtils.isEmpty(firstName)) {
				nameBuilder.append(firstName).append(" ");
			}
			if(!TextUtils.isEmpty(lastName)) {
				nameBuilder.append(lastName);
			}
			// Three arguments are bound: the first name, the last name (null becomes empty) and
			// the trimmed joined name. Example: Ann and null bind Ann, an empty string and Ann. In
			// SQL a NULL column never equals an empty string, so a row with a NULL family name
			// matches only through its display name.
			final String SELECT = "mimetype='" + StructuredName.CONTENT_ITEM_TYPE + "' and deleted=0 and ((" + StructuredName.GIVEN_NAME + "=? and " + StructuredName.FAMILY_NAME + "=?) or " + StructuredName.DISPLAY_NAME + "=?)";
			contactAllNames = context.getContentResolver().query(RawContactsEntity.CONTENT_URI, null,
					SELECT,
					new String[]{firstName == null ? "" : firstName, lastName == null ? "" : lastName, nameBuilder.toString().trim()}, 
					null);
			int columns = contactAllNames.getColumnCount();
			//如果不做此限制，则所有联系人都会被查询到
			if (account == null) {
				while (contactAllNames.moveToNext()) {
					ContentValues values = new ContentValues();
					for (int i = 0; i < columns; i++) {
						String key = contactAllNames.getColumnName(i);
						if (!Data.DATA15.equals(key))
							values.put(key, contactAllNames.getString(i));
					}
					contactList.add(values);
				}
			} else {
				Account [] systemAccounts = null;
				// Device accounts are fetched only when the account is the local one. For any
				// other account, a row is kept only if its account name and type equal it exactly.
				if(context.getString(R.string.local).equalsIgnoreCase(account.name)
						&& context.getString(R.string.local).equalsIgnoreCase(account.type)) {
					systemAccounts = AccountManager.get(AQUtility.getContext()).getAccounts();
				}
				while (contactAllNames.moveToNext()) {
					ContentValues values = new ContentValues();
					for (int i = 0; i < columns; i++) {
						String key = contactAllNames.getColumnName(i);
						if (!Data.DATA15.equals(key))
							values.put(key, contactAllNames.getString(i));
					}
					String name = values.getAsString(RawContacts.ACCOUNT_NAME);
					String type = values.getAsString(RawContacts.ACCOUNT_TYPE);

					//find same account
					if(account.name.equals(name) && account.type.equals(type)) {
						contactList.add(values);
					} else if(systemAccounts != null) {
						//find account not on system
						boolean noAccountExist = true;
						for(int i = 0; i < systemAccounts.length; i++) {
							Account a = systemAccounts[i];
							// A row counts as on the device when some device account matches its
							// name and type, ignoring case. A row with a null account name or type
							// never matches, so it is returned for the local account.
							if(a.name == null || !a.name.equalsIgnoreCase(name)
									|| a.type == null || !a.type.equalsIgnoreCase(type)) {
								//not found account
							} else {
								//found account on system
								noAccountExist = false;
							}
						}

						if(noAccountExist)
							contactList.add(values);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(contactAllNames != null)
				contactAllNames.close();
		}
		return contactList;
	}

	/**
	 * Runs a two-step lookup. It first finds name rows with a selection that treats a missing
	 * first or last name as NULL-or-empty, then loads every entity row of each matching raw
	 * contact. Account filtering uses getContactAccounts, the accounts with a visible contacts
	 * sync adapter.
	 */
	public static final List<ContentValues> findContactByName2(String firstName, String lastName, Account account) {
		List<ContentValues> contactList = new ArrayList<ContentValues>();
		Cursor contactAllNames = null;
		try {
			Context context = AQUtility.getContext();
			StringBuilder nameBuilder = new StringBuilder();
			StringBuilder sqlSelect = new StringBuilder("mimetype='")
			.append(StructuredName.CONTENT_ITEM_TYPE).append("' and deleted=0 and (");
			ArrayList<String> argsSelect = new ArrayList<String>();
			if(!TextUtils.isEmpty(firstName)) {
				nameBuilder.append(firstName).append(" ");
				sqlSelect.append("(").append(StructuredName.GIVEN_NAME).append("=?");
				argsSelect.add(firstName);
			} else {
				sqlSelect.append("((").append(StructuredName.GIVEN_NAME);
				sqlSelect.append(" is null or ").append(StructuredName.GIVEN_NAME).append("='')");
			}
			if(!TextUtils.isEmpty(lastName)) {
				nameBuilder.append(lastName);
				sqlSelect.append(" and ").append(StructuredName.FAMILY_NAME).append("=?");
				sqlSelect.append(")");
				argsSelect.add(lastName);
			} else {
				sqlSelect.append(" and (").append(StructuredName.FAMILY_NAME);
				sqlSelect.append(" is null or ").append(StructuredName.FAMILY_NAME).append("='')");
				sqlSelect.append(")");
			}
			// Example: first Ann and an empty last name build ((GIVEN_NAME=? and (FAMILY_NAME is
			// null or FAMILY_NAME='')) or DISPLAY_NAME=?) with the arguments Ann and Ann. With
			// both names empty, there is no DISPLAY_NAME test and no arguments.
			if(nameBuilder.length() > 0) {
				sqlSelect.append(" or ").append(StructuredName.DISPLAY_NAME).append("=?");
				sqlSelect.append(")");
				argsSelect.add(nameBuilder.toString().trim());
			} else {
				sqlSelect.append(")");
			}
			EdoLog.d("Contact", "sql:" + sqlSelect.toString());
			EdoLog.d("Contact", "args:" + argsSelect.toString());
			// Only the raw contact id and the account name and type are projected, in that order,
			// which the loop reads by indexes 0 to 2.
			contactAllNames = context.getContentResolver().query(RawContactsEntity.CONTENT_URI, 
					new String[]{RawContactsEntity._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE},
					sqlSelect.toString(),
					argsSelect.toArray(ArrayUtils.EMPTY_STRING_ARRAY), 
					null);

			//如果不做此限制，则所有联系人都会被查询到
			Set<String> systemAccounts = null;
			if (account != null) {
				systemAccounts = new HashSet<String>();
				List<Account> _accounts = getContactAccounts(context);
				for(Account a : _accounts) {
					// Accounts are keyed as name and type joined by one space. String.format
					// writes a null as the text null, so a row with null account columns gets the
					// key null null.
					systemAccounts.add(String.format("%s %s", a.name, a.type));
				}
			}
			while (contactAllNames.moveToNext()) {
				String _id = contactAllNames.getString(0);
				String _name = contactAllNames.getString(1);
				String _type = contactAllNames.getString(2);
				// For the local account, rows whose account is in the set are skipped. For any
				// other account, rows are kept only when their account is in the set, whichever
				// sync account that is, not only the given one.
				if(account != null) {
					if(systemAccounts.contains(String.format("%s %s", _name, _type))) {
						//account on system, skip it for the local account
						if(context.getString(R.string.local).equalsIgnoreCase(account.name)
								&& context.getString(R.string.local).equalsIgnoreCase(account.type)) {
							continue;
						}
					} else {
						//account not on system, keep it only for the local account
						if(!context.getString(R.string.local).equalsIgnoreCase(account.name)
								|| !context.getString(R.string.local).equalsIgnoreCase(account.type)) {
							continue;
						}
					}
				}

				Cursor cursor = null;
				try {
					// A raw contact matched by several name rows is loaded once per match, so its
					// rows can appear more than once. A failure for one id is printed and the loop
					// moves on to the next.
					cursor = context.getContentResolver().query(RawContactsEntity.CONTENT_URI, null,
							RawContactsEntity._ID + "=?",
							new String[]{_id}, 
							null);
					int columns = cursor.getColumnCount();
					while (cursor.moveToNext()) {
						ContentValues values = new ContentValues();
						for (int i = 0; i < columns; i++) {
							String key = cursor.getColumnName(i);
							if (!Data.DATA15.equals(key))
								values.put(key, cursor.getString(i));
						}
						contactList.add(values);
					}
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor != null)
						cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(contactAllNames != null)
				contactAllNames.close();
		}
		return contactList;
	}

	/**
	 * This function will get contact count of database
	 * 
	 * @return
	 */
	public static final int getContactCount() {
		// Counts raw contacts with DELETED=0, not aggregated contacts, so one person stored in two
		// accounts counts twice. Returns 0 when the query fails.
		int count = 0;
		Context context = AQUtility.getContext();
		Cursor contactRawIdsCursor = null;
		try {
			contactRawIdsCursor = context.getContentResolver().query(RawContacts.CONTENT_URI, null, 
					RawContacts.DELETED + "=0", null, RawContacts._ID);
			count = contactRawIdsCursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
		} finally {
			if(contactRawIdsCursor != null)
				contactRawIdsCursor.close();
		}
		return count;
	}

	public static final EdoContactBackupEntity fillBackupEntity(Context context, String rawId) {
		// Builds a backup entity for one raw contact. The account name, type and deleted flag come
		// from the first entity row. Every data row is then both parsed into typed fields and
		// copied as a string map into the data list of recoveryObject.
		EdoContactBackupEntity edoContact = new EdoContactBackupEntity();
		edoContact.sourceId = rawId;
		// query always refers to the cursor currently open, so the finally block closes whichever
		// query ran last if an exception cuts the method short.
		Cursor query = null;
		try{
			Cursor cursorContacts;
			Map<String, Object> recoveryObject = new HashMap<String, Object>();
			List<HashMap<String, Object>> items = new ArrayList<HashMap<String,Object>>();
			recoveryObject.put("data", items);
			edoContact.recoveryObject = recoveryObject;
			query = cursorContacts = context.getContentResolver().query(ContactsContract.RawContactsEntity.CONTENT_URI,
					new String[]{RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.DELETED}, 
					RawContacts._ID + "=?", 
					new String[]{rawId}, RawContacts._ID);
			// With no entity row for the id, the account keys are never put, and softDeleted keeps
			// its default value.
			if(cursorContacts.moveToNext()) {
				String account_name = cursorContacts.getString(0);
				recoveryObject.put(RawContacts.ACCOUNT_NAME, account_name);
				String account_type = cursorContacts.getString(1);
				recoveryObject.put(RawContacts.ACCOUNT_TYPE, account_type);
				edoContact.softDeleted = cursorContacts.getInt(2) > 0;
			}
			cursorContacts.close();
			// The projection puts MIMETYPE at index 0 and DATAn at index n for 1 to 14, so each
			// getString(n) below reads column DATAn.
			query = cursorContacts = context.getContentResolver().query(Data.CONTENT_URI, 
					new String[]{Data.MIMETYPE, Data.DATA1, 
					Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, 
					Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14}, 
					Data.RAW_CONTACT_ID + "=?", 
					new String[]{rawId}, Data._ID);
			int columns = cursorContacts.getColumnCount();
			while(cursorContacts.moveToNext()) {
				String mimetype = cursorContacts.getString(0);
				if(StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
					edoContact.firstName = cursorContacts.getString(2);
					edoContact.middleName = cursorContacts.getString(5);
					// The stored first name merges the given and middle names. Given Ann and
					// middle Marie give Ann Marie. A middle name starting with a Chinese character
					// is placed first with no space. An empty given name takes the middle name
					// alone, or an empty string.
					if(TextUtils.isEmpty(edoContact.firstName)) {
						if(TextUtils.isEmpty(edoContact.middleName)) {
							edoContact.firstName = "";
						} else {
							edoContact.firstName = edoContact.middleName;
						}
					} else if(!TextUtils.isEmpty(edoContact.middleName)) {
						if(EdoUtilities.isChinese(edoContact.middleName.charAt(0))) {
							edoContact.firstName = String.format("%s%s", edoContact.middleName, edoContact.firstName);
						} else {
							edoContact.firstName = String.format("%s %s", edoContact.firstName, edoContact.middleName);
						}
					}

					edoContact.lastName = cursorContacts.getString(3);
					if(edoContact.lastName == null)
						edoContact.lastName = "";
				} else if(CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)){
					//phone
					if(edoContact.phone == null)
						edoContact.phone = new ArrayList<List<String>>();
					List<String> singlePhone = new ArrayList<String>();
					edoContact.phone.add(singlePhone);
					// Type codes become labels through the platform getTypeLabelResource, so the
					// stored labels follow the device language. Each phone is a two-item list: the
					// label, then the number.
					int type = cursorContacts.getInt(2);//CommonDataKinds.Phone.TYPE
					String typeLabel = context.getString(CommonDataKinds.Phone.getTypeLabelResource(type));
					singlePhone.add(typeLabel);
					String number = cursorContacts.getString(1);//CommonDataKinds.Phone.NUMBER
					singlePhone.add(number);
				} else if(CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
					//email
					if(edoContact.email == null)
						edoContact.email =  new ArrayList<List<String>>();
					List<String> singleEmail = new ArrayList<String>();
					edoContact.email.add(singleEmail);
					int type = cursorContacts.getInt(2);//CommonDataKinds.Email.TYPE
					String typeLabel = context.getString(CommonDataKinds.Email.getTypeLabelResource(type));
					singleEmail.add(typeLabel);
					String email = cursorContacts.getString(1);//CommonDataKinds.Email.DATA
					singleEmail.add(email);
				} else if(CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimetype)) {
					//im
					if(edoContact.im == null)
						edoContact.im = new ArrayList<List<String>>();
					List<String> singleIm = new ArrayList<String>();
					edoContact.im.add(singleIm);
					int type = cursorContacts.getInt(2);//CommonDataKinds.Im.TYPE
					String typeLabel = context.getString(CommonDataKinds.Im.getTypeLabelResource(type));
					singleIm.add(typeLabel);
					String data = cursorContacts.getString(1);//CommonDataKinds.Im.DATA
					singleIm.add(data);
				} else if(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
					//address
					if(edoContact.address == null) {
						edoContact.address = new ArrayList<List<String>>();
					}
					List<String> singleAddress = new ArrayList<String>();
					edoContact.address.add(singleAddress);
					int type = cursorContacts.getInt(2);//CommonDataKinds.StructuredPostal.TYPE
					String typeLabel = context.getString(CommonDataKinds.StructuredPostal.getTypeLabelResource(type));
					singleAddress.add(typeLabel);
					singleAddress.add(cursorContacts.getString(1));
					// Each address is stored twice. One copy is the label plus the formatted
					// address in address. The other is the label plus a map of street, city,
					// state, zipcode and country, read from DATA4, DATA7, DATA8, DATA9 and DATA10,
					// in separateAddress.
					if(edoContact.separateAddress == null) {
						edoContact.separateAddress = new ArrayList<List<Object>>();
					}
					List<Object> newFormatAddress = new ArrayList<Object>();
					edoContact.separateAddress.add(newFormatAddress);
					Map<String, String> address = new HashMap<String, String>();
					newFormatAddress.add(typeLabel);
					newFormatAddress.add(address);
					address.put("street", cursorContacts.getString(4));
					address.put("city", cursorContacts.getString(7));
					address.put("state", cursorContacts.getString(8));
					address.put("zipcode", cursorContacts.getString(9));
					address.put("country", cursorContacts.getString(10));
				} else if(CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
					String company = cursorContacts.getString(1);//CommonDataKinds.Organization.COMPANY
					String department = cursorContacts.getString(5);
					String jobTitle = cursorContacts.getString(4);//CommonDataKinds.Organization.TITLE
					if(TextUtils.isEmpty(department))
						department = "";
					// The department is put in front of the company with no separator, so Sales
					// and Co give SalesCo. A later organization row overwrites an earlier one.
					edoContact.organization = department + company;
					edoContact.jobTitle = jobTitle;
				} else if(CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimetype)
						&& cursorContacts.getInt(2) == CommonDataKinds.Event.TYPE_BIRTHDAY) {
					// Only birthday events are kept. DATA14 is preferred, with the start date in
					// DATA1 as the fallback, and a later birthday row replaces an earlier one.
					String birthday = cursorContacts.getString(14);//data14
					if(TextUtils.isEmpty(birthday)) {
						birthday = cursorContacts.getString(1);//Event.START_DATE
					}
					edoContact.birthday = birthday;
				}

				// Every row, of any mimetype, is also copied whole into items, so the recovery
				// data keeps rows that the typed fields above ignore.
				Map<String, Object> map = new HashMap<String, Object>();
				for(int i = 0; i < columns; i++) {
					String key = cursorContacts.getColumnName(i);
					String value = cursorContacts.getString(i);
					map.put(key, value);
				}
				items.add((HashMap<String, Object>) map);
			}
			cursorContacts.close();
		} catch (Exception e) {
			e.printStackTrace();
			EdoReporting.logError("Contact", e.getMessage());
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
			EdoReporting.logError("Contact", oome.getMessage());
		} finally {
			if(query != null)
				query.close();
		}
		return edoContact;
	}

	/**
	 * This function help to find new modified contact.If return empty result it
	 * means no modification in contact provider. Otherwise, data in result
	 * means new modified contact which is not updated in recover database.
	 * 
	 * @param context
	 * @param benchmark
	 *            maximum number of changed contacts to collect
	 */
	public static final SparseArray<EdoContactBackupEntity> getContactChangedList(Context context, int benchmark) {
		// Walks two id-sorted cursors in step, like a merge. One holds provider raw contacts as id
		// and version; the other holds the stored snapshot as id, version, then first, middle and
		// last name. The walk is only correct if the snapshot cursor is also in ascending id
		// order.
		SparseArray<EdoContactBackupEntity> sparse = new SparseArray<EdoContactBackupEntity>();
		Cursor contactRawIdsCursor = null;
		String[] columns = new String[] { RawContacts._ID, RawContacts.VERSION };
		Cursor snapshooTableCursor = null;
		try {
			snapshooTableCursor = EdoContactBackupDAL.query();
			// get all contact's id and version from database
			contactRawIdsCursor = context.getContentResolver().query(
					RawContacts.CONTENT_URI, columns, null, null, RawContacts._ID+" asc");

			// compare contact id one by one
			int idOnDatabase = 0;
			// An exhausted cursor reports Integer.MAX_VALUE, so every remaining id on the other
			// side compares smaller and still gets handled. When both sides are exhausted, the ids
			// are equal at MAX_VALUE and the loop breaks.
			int idOnContactProvider = 0;
			boolean readContactProvider = true;
			boolean readDatabase = true;
			// Stops once benchmark entries are collected. A benchmark of 0 or less returns an
			// empty array at once, and contacts beyond the limit are left for a later call.
			while (sparse.size() < benchmark) {
				// A false read flag keeps a cursor on its current row when its id was not used up
				// in the last step, so getInt(1) on it still reads that row's version.
				if (readContactProvider) {
					if (contactRawIdsCursor.moveToNext()) {
						idOnContactProvider = contactRawIdsCursor.getInt(0);
					} else {
						idOnContactProvider = Integer.MAX_VALUE;
					}
				}
				if (readDatabase) {
					if (snapshooTableCursor.moveToNext()) {
						idOnDatabase = snapshooTableCursor.getInt(0);
					} else {
						idOnDatabase = Integer.MAX_VALUE;
					}
				}
				// Example: provider ids 1, 3, 4 and snapshot ids 1, 2, 4. First the versions of 1
				// are compared. Then 3 against 2 marks 2 deleted and holds 3, and 3 against 4 adds
				// 3 as new and holds 4. Then the versions of 4 are compared, and finally both
				// sides are MAX_VALUE and the loop breaks.
				if (idOnContactProvider == idOnDatabase) {
					if(idOnContactProvider == Integer.MAX_VALUE)
						break;

					readContactProvider = readDatabase = true;
					int versionOnContactProvider = contactRawIdsCursor.getInt(1);
					int versionOnDatabase = snapshooTableCursor.getInt(1);
					// A version mismatch reloads the whole raw contact and records the provider
					// version, so the next snapshot will hold the current value.
					if (versionOnContactProvider != versionOnDatabase) {
						//contact on contact provider is different with contact in database
						EdoContactBackupEntity edoContact = fillBackupEntity(context, "" + idOnContactProvider);
						edoContact.version = versionOnContactProvider;
						sparse.put(idOnContactProvider, edoContact);
					} //else contact not changed
				} else if (idOnContactProvider < idOnDatabase) {
					// find new rawId in contact provider
					EdoContactBackupEntity edoContact = fillBackupEntity(context, "" + idOnContactProvider);
					edoContact.version = contactRawIdsCursor.getInt(1);
					sparse.put(idOnContactProvider, edoContact);

					readContactProvider =true;
					readDatabase = false;
				} else if (idOnContactProvider > idOnDatabase) {
					//Raw id not found in contact provider, means contact deleted.
					EdoContactBackupEntity edoContact = new EdoContactBackupEntity();
					edoContact.sourceId = idOnDatabase + "";
					edoContact.version = -1;
					edoContact.firstName = snapshooTableCursor.getString(2);
					edoContact.middleName = snapshooTableCursor.getString(3);
					edoContact.lastName = snapshooTableCursor.getString(4);
					edoContact.softDeleted = true;
					sparse.put(idOnDatabase, edoContact);
					readContactProvider = false;
					readDatabase = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			EdoReporting.logError("Contact", e.getMessage());
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
			EdoReporting.logError("Contact", oome.getMessage());
		} finally {
			if(contactRawIdsCursor != null)
				contactRawIdsCursor.close();
			if(snapshooTableCursor != null)
				snapshooTableCursor.close();
		}

		return sparse;
	}

	/**
	 * This function will save contact status of device which is useful to
	 * validate whether a contact is duplicate or modified.
	 * 
	 * @param sparse
	 *            all key and values
	 */
	public static final void saveContactState(SparseArray<EdoContactBackupEntity> sparse) {
		// Calls delete on the DAL before insert, with the same array. An exception from either is
		// reported and swallowed, so the caller is not told whether the snapshot changed.
		try{
			EdoContactBackupDAL.delete(sparse);
			EdoContactBackupDAL.insert(sparse);
		}catch(Exception e) {
			e.printStackTrace();
			EdoReporting.logError("saveContactState:", e.getMessage());
		}
	}

	/**
	 * This function will return all calllogs since the given time, ordered by
	 * date.
	 * 
	 * @param context
	 * @param timeBenchmark
	 * @return
	 */
	public static final List<EdoCalllogEntity> getCalllogs(Context context, long timeBenchmark) {
		// Returns the calls whose DATE, in milliseconds since the epoch, is at or after
		// timeBenchmark, in ascending date order. The column order in the projection fixes the
		// indexes 0 to 4 read below. A failure returns the entries read so far.
		List<EdoCalllogEntity> calllogs = new ArrayList<EdoCalllogEntity>();
		Cursor calllogCursor = null;
		try {
			String[] columns = new String[] { Calls.CACHED_NAME, Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE };
			calllogCursor = context.getContentResolver().query(Calls.CONTENT_URI, columns, Calls.DATE + ">=?",
					new String[] { String.valueOf(timeBenchmark) }, Calls.DATE);
			while (calllogCursor.moveToNext()) {
				EdoCalllogEntity calllog = new EdoCalllogEntity();
				calllog.name = calllogCursor.getString(0);
				calllog.number = calllogCursor.getString(1);
				calllog.date = calllogCursor.getLong(2);
				calllog.duration = calllogCursor.getInt(3);
				calllog.type = calllogCursor.getInt(4);
				calllogs.add(calllog);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(calllogCursor != null)
				calllogCursor.close();
		}
		return calllogs;
	}

	/**
	 * 根据名称查找account,找不到就返回默认account
	 *
	 * @param name
	 * @param type
	 * @return
	 */
	public static final Account getAccount(String name, String type) {
		// The do-while(false) lets both the null check and the found case leave with break. When
		// no device account matches both name and type exactly, getDefaultAccount supplies the
		// result, so this does not return null.
		Account account = null;
		do {
			if (name == null || type == null) {
				break;
			}
			try {
				Account[] accounts = AccountManager.get(AQUtility.getContext()).getAccounts();
				for (Account a : accounts) {
					if (a.type.equals(type) && a.name.equals(name)) {
						account = a;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while (false);

		if (account == null) {
			account = getDefaultAccount();
		}
		return account;
	}

	/**
	 * 获取默认账号
	 *
	 * @return
	 */
	public static final Account getDefaultAccount() {
		// Reads the default account from the defaultAccountName and defaultAccountType
		// preferences. If both equal the local string resource, a local Account is built.
		// Otherwise the device account with that exact name and type is used, and if none exists
		// both preferences are removed so later calls skip the search.
		Account account = null;
		String local = AQUtility.getContext().getString(R.string.local);
		try {
			String name = EdoUtilities.getPref("defaultAccountName");
			String type = EdoUtilities.getPref("defaultAccountType");
			if (name != null && type != null) {
				if(local.equalsIgnoreCase(name) && local.equalsIgnoreCase(type)) {
					account = new Account(local, local);
				} else {
					Account[] accounts = AccountManager.get(AQUtility.getContext()).getAccounts();
					for (Account a : accounts) {
						if (a.type.equals(type) && a.name.equals(name)) {
							account = a;
							break;
						}
					}
					if (account == null) {
						EdoUtilities.removePref("defaultAccountName");
						EdoUtilities.removePref("defaultAccountType");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Every miss, including missing preferences and a caught exception, ends in an Account
		// whose name and type are both the local resource string.
		if (account == null)
			account = new Account(local, local);
		return account;
	}

	public static final String getOrganization(String company, String jobTitle) {
		String result;
		// Example: Co and Dev give Co - Dev. With only one of the two, that one is returned, and
		// with neither, the platform unknown-name string is returned.
		if(!TextUtils.isEmpty(company)
				&& !TextUtils.isEmpty(jobTitle)) {
			result = company + " - " + jobTitle;
		} else if(TextUtils.isEmpty(company)) {
			if(TextUtils.isEmpty(jobTitle)) {
				result = AQUtility.getContext().getString(android.R.string.unknownName);
			} else {
				result = jobTitle;
			}
		} else {
			result = company;
		}
		return result;
	}

	public static final String getDisplayName(String givenName, String middleName, String familyName, String prefix,
			String suffix) {
		boolean isChinese = false;
		// The Chinese ordering is chosen when the first character of any non-empty given, middle
		// or family name is Chinese according to EdoUtilities.isChinese.
		if(!TextUtils.isEmpty(givenName)
				&& EdoUtilities.isChinese(givenName.charAt(0))
				|| !TextUtils.isEmpty(middleName)
				&& EdoUtilities.isChinese(middleName.charAt(0))
				|| !TextUtils.isEmpty(familyName)
				&& EdoUtilities.isChinese(familyName.charAt(0))) {
			isChinese = true;
		}

		StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(prefix))
			builder.append(prefix).append(" ");

		// Chinese order is family, middle, given, with no spaces. Otherwise the order is given,
		// middle, family, each followed by a space. Example: prefix Dr, given Ann, family Lee and
		// suffix Jr give Dr Ann Lee Jr; without a suffix the result keeps a trailing space.
		if(isChinese) {
			if (!TextUtils.isEmpty(familyName))
				builder.append(familyName);
			if (!TextUtils.isEmpty(middleName))
				builder.append(middleName);
			if (!TextUtils.isEmpty(givenName))
				builder.append(givenName);
		} else {
			if (!TextUtils.isEmpty(givenName))
				builder.append(givenName).append(" ");
			if (!TextUtils.isEmpty(middleName))
				builder.append(middleName).append(" ");
			if (!TextUtils.isEmpty(familyName))
				builder.append(familyName).append(" ");
		}

		if (!TextUtils.isEmpty(suffix))
			builder.append(suffix);
		return builder.toString();
	}

	public static final Comparator<Map<String, Object>> getContactItemComparator() {
		// Orders data-row maps by the position of their MIMETYPE in the orders list, from nickname
		// first to note last. Example: a phone at index 1 against a note at index 9 gives -8.
		return new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				return compareContactItems(lhs, rhs);
			}

			public int compareContactItems(Map<String, Object> lhs, Map<String, Object> rhs) {
				String lhsType = (String) lhs.get(Data.MIMETYPE);
				String rhsType = (String) rhs.get(Data.MIMETYPE);
				String[] orders = new String[] {
						Nickname.CONTENT_ITEM_TYPE,
						Phone.CONTENT_ITEM_TYPE,
						Email.CONTENT_ITEM_TYPE,
						Organization.CONTENT_ITEM_TYPE,
						Im.CONTENT_ITEM_TYPE,
						Website.CONTENT_ITEM_TYPE,
						Relation.CONTENT_ITEM_TYPE,
						Event.CONTENT_ITEM_TYPE,
						StructuredPostal.CONTENT_ITEM_TYPE,
						Note.CONTENT_ITEM_TYPE };
				// Unlisted mimetypes, structured names among them, keep 100, so they sort after
				// every listed type, and two unlisted types compare as equal.
				int lhsIndex = 100;
				int rhsIndex = 100;
				for(int i = 0; i < orders.length; i ++) {
					if(orders[i].equals(lhsType))
						lhsIndex = i;

					if(orders[i].equals(rhsType))
						rhsIndex = i;
				}

				// The subtraction cannot overflow, because both indexes lie between 0 and 100.
				return lhsIndex - rhsIndex;
			}
		};
	}

	public static final String[] getContactItemValues(Context context, Map<String, Object> data) {
		String type, value;
		// Returns a two-element array holding a type label and a display value for one data-row
		// map. Either element may be null, and both are null for mimetypes not handled here.
		String mimetype = (String) data.get(Data.MIMETYPE);
		if(Nickname.CONTENT_ITEM_TYPE.equals(mimetype)) {
			type = null;
			value = (String) data.get(Data.DATA1);//Nickname.NAME
		} else if(Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
			int t = 0;
			try {
				// A missing or non-numeric type makes parseInt throw, which leaves t at 0, the
				// custom type code, so the custom label is used.
				t = Integer.parseInt(data.get(Data.DATA2) + ""); //Phone.TYPE
			} catch (Exception e) {
				e.printStackTrace();
			}
			type = context.getString(Phone.getTypeLabelResource(t));
			value = (String) data.get(Data.DATA1);//Phone.NUMBER
		} else if(Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
			int t = 0;
			try {
				t = Integer.parseInt(data.get(Data.DATA2) + ""); //Email.TYPE
			} catch (Exception e) {
				e.printStackTrace();
			}
			type = context.getString(Email.getTypeLabelResource(t));
			value = (String) data.get(Data.DATA1);//Email.ADDRESS
		} else if(Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
			try {
				// The organization type is read from its named column. A null type gives a null
				// label, and the value is built by getOrganization from the company and title.
				Object t = data.get(CommonDataKinds.Organization.TYPE);
				type = t == null ? null : context.getString(
						CommonDataKinds.Organization.getTypeLabelResource(Integer.parseInt(t+"")));
			} catch(Exception e) {
				e.printStackTrace();
				type = null;
			}
			value = getOrganization((String)data.get(CommonDataKinds.Organization.COMPANY),
					(String)data.get(CommonDataKinds.Organization.TITLE));
		} else if(Im.CONTENT_ITEM_TYPE.equals(mimetype)) {
			int t = 0;
			try {
				t = Integer.parseInt(data.get(Im.PROTOCOL) + ""); //CommonDataKinds.Im.PROTOCOL
			} catch (Exception e) {
				e.printStackTrace();
			}
			int id = CommonDataKinds.Im.getProtocolLabelResource(t);
			// Protocol -1 is the custom protocol, so its label is followed by the CUSTOM_PROTOCOL
			// value in parentheses.
			type = t == -1 ? String.format("%s(%s)", context.getString(id), data.get(Im.CUSTOM_PROTOCOL)) : context.getString(id);
			value = (String) data.get(Data.DATA1);//Im.DATA
		} else if(Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
			type = null;
			value = (String) data.get(Website.URL);//Website.URL
		} else if(Relation.CONTENT_ITEM_TYPE.equals(mimetype)) {
			int t = 0;
			try {
				t = Integer.parseInt(data.get(Relation.TYPE) + ""); //Relation.TYPE
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A custom relation uses its LABEL when that is non-empty; otherwise the platform
			// label for the type is used. Events follow the same rule below.
			if (t == CommonDataKinds.Relation.TYPE_CUSTOM) {
				String name = (String) data.get(CommonDataKinds.Relation.LABEL);//CommonDataKinds.Relation.LABEL
				if(TextUtils.isEmpty(name))
					type = context.getString(CommonDataKinds.Relation.getTypeLabelResource(t));
				else
					type = name;
			} else {
				type = context.getString(CommonDataKinds.Relation.getTypeLabelResource(t));
			}
			value = (String) data.get(Relation.NAME);//Relation.NAME
		} else if(Event.CONTENT_ITEM_TYPE.equals(mimetype)) {
			int t = 0;
			try {
				t = Integer.parseInt(data.get(Event.TYPE) + ""); //Event.TYPE
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (t == Event.TYPE_CUSTOM) {
				String name = (String) data.get(CommonDataKinds.Event.LABEL);//CommonDataKinds.Event.LABEL
				if(TextUtils.isEmpty(name))
					type = context.getString(CommonDataKinds.Event.getTypeResource(t));
				else
					type = name;
			} else {
				type = context.getString(CommonDataKinds.Event.getTypeResource(t));
			}
			// Events prefer DATA14 and fall back to Event.DATA, the same rule that
			// fillBackupEntity applies to birthdays.
			value = (String) data.get(Data.DATA14);
			if(TextUtils.isEmpty(value))
				value = (String) data.get(Event.DATA);//CommonDataKinds.Event.DATA
		} else if(StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
			int t = 0;
			try {
				t = Integer.parseInt(data.get(StructuredPostal.TYPE) + ""); //StructuredPostal.TYPE
			} catch (Exception e) {
				e.printStackTrace();
			}
			type = context.getString(StructuredPostal.getTypeLabelResource(t));
			value = (String) data.get(Data.DATA1);//StructuredPostal.FORMATTED_ADDRESS
		} else if(Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
			type = null;
			value = (String) data.get(Note.NOTE);//Note.NOTE
		} else {
			EdoLog.d("Contact", "skip " + mimetype);
			type = null;
			value = null;
		}
		return new String[]{type, value};
	}

	public static final List<Account> getContactAccounts(Context context) {
		// Keeps the device accounts whose type has a contacts sync adapter that is not key-only,
		// supports uploading and is user-visible, so account types without such an adapter are
		// dropped. Each dropped account is logged.
		Account[] accounts = AccountManager.get(context).getAccounts();
		List<Account> contactAccounts = new ArrayList<Account>();
		Set<String> contactAccountTypes = new HashSet<String>();
		SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();
		for(SyncAdapterType type : types) {
			if(ContactsContract.AUTHORITY.equals(type.authority)
					&& !type.isKey
					&& type.supportsUploading()
					&& type.isUserVisible()) {
				contactAccountTypes.add(type.accountType);
			}
		}
		for(Account account : accounts) {
			if(!contactAccountTypes.contains(account.type)) {
				//ignore account.
				EdoLog.d("Contact", "ignore account:" + account);
				continue;
			}
			contactAccounts.add(account);
		}
		return contactAccounts;
	}

	/**
	 * 获取设备联系人简要信息
	 *
	 * @param filter
	 * @param mode : <br/>
	 * 0 phone, 1 email
	 * @return List of {@link ContentValues} holding the queried columns
	 */
	public static final List<ContentValues> readContacts(final String filter, final int mode) {
		Cursor cursor = null;
		List<ContentValues> contacts = new ArrayList<ContentValues>();

		try {
			Context context = AQUtility.getContext();

			if (mode == MODE_PHONE) {

				// With an empty filter, the full phone list is queried. Otherwise the filter is
				// URL-encoded and appended to CONTENT_FILTER_URI, so the provider applies its own
				// matching. The email branch below does the same.
				Uri queryUri = TextUtils.isEmpty(filter) ? Phone.CONTENT_URI : Uri.withAppendedPath(
						Phone.CONTENT_FILTER_URI, Uri.encode(filter));
				// Phone results are sorted case-insensitively by display name with localized
				// collation, while email results come back in provider order.
				cursor = context.getContentResolver().query(
						queryUri,
						new String[] { Data._ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null,
						null, "LOWER( display_name) COLLATE LOCALIZED ASC");
			} else {
				Uri queryUri = TextUtils.isEmpty(filter) ? Email.CONTENT_URI : Uri.withAppendedPath(
						Email.CONTENT_FILTER_URI, Uri.encode(filter));
				cursor = context.getContentResolver().query(
						queryUri,
						new String[] { Data._ID, Email.DISPLAY_NAME_PRIMARY, Email.DISPLAY_NAME_ALTERNATIVE, Email.DATA4,
								Email.ADDRESS }, null, null, null);
			}
			while (cursor.moveToNext()) {
				ContentValues cv = new ContentValues();
				// Each row becomes a ContentValues holding its projected columns as strings. A
				// query that throws leaves the list empty or partly filled.
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					cv.put(cursor.getColumnName(i), cursor.getString(i));
				}
				contacts.add(cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return contacts;
	}

	/**
	 * Find contact's name by tel or email
	 *
	 * @param telNumber
	 * @param emailAddr
	 * @return array of name, if tel or email input null, return empty array.
	 */
	public static final String[] getContactNamesByTelOrEmail(String telNumber, String emailAddr) {
		// A phone number takes precedence: the email is looked up only when the number is null or
		// empty. With both empty, the shared empty array is returned.
		String[] names = ArrayUtils.EMPTY_STRING_ARRAY;
		Context context = AQUtility.getContext();
		if (!TextUtils.isEmpty(telNumber)) {
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(telNumber));
			Cursor cursor = context.getContentResolver().query(
					// 按照电话搜索
					uri,
					new String[] { Data._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
			int count = cursor.getCount();
			// The array is sized to the row count before reading, so each moveToNext in the loop
			// lands on a row. No rows keeps the empty array.
			if (count > 0) names = new String[count];
			for (int i = 0; i < count; i++) {
				cursor.moveToNext();
				names[i] = cursor.getString(1);
			}
			cursor.close();
		} else if (!TextUtils.isEmpty(emailAddr)) {
			//按邮箱搜索
			Uri uri = Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(emailAddr));
			Cursor cursor = context.getContentResolver().query(
					uri,
					new String[] { Email.CONTACT_ID, Data.DATA4 }, null, null, null);
			int count = cursor.getCount();
			if (count > 0) names = new String[count];
			for (int i = 0; i < count; i++) {
				cursor.moveToNext();
				names[i] = cursor.getString(1);
			}
			cursor.close();
		}
		return names;
	}
}
