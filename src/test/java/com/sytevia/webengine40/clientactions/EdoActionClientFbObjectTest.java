package com.sytevia.webengine40.clientactions;

import static org.junit.Assert.assertEquals;

import com.sytevia.gear.DoitTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.ui30.SocialTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A card's page likes and comments on a Facebook object with the user's Facebook token. */
@RunWith(RobolectricTestRunner.class)
public class EdoActionClientFbObjectTest {

	@Test
	public void objectIsLikedAndCommentedOnFacebook() {
		DoitTestSupport.login("kim@example.com", "secret9", List.of(DoitTestSupport.task("f1", 2083, "Photo of Ann", null)));
		HashMap<String, Object> facebook = new HashMap<>();
		facebook.put("fbAccessToken", "fb-k");
		facebook.put("fbId", "id-k");
		facebook.put("permissions", "email,publish_actions");
		EdoTestHelper.dataService().addAccount(2, facebook);
		DoitTestSupport.openTask("f1");

		DoitTestSupport.page("JSInscreenDo", "cb1", "{\"actionId\":\"5714\",\"fbObjectId\":\"fb-21\"}");
		EdoTestHelper.waitFor("the like", () -> SocialTestSupport.hosts().getLikes("facebook", "fb-21").contains("fb-k"));
		DoitTestSupport.page("JSInscreenDo", "cb2", "{\"actionId\":\"5715\",\"fbObjectId\":\"fb-21\",\"fbCommentMessage\":\"Ines & Jo\"}");
		EdoTestHelper.waitFor("the comment", () -> !SocialTestSupport.hosts().getPosts().isEmpty());
		assertEquals(Map.of("network", "facebook", "target", "fb-21", "token", "fb-k", "text", "Ines & Jo"),
				SocialTestSupport.hosts().getPosts().get(0));
	}
}
