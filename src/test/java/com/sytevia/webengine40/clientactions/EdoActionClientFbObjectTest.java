package com.sytevia.webengine40.clientactions;

import static org.junit.Assert.assertEquals;

import com.sytevia.gear.DoitTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.services.DataServiceTestSupport;
import com.sytevia.task.Task;
import com.sytevia.ui30.SocialTestSupport;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A Facebook post's card page likes the post, and its do-it comments on it, with the user's Facebook token. */
@RunWith(RobolectricTestRunner.class)
public class EdoActionClientFbObjectTest {

	@Test
	public void postCardLikesAndItsDoItCommentsOnFacebook() {
		// An important post's card (2052), the post's id in its payload.
		DoitTestSupport.login("kim@example.com", "secret9", List.of(DoitTestSupport.task("f1", 2052, "Ann got engaged",
				new HashMap<>(Map.of("fbObjectId", "fb-21")))));
		HashMap<String, Object> facebook = new HashMap<>();
		facebook.put("fbAccessToken", "fb-k");
		facebook.put("fbId", "id-k");
		facebook.put("permissions", "email,publish_actions");
		EdoTestHelper.dataService().addAccount(2, facebook);
		DoitTestSupport.openTask("f1");
		DataServiceTestSupport.awaitSmartListIdle(EdoTestHelper.dataService());

		// The page's Like button.
		DoitTestSupport.page("JSInscreenDo", "like", "{\"actionId\":\"5714\",\"fbObjectId\":\"fb-21\"}");
		EdoTestHelper.waitFor("the like", () -> SocialTestSupport.hosts().getLikes("facebook", "fb-21").contains("fb-k"));
		// The page's Do it hands the card with the comment typed on it.
		Task card = DoitTestSupport.stored("f1");
		card.payload.put("fbCommentMessage", "Ines & Jo");
		DoitTestSupport.page("JSExecuteTask", EdoUtilities.objToJsonString(card), "{\"taskId\":\"f1\",\"taskType\":2052}");
		EdoTestHelper.waitFor("the comment", () -> !SocialTestSupport.hosts().getPosts().isEmpty());
		assertEquals(Map.of("network", "facebook", "target", "fb-21", "token", "fb-k", "text", "Ines & Jo"),
				SocialTestSupport.hosts().getPosts().get(0));
	}
}
