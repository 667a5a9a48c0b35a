package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.sytevia.account.UserManager;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;
import com.sytevia.stubserver.EdoStubHosts;
import com.sytevia.task.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Trending photos: the card from S3's trending list, the photo list, a photo opened and liked on Instagram (signing in first). */
@RunWith(RobolectricTestRunner.class)
public class PhotoListActivityTest {

	static final String BUCKET = "https://s3.amazonaws.com/sytevia-user-images/";

	@Test
	public void theTrendingCardOpensThePhotosAndAPhotoIsLiked() throws Exception {
		IEdoDataService service = RecipesTestSupport.loginNewUser("photos@example.com", "Secret123");
		EdoTestHelper.load();
		EdoStubHosts s3 = SocialTestSupport.hosts();
		StringBuilder photos = new StringBuilder();
		for (int i = 1; i <= 5; i++) {
			s3.putObject("sytevia-user-images", "p" + i + ".png", "image/png", SocialTestSupport.png());
			photos.append(i > 1 ? "," : "").append("{\"src\":\"" + BUCKET + "p" + i + ".png\",\"title\":\"Photo " + i
					+ "\",\"InstagramObjId\":\"ig" + i + "\"}");
		}
		s3.putObject("sytevia-user-images", "trending.json", "application/json", ("{\"taskIconURL\":\"" + BUCKET
				+ "p1.png\",\"photoIds\":[" + photos + "]}").getBytes(StandardCharsets.UTF_8));

		service.saveUserSettings(5454, true, null);
		EdoTestHelper.waitFor("the photo card", () -> !EdoSmartTaskDAL.getInstance().getTasksByType(5454).isEmpty());
		Task card = EdoSmartTaskDAL.getInstance().getTasksByType(5454).get(0);
		assertEquals(5, ((List<?>) card.payload.get("photoIds")).size());

		// The card opens the photo list.
		Intent open = ActivityUtils.getIntent(EdoTestHelper.app(), card).putExtra("TASK_ID", card.taskId);
		PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class, open).setup().get();
		ListView rows = list.findViewById(R.id.activity_top_photo_list);
		EdoTestHelper.waitFor("the photo rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		shadowOf(rows).populateItems();
		rows.getChildAt(rows.getHeaderViewsCount()).findViewById(R.id.item_top_photo_pic2).performClick();
		Intent viewer = shadowOf(list).getNextStartedActivity();
		assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(1, viewer.getIntExtra("index", -1));

		// The viewer loads the photo from S3; like, with no Instagram account yet, asks for the Instagram sign-in, then
		// sends the like as the signed-in account and keeps the state on the card.
		PhotoViewerActivity activity = Robolectric.buildActivity(PhotoViewerActivity.class, viewer).setup().get();
		PhotoViewerActivity.TopPhotoFragment page = SocialTestSupport.currentPage(activity);
		EdoTestHelper.waitFor("the photo", () -> page.imageLoaded);
		page.getView().findViewById(R.id.item_image_view_like_btn).performClick();
		SocialTestSupport.signInOnPage();
		EdoTestHelper.waitFor("the like", () -> service.getConnectionState(36) == 1
				&& s3.getLikes("instagram", "ig2").contains(UserManager.getInstance().getAccessToken(36, null)));
		EdoTestHelper.waitFor("the liked photo on the card", () -> Boolean.TRUE.equals(((Map<?, ?>) ((List<?>)
				EdoSmartTaskDAL.getInstance().getTaskById(card.taskId).payload.get("photoIds")).get(1)).get("liked")));
		assertTrue(s3.getLikes("instagram", "ig1").isEmpty());
	}
}
