package com.sytevia.ui30;

import static org.junit.Assert.assertNotNull;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.services.IEdoDataService;

import java.util.HashMap;

/** Shared steps of the account screens' tests: the dialogs the screens show, and a user made through the app. */
final class AccountTestSupport {

	private AccountTestSupport() {
	}

	/** The shown dialog fragment under tag ("alert", "confirm"), once the screen has shown it. */
	static DialogFragment dialog(final FragmentActivity activity, final String tag) {
		EdoTestHelper.waitFor("the " + tag + " dialog", () -> {
			DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
			return d != null && d.getView() != null;
		});
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The message line the dialog shows. */
	static String dialogText(FragmentActivity activity, String tag) {
		return ((TextView) dialog(activity, tag).getView().findViewById(R.id.dialog_layout_alert_message_txt)).getText().toString();
	}

	/** Taps a dialog button (R.id.dialog_layout_alert_button1 is the positive one). */
	static void tapDialogButton(FragmentActivity activity, String tag, int buttonId) {
		View button = dialog(activity, tag).getView().findViewById(buttonId);
		button.performClick();
		EdoTestHelper.waitFor("the dialog to close", () -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null
				|| !activity.getSupportFragmentManager().findFragmentByTag(tag).isAdded());
	}

	/** Creates an e-mail account on the server as the sign-up form does; returns its access token. */
	static String createEmailAccount(String email, String password, String firstName) {
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("firstName", firstName);
		info.put("lastName", "Tester");
		info.put("email", email);
		String token = (String) EdoTestHelper.answer("the new account",
				c -> EdoUserAuthHelper.create(email, password, info, c, EdoUserAuthHelper.ACCT_TYPE_EMAIL))[1];
		assertNotNull(EdoTestHelper.server().getUserNameForToken(token));
		return token;
	}

	/** A logged-in e-mail user, handed to the data service as the log-in screens do. */
	static IEdoDataService logInNewUser(String email, String password, String firstName) {
		String token = createEmailAccount(email, password, firstName);
		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("loginType", "17");
		extras.put("stage", "login");
		IEdoDataService service = EdoTestHelper.dataService();
		service.newUserLogedin(email, token, true, extras);
		return service;
	}
}
