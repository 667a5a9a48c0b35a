package com.sytevia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.RecipesTestSupport;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.ui30.SocialTestSupport;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.net.Uri;

import java.util.HashMap;

/** Accounts a card asks for (JSRequestPermissions), connected through PermissionManager per provider. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

	private static SmartTaskActivity cardScreen() {
		return Robolectric.buildActivity(SmartTaskActivity.class,
				new Intent(EdoTestHelper.app(), SmartTaskActivity.class)).setup().get();
	}

	@Test
	public void savesAValidatedPopAccountLikeTheOtherMailAccounts() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("pop@example.com", "Secret123");
		EdoTestHelper.server().addMailAccount("pop.example.com", "ada@example.com", "mailpass");
		cardScreen().JSRequestPermissions("POP", "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edit_email)).setText("ada@example.com");
		((TextView) dialog.findViewById(R.id.edit_password)).setText("mailpass");
		((TextView) dialog.findViewById(R.id.edit_server)).setText("pop.example.com");
		((TextView) dialog.findViewById(R.id.edit_port)).setText("995");
		dialog.findViewById(R.id.add_account).performClick();
		EdoTestHelper.waitFor("the saved POP account", () -> service.getConnection(26) != null
				&& service.getConnection(26).containsKey("ada@example.com"));
		@SuppressWarnings("unchecked")
		HashMap<String, Object> saved = (HashMap<String, Object>) service.getConnection(26).get("ada@example.com");
		assertEquals("pop.example.com", saved.get("host"));
		assertEquals("995", saved.get("port"));
		assertEquals(1, service.getConnectionState(26));
	}

	@Test
	public void savesAnExchangeAccountCheckedByTheServer() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("exchange@example.com", "Secret123");
		EdoTestHelper.server().addMailAccount("mail.corp.example.com", "ada", "mailpass");
		cardScreen().JSRequestPermissions("Exchange", "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edit_email)).setText("ada@corp.example.com");
		((TextView) dialog.findViewById(R.id.edit_username)).setText("ada");
		((TextView) dialog.findViewById(R.id.edit_password)).setText("mailpass");
		((TextView) dialog.findViewById(R.id.edit_server)).setText("mail.corp.example.com");
		((TextView) dialog.findViewById(R.id.edit_domain)).setText("CORP");
		dialog.findViewById(R.id.add_account).performClick();
		EdoTestHelper.waitFor("the saved Exchange account", () -> service.getConnectionState(24) == 1);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> saved = (HashMap<String, Object>) service.getConnection(24).values().iterator().next();
		assertEquals("mail.corp.example.com", saved.get("host"));
		assertEquals("CORP", saved.get("domain"));
	}

	@Test
	public void savesTheUsersOwnNameAndEmail() {
		RecipesTestSupport.loginNewUser("own@example.com", "Secret123");
		cardScreen().JSRequestPermissions("EdoUser|email,name", "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof EdoUserObjAuthDlg);
		// Filled in with what the app holds.
		assertEquals(UserManager.getInstance().getUserInfo(1), ((TextView) dialog.findViewById(R.id.edit_firstname)).getText().toString());
		assertEquals(UserManager.getInstance().getUserInfo(4), ((TextView) dialog.findViewById(R.id.edit_email)).getText().toString());
		((TextView) dialog.findViewById(R.id.edit_firstname)).setText("Grace");
		((TextView) dialog.findViewById(R.id.edit_lastname)).setText("Hopper");
		((TextView) dialog.findViewById(R.id.edit_email)).setText("grace@example.com");
		dialog.findViewById(R.id.user_info_ok).performClick();
		EdoTestHelper.waitFor("the saved name", () -> "Grace".equals(UserManager.getInstance().getUserInfo(1)));
		assertEquals("Hopper", UserManager.getInstance().getUserInfo(2));
		assertEquals("grace@example.com", UserManager.getInstance().getUserInfo(4));
		assertTrue(PermissionManager.getInstance().isConnected("EdoUser|email,name"));
	}

	@Test
	public void googleSignInOpensTheProviderPageAndSavesTheGrantedAccount() throws Exception {
		IEdoDataService service = RecipesTestSupport.loginNewUser("gmail@example.com", "Secret123");
		SocialTestSupport.hosts().signInAs("google", "gail@example.com", "Gail", "Green");
		shadowOf(Looper.getMainLooper()).idle();
		cardScreen().JSRequestPermissions("Google", "");
		EdoTestHelper.waitFor("the sign-in page", () -> ShadowDialog.getLatestDialog() instanceof SocialAuthDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = (WebView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
		assertEquals("accounts.google.com", url.getHost());
		assertEquals(SocialAuthAdapter.Provider.GOOGLE.getCallBackUri(), url.getQueryParameter("redirect_uri"));
		assertTrue(url.getQueryParameter("scope").contains("https://mail.google.com/"));

		SocialTestSupport.signInOnPage();
		EdoTestHelper.waitFor("the saved Google account", () -> service.getConnectionState(21) == 1);
		assertTrue(service.getConnection(21).containsKey("gail@example.com"));
		assertTrue(PermissionManager.getInstance().isConnected("Google"));
	}

	@Test
	public void facebookSignInSavesTheGrantedAccount() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("fb@example.com", "Secret123");
		SocialTestSupport.hosts().signInAs("facebook", "fern@example.com", "Fern", "Ford");
		SmartTaskActivity screen = cardScreen();
		screen.JSRequestPermissions("Facebook|email", "");
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(FbAuthActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("email", intent.getStringExtra("permissions"));
		Robolectric.buildActivity(FbAuthActivity.class, intent).setup();
		EdoTestHelper.waitFor("the saved Facebook account", () -> service.getConnectionState(2) == 1);
		assertTrue(PermissionManager.getInstance().isConnected("Facebook|email"));
	}
}
