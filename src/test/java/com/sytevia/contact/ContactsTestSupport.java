package com.sytevia.contact;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.sytevia.account.UserManager;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.op.EdoSignupHelper;
import com.sytevia.services.DataServiceTestSupport;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.TaskManager;
import com.sytevia.ui30.ActivityUtils;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.stubprovider.EdoContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;

/** The device's address book for contact tests: the stand-in provider, filled as a user's contacts app would. */
public final class ContactsTestSupport {

	private ContactsTestSupport() {
	}

	/** Signs the device up as a guest, as the first-run screen does, and waits until the app has loaded. */
	public static IEdoDataService signUpGuest() {
		final IEdoDataService service = EdoTestHelper.dataService();
		final String deviceId = EdoUtilities.getDeviceId();
		EdoTestHelper.logIn("the sign-up", true, c -> new EdoSignupHelper(0).signUp(deviceId, EdoUtilities.Md5(deviceId), null, c, true));
		EdoTestHelper.waitFor("the guest sign-up", () -> UserManager.getInstance().isLogined());
		EdoTestHelper.waitFor("the local data", () -> !DataServiceTestSupport.isLoadingLocalData(service));
		return service;
	}

	/** Stores the card the server sent (JSON) and opens screen on card id with the intent the app builds for it. */
	public static <T extends Activity> T openCard(Class<T> screen, String id, String json) throws Exception {
		TaskManager.getInstance().storeTasks(EdoUtilities.jsonMapper().readTree(json));
		return Robolectric.buildActivity(screen, ActivityUtils.getIntent(EdoTestHelper.app(), EdoSmartTaskDAL.getInstance().getTaskById(id)))
				.setup().get();
	}

	public static void installAddressBook() {
		Robolectric.setupContentProvider(EdoContactsProvider.class, ContactsContract.AUTHORITY);
		// A device without account sync adapters (Robolectric answers null where a device answers none).
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
	}

	/** Adds a raw contact without account; returns its id. phone, email and company may be null. */
	public static long addContact(String first, String last, String phone, String email, String company) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.ACCOUNT_TYPE, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.GIVEN_NAME, first).withValue(StructuredName.FAMILY_NAME, last).build());
		if (phone != null)
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone)
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		if (email != null)
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email)
					.withValue(Email.TYPE, Email.TYPE_WORK).build());
		if (company != null)
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, company).build());
		return Long.parseLong(EdoTestHelper.app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0]
				.uri.getLastPathSegment());
	}

	/** The raw contacts not deleted, as [first name, phones, e-mails], by raw contact id. */
	public static java.util.List<String> liveContacts() {
		java.util.List<String> out = new ArrayList<String>();
		android.database.Cursor c = EdoTestHelper.app().getContentResolver().query(RawContacts.CONTENT_URI,
				new String[] { RawContacts._ID }, RawContacts.DELETED + "=0", null, RawContacts._ID);
		while (c.moveToNext()) {
			StringBuilder sb = new StringBuilder();
			android.database.Cursor d = EdoTestHelper.app().getContentResolver().query(Data.CONTENT_URI,
					new String[] { Data.MIMETYPE, Data.DATA1 }, Data.RAW_CONTACT_ID + "=?", new String[] { c.getString(0) },
					Data._ID);
			while (d.moveToNext()) {
				if (!StructuredName.CONTENT_ITEM_TYPE.equals(d.getString(0)) && !Phone.CONTENT_ITEM_TYPE.equals(d.getString(0))
						&& !Email.CONTENT_ITEM_TYPE.equals(d.getString(0)))
					continue;
				sb.append(sb.length() == 0 ? "" : "|").append(d.getString(1));
			}
			d.close();
			out.add(sb.toString());
		}
		c.close();
		return out;
	}

	/** Answers the open EdoAlertDialogFragment with its first button (BUTTON_POSITIVE). */
	public static void confirmDialog(android.support.v4.app.FragmentActivity activity) {
		EdoTestHelper.waitFor("the dialog", () -> findAlert(activity) != null);
		findAlert(activity).getDialog().findViewById(com.sytevia.gear.R.id.dialog_layout_alert_button1).performClick();
	}

	private static com.sytevia.customcontrols.dialog.EdoAlertDialogFragment findAlert(android.support.v4.app.FragmentActivity a) {
		for (Object f : a.getSupportFragmentManager().getFragments())
			if (f instanceof com.sytevia.customcontrols.dialog.EdoAlertDialogFragment)
				return (com.sytevia.customcontrols.dialog.EdoAlertDialogFragment) f;
		return null;
	}
}
