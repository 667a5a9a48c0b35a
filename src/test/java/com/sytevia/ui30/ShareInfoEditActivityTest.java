package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sytevia.account.FbAuthActivity;
import com.sytevia.account.UserManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Posting from the share screen: the text goes to the network; a refused token asks for the permission or sign-in again. */
@RunWith(RobolectricTestRunner.class)
public class ShareInfoEditActivityTest {

	private static ShareInfoEditActivity postOnFacebook(String email, String token, String text) {
		return postOnFacebook(email, token, text, null);
	}

	private static ShareInfoEditActivity postOnFacebook(String email, String token, String text, String objectId) {
		IEdoDataService service = RecipesTestSupport.loginNewUser(email, "Secret123");
		EdoTestHelper.load();
		HashMap<String, Object> facebook = new HashMap<>();
		facebook.put("fbAccessToken", token);
		facebook.put("fbId", "fb-" + token);
		facebook.put("permissions", "email,publish_actions");
		LinkedAccountsTestSupport.saveAccount(service, 2, facebook, "facebookAccount", null);
		Intent intent = new Intent(EdoTestHelper.app(), ShareInfoEditActivity.class)
				.putExtra(ShareInfoEditActivity.SHARE_ACCOUNT_TYPE, 2).putExtra(ShareInfoEditActivity.SHARE_TEXT, text)
				.putExtra(ShareInfoEditActivity.COMMENT_OBJECT_ID, objectId);
		ShareInfoEditActivity activity = Robolectric.buildActivity(ShareInfoEditActivity.class, intent).setup().get();
		activity.findViewById(R.id.common_title_right_txt).performClick();
		return activity;
	}

	/** What the networks received with this token (the stand-ins live for the whole class). */
	private static List<Map<String, String>> posts(String token) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> p : SocialTestSupport.hosts().getPosts()) {
			if (token.equals(p.get("token"))) {
				l.add(p);
			}
		}
		return l;
	}

	@Test
	public void theTextIsPostedOnFacebook() {
		ShareInfoEditActivity activity = postOnFacebook("post@example.com", "fb-token", "Saved an hour today");
		EdoTestHelper.waitFor("the post", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Map<String, String> post = posts("fb-token").get(0);
		assertEquals("me", post.get("target"));
		assertEquals("fb-token", post.get("token"));
		assertEquals("Saved an hour today", post.get("text"));
	}

	@Test
	public void aRefusedTokenAsksForThePermissionAgain() {
		SocialTestSupport.hosts().refuseToken("fb-old");
		ShareInfoEditActivity activity = postOnFacebook("refused@example.com", "fb-old", "Hello");
		assertEquals(FbAuthActivity.class.getName(), StartTestSupport.nextScreen(activity).getComponent().getClassName());
		assertTrue(posts("fb-old").isEmpty());
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void commentsGoToTheFacebookAndInstagramPhotos() throws Exception {
		ShareInfoEditActivity facebook = postOnFacebook("comment@example.com", "fb-c", "Ines & Jo", "fb-photo-1");
		EdoTestHelper.waitFor("the Facebook comment", facebook::isFinishing);
		// No Instagram account yet: the comment signs in first.
		ShareInfoEditActivity activity = Robolectric.buildActivity(ShareInfoEditActivity.class, new Intent(EdoTestHelper.app(),
				ShareInfoEditActivity.class).putExtra(ShareInfoEditActivity.SHARE_ACCOUNT_TYPE, 36)
				.putExtra(ShareInfoEditActivity.COMMENT_OBJECT_ID, "ig-7").putExtra(ShareInfoEditActivity.SHARE_TEXT, "Wow")).setup().get();
		activity.findViewById(R.id.common_title_right_txt).performClick();
		SocialTestSupport.signInOnPage();
		EdoTestHelper.waitFor("the Instagram comment", activity::isFinishing);

		Map<String, String> first = posts("fb-c").get(0);
		Map<String, String> second = posts(UserManager.getInstance().getAccessToken(36, null)).get(0);
		assertEquals("facebook fb-photo-1 fb-c Ines & Jo", first.get("network") + " " + first.get("target") + " " + first.get("token") + " " + first.get("text"));
		assertEquals("instagram ig-7 Wow", second.get("network") + " " + second.get("target") + " " + second.get("text"));
	}

	@Test
	public void aTokenTwitterOrLinkedInRefusesSignsInAgainAndPosts() throws Exception {
		IEdoDataService service = RecipesTestSupport.loginNewUser("status@example.com", "Secret123");
		EdoTestHelper.load();
		int[] types = {5, 14};
		for (int type : types) {
			HashMap<String, Object> account = new HashMap<>();
			account.put("accessToken", "tok-" + type);
			account.put("secretToken", "sec-" + type);
			account.put("account", "me-" + type);
			LinkedAccountsTestSupport.saveAccount(service, type, account, type == 5 ? "twitterAccount" : "linkedInAccount", null);
			ShareInfoEditActivity activity = Robolectric.buildActivity(ShareInfoEditActivity.class, new Intent(EdoTestHelper.app(),
					ShareInfoEditActivity.class).putExtra(ShareInfoEditActivity.SHARE_ACCOUNT_TYPE, type)
					.putExtra(ShareInfoEditActivity.SHARE_TEXT, "Saved 5 minutes")).setup().get();
			activity.findViewById(R.id.common_title_right_txt).performClick();
			SocialTestSupport.signInOnPage();
			EdoTestHelper.waitFor("the status post", activity::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			assertTrue(posts("tok-" + type).isEmpty());
			Map<String, String> post = posts(UserManager.getInstance().getAccessToken(type, null)).get(0);
			assertEquals((type == 5 ? "twitter" : "linkedin") + " Saved 5 minutes", post.get("network") + " " + post.get("text"));
		}
	}
}
