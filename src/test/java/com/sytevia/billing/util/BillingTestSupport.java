package com.sytevia.billing.util;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * A test's own billing: its own RSA key pair (the public half set as edo.key.billingPubKey, so
 * Security.getPubKey gives it), purchases it signs and hands to the Play stand-in, and the store
 * choice sheet the purchase screens show.
 */
public final class BillingTestSupport {

	private static KeyPair keys;

	private BillingTestSupport() {
	}

	/** Makes the app trust this test's key pair. */
	public static void useTestKey() throws Exception {
		if (keys == null) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			keys = g.generateKeyPair();
		}
		System.setProperty("edo.key.billingPubKey", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
	}

	/** The store's purchase JSON for productId, bought with developer payload, holding token. */
	public static String purchaseJson(String productId, String token, String payload) throws Exception {
		return new JSONObject().put("orderId", "GPA.1-" + token).put("packageName", "com.sytevia.gear")
				.put("productId", productId).put("purchaseTime", 1700000000000L).put("purchaseState", 0)
				.put("developerPayload", payload).put("purchaseToken", token).toString();
	}

	public static String sign(String json) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(json.getBytes("UTF-8"));
		return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
	}

	/** The Play store now holds this purchase, signed with the test's key. */
	public static void onPlay(String productId, String token, String payload) throws Exception {
		useTestKey();
		String json = purchaseJson(productId, token, payload);
		IabHelper.setTestPurchase(json, sign(json));
	}

	/** The same, and the server knows its receipt. */
	public static void paidOnPlay(String productId, String token, String payload) throws Exception {
		onPlay(productId, token, payload);
		EdoTestHelper.server().acceptReceipt(token);
	}

	/** Picks option index on the "actionSheet" the activity shows (e.g. 0 Samsung, 1 Google Play). */
	public static void pickOption(final FragmentActivity activity, int index) {
		EdoTestHelper.waitFor("the store choice", () -> activity.getSupportFragmentManager().findFragmentByTag("actionSheet") != null);
		DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("actionSheet");
		ListView list = sheet.getDialog().findViewById(R.id.dialog_layout_action_sheet_list);
		list.performItemClick(null, index, index);
	}

	/** Clicks the view id of the dialog fragment shown under tag, once it shows. */
	public static void clickInDialog(final FragmentActivity activity, final String tag, int id) {
		EdoTestHelper.waitFor("the dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		View view = dialog.getView() != null ? dialog.getView().findViewById(id) : null;
		if (view == null) {
			view = dialog.getDialog().findViewById(id);
		}
		view.performClick();
	}

	/** A new logged-in user (first name Ada) with the Gmail account ada@gmail.com connected. */
	public static IEdoDataService loginWithGmail(String userName) throws Exception {
		final IEdoDataService service = com.sytevia.ui30.RecipesTestSupport.loginNewUser(userName, "Secret123");
		EdoTestHelper.waitFor("the user's data", () -> "Ada".equals(service.getUserInfo(1)));
		java.util.HashMap<String, Object> gmail = new java.util.HashMap<>();
		gmail.put("account", "ada@gmail.com");
		gmail.put("type", "21");
		gmail.put("state", "1");
		service.addAccount(21, gmail);
		return service;
	}
}
