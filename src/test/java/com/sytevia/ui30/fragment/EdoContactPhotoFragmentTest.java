package com.sytevia.ui30.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.widget.TextView;

import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.ui30.SmartMergeStep1Activity;
import com.sytevia.ui30.SmartMergeStep1ActivityTest;
import com.sytevia.ui30.SmartMergeStep2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;

/** Smart merge: the profile picture opens the contacts' photos; the one picked is the merged contact's photo. */
@RunWith(RobolectricTestRunner.class)
public class EdoContactPhotoFragmentTest {

	private static byte[] photo(long rawId, int color) {
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, rawId);
		v.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		v.put(Photo.PHOTO, out.toByteArray());
		EdoTestHelper.app().getContentResolver().insert(Data.CONTENT_URI, v);
		return out.toByteArray();
	}

	@Test
	public void pickedPhotoBecomesTheMergedContactsPhoto() throws Exception {
		EdoTestHelper.dataService();
		ContactsTestSupport.installAddressBook();
		long a = ContactsTestSupport.addContact("Eve", "Moss", "555-0606", null, null);
		long b = ContactsTestSupport.addContact("Eve", "Moss", null, "eve@moss.test", null);
		photo(a, 0xFFFF0000);
		byte[] blue = photo(b, 0xFF0000FF);
		SmartMergeStep1Activity step1 = SmartMergeStep1ActivityTest.openMerge(a, b);
		EdoTestHelper.waitFor("the merge button", () -> step1.findViewById(R.id.activity_smart_merge_merge_btn).isEnabled()
				&& shadowOf(step1).peekNextStartedActivityForResult() == null);
		step1.findViewById(R.id.activity_smart_merge_merge_btn).performClick();
		EdoTestHelper.waitFor("step 2", () -> shadowOf(step1).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult opened = shadowOf(step1).getNextStartedActivityForResult();
		SmartMergeStep2Activity step2 = Robolectric.buildActivity(SmartMergeStep2Activity.class, opened.intent).setup().get();
		TextView name = step2.findViewById(R.id.activity_smart_merge_contact2_fullname);
		EdoTestHelper.waitFor("the contacts to merge", () -> "Eve Moss".contentEquals(name.getText()));

		// The profile picture lists both contacts; the user picks the second one's photo.
		step2.findViewById(R.id.activity_smart_merge_contact2_profilepic).performClick();
		EdoTestHelper.waitFor("the photos", () -> step2.getSupportFragmentManager().findFragmentByTag("photo") != null);
		AlertDialog dialog = (AlertDialog) ((EdoContactPhotoFragment) step2.getSupportFragmentManager()
				.findFragmentByTag("photo")).getDialog();
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(1);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the screen takes one tap a second

		step2.findViewById(R.id.common_title_right_txt).performClick();
		EdoTestHelper.waitFor("the merge", step2::isFinishing);
		assertEquals(java.util.Arrays.asList("Eve Moss|555-0606|eve@moss.test"), ContactsTestSupport.liveContacts());
		Cursor c = EdoTestHelper.app().getContentResolver().query(Data.CONTENT_URI, new String[] { Photo.PHOTO },
				Data.MIMETYPE + "=? and " + Data.RAW_CONTACT_ID + " in (select _id from raw_contacts where deleted=0)",
				new String[] { Photo.CONTENT_ITEM_TYPE }, null);
		c.moveToFirst();
		assertEquals(1, c.getCount());
		assertArrayEquals(blue, c.getBlob(0));
		c.close();
	}
}
