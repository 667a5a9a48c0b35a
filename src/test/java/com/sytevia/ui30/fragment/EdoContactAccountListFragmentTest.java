package com.sytevia.ui30.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.ui30.SmartMergeStep2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;

/** Smart merge's account chooser: Local (the default) and the contact-syncing accounts; the merge goes into the pick. */
@RunWith(RobolectricTestRunner.class)
public class EdoContactAccountListFragmentTest {

	@Test
	public void mergedContactGoesIntoThePickedAccount() throws Exception {
		EdoTestHelper.dataService();
		ContactsTestSupport.installAddressBook();
		ShadowContentResolver.setSyncAdapterTypes(
				new SyncAdapterType[] { new SyncAdapterType(ContactsContract.AUTHORITY, "com.google", true, true) });
		AccountManager am = AccountManager.get(EdoTestHelper.app());
		shadowOf(am).addAccount(new Account("ada@gmail.com", "com.google"));
		shadowOf(am).addAccount(new Account("ada@corp.test", "com.example.mail")); // syncs no contacts
		long a = ContactsTestSupport.addContact("Eve", "Moss", "555-0606", null, null);
		long b = ContactsTestSupport.addContact("Eve", "Moss", null, "eve@moss.test", null);

		// Step 2 of a smart merge, as step 1 opens it.
		Intent intent = new Intent(EdoTestHelper.app(), SmartMergeStep2Activity.class);
		intent.putExtra("rawIds", new ArrayList<>(Arrays.asList(String.valueOf(a), String.valueOf(b))));
		SmartMergeStep2Activity step2 = Robolectric.buildActivity(SmartMergeStep2Activity.class, intent).setup().get();
		TextView name = step2.findViewById(R.id.activity_smart_merge_contact2_fullname);
		EdoTestHelper.waitFor("the contacts to merge", () -> "Eve Moss".contentEquals(name.getText()));
		TextView accountText = step2.findViewById(R.id.activity_smart_merge_contact2_account_info_txt);
		assertEquals("Local(Local)", accountText.getText().toString());

		step2.findViewById(R.id.activity_smart_merge_contact2_account_info_container).performClick();
		EdoTestHelper.waitFor("the accounts", () -> step2.getSupportFragmentManager().findFragmentByTag("accounts") != null);
		EdoContactAccountListFragment chooser = (EdoContactAccountListFragment) step2.getSupportFragmentManager()
				.findFragmentByTag("accounts");
		ListView list = chooser.getDialog().findViewById(R.id.dialog_layout_action_sheet_list);
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		assertTrue(((RadioButton) list.getChildAt(0).findViewById(R.id.item_calendar_checked)).isChecked());
		assertEquals("ada@gmail.com", ((TextView) list.getChildAt(1).findViewById(R.id.item_calendar_display_name)).getText().toString());
		shadowOf(list).performItemClick(1);
		assertEquals("ada@gmail.com(com.google)", accountText.getText().toString());

		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the screen takes one tap a second
		step2.findViewById(R.id.common_title_right_txt).performClick();
		EdoTestHelper.waitFor("the merge", step2::isFinishing);
		Cursor c = EdoTestHelper.app().getContentResolver().query(RawContacts.CONTENT_URI,
				new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE }, RawContacts.DELETED + "=0", null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("ada@gmail.com com.google", c.getString(0) + " " + c.getString(1));
		c.close();
	}
}
