package com.sytevia.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.sytevia.account.FbAuthActivity;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.RecipesTestSupport;
import com.sytevia.ui30.SocialTestSupport;
import com.sytevia.utils.QuickActionsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Liking a Facebook photo card from its quick action; without the publish permission the app asks for it first. */
@RunWith(RobolectricTestRunner.class)
public class EdoFacebookLikeTest {

	private static FragmentActivity likeCard(String email, String token, String permissions, String objectId) {
		IEdoDataService service = RecipesTestSupport.loginNewUser(email, "Secret123");
		EdoTestHelper.load();
		HashMap<String, Object> facebook = new HashMap<>();
		facebook.put("fbAccessToken", token);
		facebook.put("fbId", "id-" + token);
		facebook.put("permissions", permissions);
		service.addAccount(2, facebook);
		Task card = new Task("fb-card-" + token);
		card.discover(2071);
		card.payload.put("FBObjId", objectId);
		FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		QuickActionsHelper.like(screen, card, new HashMap<String, Object>());
		return screen;
	}

	@Test
	public void thePhotoIsLikedOnFacebook() {
		likeCard("like@example.com", "fb-l", "email,publish_actions", "fb-9");
		EdoTestHelper.waitFor("the like", () -> SocialTestSupport.hosts().getLikes("facebook", "fb-9").contains("fb-l"));
	}

	@Test
	public void withoutThePublishPermissionTheLikeAsksForIt() {
		FragmentActivity screen = likeCard("nolike@example.com", "fb-n", "email", "fb-10");
		assertEquals(FbAuthActivity.class.getName(), StartTestSupport.nextScreen(screen).getComponent().getClassName());
		assertTrue(SocialTestSupport.hosts().getLikes("facebook", "fb-10").isEmpty());
	}
}
