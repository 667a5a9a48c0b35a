package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.sytevia.account.UserRewards;
import com.sytevia.billing.util.BillingTestSupport;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.gear.StartTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rewards: the friends the user invited and who accepted, and redeeming the free month they earned. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsWebActivityTest {

	private static final String USER = "inviter@example.com";

	@Test
	public void earnedFreeMonthIsRedeemedWithThePremiumTrial() throws Exception {
		StartTestSupport.createAccount(USER, "Secret123", "Ada");
		EdoTestHelper.server().addReward(USER, "INVITE_FRIEND", Map.of("friend", "bob@example.com"));
		EdoTestHelper.server().addReward(USER, "ACCEPT_FRIEND", Map.of("friend", "bob@example.com"));
		EdoTestHelper.server().addReward(USER, "ONE_MONTH_PREMIUM_FREE", null);
		StartTestSupport.logIn(USER, "Secret123");
		EdoTestHelper.waitFor("the rewards", () -> UserRewards.getInstance().getOneMonthPremium() == 1
				&& UserRewards.getInstance().getAcceptedFriends().size() == 1);
		assertEquals("bob@example.com", UserRewards.getInstance().getInvitedFriends().get(0).get("friend"));

		final InviteFriendsWebActivity activity = Robolectric.buildActivity(InviteFriendsWebActivity.class,
				new Intent(EdoTestHelper.app(), InviteFriendsWebActivity.class)).setup().get();
		EdoTestHelper.waitFor("the invite page", () -> activity.inviteUrl != null);
		assertTrue(activity.inviteUrl, activity.inviteUrl.startsWith("file:///android_asset/edong/html/invite.html?osType=android"));

		BillingTestSupport.paidOnPlay("edo_premium_monthly_ft30", "play-trial-1", USER);
		activity.JSRedeemMonthly();
		BillingTestSupport.clickInDialog(activity, "confirm", R.id.dialog_layout_alert_button1);
		BillingTestSupport.pickOption(activity, 1);
		EdoTestHelper.waitFor("the congratulations",
				() -> activity.getSupportFragmentManager().findFragmentByTag("congratulations") != null);
		assertEquals(1, ((Number) EdoTestHelper.server().getUser(USER).get("accessType")).intValue());
		assertEquals(0, UserRewards.getInstance().getOneMonthPremium());
		assertEquals(-1, ((Number) EdoTestHelper.server().getRewards(USER).get(3).get("amount")).intValue());

		DialogFragment congrats = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("congratulations");
		congrats.getDialog().findViewById(R.id.fragment_premium_congratulations_btn).performClick();
		Intent next = StartTestSupport.nextScreen(activity);
		assertEquals(SmartTaskActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("from_premium", false));
	}

	@Test
	public void invitesByEmailAndTextCarryAShortLinkToTheInvitePage() throws Exception {
		StartTestSupport.createAccount("sharer@example.com", "Secret123", "Ada");
		StartTestSupport.logIn("sharer@example.com", "Secret123");
		final InviteFriendsWebActivity activity = Robolectric.buildActivity(InviteFriendsWebActivity.class,
				new Intent(EdoTestHelper.app(), InviteFriendsWebActivity.class)).setup().get();
		EdoTestHelper.waitFor("the invite page", () -> activity.inviteUrl != null);

		activity.webView.performSelector("doInviteFriendsViaEmail");
		Intent email = StartTestSupport.nextScreen(activity);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		Matcher link = Pattern.compile("https://goo\\.gl/\\w+").matcher(email.getCharSequenceExtra(Intent.EXTRA_TEXT));
		assertTrue(link.find());
		activity.webView.performSelector("doInviteFriendsViaText");
		Intent text = StartTestSupport.nextScreen(activity);
		assertEquals("smsto:", text.getDataString());
		assertTrue(text.getStringExtra("sms_body").endsWith(" " + link.group()));

		// The short link leads to the user's invite page.
		HttpURLConnection open = (HttpURLConnection) new URL(link.group()).openConnection();
		open.setInstanceFollowRedirects(false);
		assertEquals(301, open.getResponseCode());
		assertEquals(EdoEnvironment.getWebAppUrl() + "/invite?referrer=sharer%40example.com", open.getHeaderField("Location"));
	}
}
