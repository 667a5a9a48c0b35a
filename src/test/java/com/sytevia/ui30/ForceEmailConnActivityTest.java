package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** After an e-mail sign-up: connect a mail account (here IMAP) or leave it for later. */
@RunWith(RobolectricTestRunner.class)
public class ForceEmailConnActivityTest {

	@Test
	public void connectingAnImapAccountOpensTheSmartListAndLaterLeaves() {
		AccountTestSupport.logInNewUser("gina@example.com", "Secret123", "Gina");
		EdoTestHelper.load();
		EdoUtilities.setPrefInt("showForceEmailConn", 1);
		EdoTestHelper.server().addMailAccount("imap.example.com", "gina@example.com", "MailPass1");

		ForceEmailConnActivity a = Robolectric.buildActivity(ForceEmailConnActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.activity_force_email_list);
		assertEquals(5, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(4, null, list), 4, 0);

		Dialog auth = ShadowDialog.getLatestDialog();
		((EditText) auth.findViewById(R.id.edit_email)).setText("gina@example.com");
		((EditText) auth.findViewById(R.id.edit_password)).setText("MailPass1");
		((EditText) auth.findViewById(R.id.edit_server)).setText("imap.example.com");
		auth.findViewById(R.id.add_account).performClick();
		EdoTestHelper.waitFor("the connection", () -> EdoUtilities.getPrefInt("showForceEmailConn") == 0);

		assertEquals("You have connected an IMAP email.", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SmartTaskActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("fromForceEmailConn", false));

		a.findViewById(R.id.activity_force_email_do_it_later_btn).performClick();
		assertTrue(a.isFinishing());
	}
}
