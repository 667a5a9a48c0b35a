package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sytevia.account.FbAuthActivity;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Posting from the share screen: the text goes to Facebook; a refused token asks for the permission again. */
@RunWith(RobolectricTestRunner.class)
public class ShareInfoEditActivityTest {

	private static ShareInfoEditActivity postOnFacebook(String email, String token, String text) {
		IEdoDataService service = RecipesTestSupport.loginNewUser(email, "Secret123");
		SocialTestSupport.awaitLoad();
		HashMap<String, Object> facebook = new HashMap<>();
		facebook.put("fbAccessToken", token);
		facebook.put("fbId", "fb-" + token);
		facebook.put("permissions", "email,publish_actions");
		service.addAccount(2, facebook);
		Intent intent = new Intent(EdoTestHelper.app(), ShareInfoEditActivity.class)
				.putExtra(ShareInfoEditActivity.SHARE_ACCOUNT_TYPE, 2).putExtra(ShareInfoEditActivity.SHARE_TEXT, text);
		ShareInfoEditActivity activity = Robolectric.buildActivity(ShareInfoEditActivity.class, intent).setup().get();
		activity.findViewById(R.id.common_title_right_txt).performClick();
		return activity;
	}

	@Test
	public void theTextIsPostedOnFacebook() {
		ShareInfoEditActivity activity = postOnFacebook("post@example.com", "fb-token", "Saved an hour today");
		EdoTestHelper.waitFor("the post", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Map<String, String> post = SocialTestSupport.hosts().getPosts().get(0);
		assertEquals("me", post.get("target"));
		assertEquals("fb-token", post.get("token"));
		assertEquals("Saved an hour today", post.get("text"));
	}

	@Test
	public void aRefusedTokenAsksForThePermissionAgain() {
		SocialTestSupport.hosts().refuseToken("fb-old");
		ShareInfoEditActivity activity = postOnFacebook("refused@example.com", "fb-old", "Hello");
		EdoTestHelper.waitFor("the Facebook sign-in", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(FbAuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(SocialTestSupport.hosts().getPosts().isEmpty());
		assertTrue(!activity.isFinishing());
	}
}
