package com.sytevia.ui30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.sytevia.account.UserManager;
import com.sytevia.calendar.CalendarTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * A photo picked for the birthday card is uploaded to S3 (its stand-in). Its own class: a second sign-up in the
 * same test JVM meets the app's static state from the first.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookBirthdayActivityUploadTest {

	@Before
	public void setUp() {
		CalendarTestSupport.registerProvider();
	}

	@Test
	public void aPickedPhotoIsUploadedToS3AndOfferedAsTheGiftImage() throws Exception {
		FacebookBirthdayActivity screen = FacebookBirthdayActivityTest.openBirthdayCard();
		File photo = new File(EdoTestHelper.app().getCacheDir(), "picked.png");
		Files.write(photo.toPath(), SocialTestSupport.png());
		ViewGroup gifts = screen.findViewById(R.id.activity_facebook_birthday_gift_images_container);
		gifts.findViewWithTag(-1).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(PickImageActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("image_path", Uri.fromFile(photo)));

		EdoTestHelper.waitFor("the uploaded photo", () -> screen.savedCustomImage != null && !screen.savedCustomImage.isEmpty());
		String key = UserManager.getInstance().getUserName() + "/images/";
		String url = screen.savedCustomImage;
		assertTrue(url, url.startsWith("https://s3.amazonaws.com/local-userDataBudget/" + key) && url.endsWith("-" + screen.task.taskId + ".jpg"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()),
				SocialTestSupport.hosts().getObject("local-userDataBudget", key + url.substring(url.lastIndexOf('/') + 1)));
		// The upload takes the first place after the upload slot, before the built-in images.
		assertEquals(screen.savedCustomImage, screen.giftImages.get(1));
		assertEquals(EdoConfig.GIFT_IMAGES_REMOTE[0], screen.giftImages.get(2));
		assertEquals(1, screen.selectedImageIndex);
	}
}
