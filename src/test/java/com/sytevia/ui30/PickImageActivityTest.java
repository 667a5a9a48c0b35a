package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.calendar.CalendarTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** The birthday card's upload tile picks a picture from the gallery, cropped square. */
@RunWith(RobolectricTestRunner.class)
public class PickImageActivityTest {

	@Test
	public void uploadTilePicksAGalleryPictureCroppedSquare() throws Exception {
		CalendarTestSupport.login();
		long birthday = CalendarTestSupport.minutesFromNow(3 * 24 * 60) / 1000;
		TaskManager.getInstance().storeTasks(EdoUtilities.jsonMapper().readTree("[{\"taskId\":\"b1\",\"taskType\":100,"
				+ "\"group\":2,\"state\":4,\"title\":\"Ann Lee's birthday\",\"payload\":{\"receiverId\":\"4242\","
				+ "\"receiverName\":\"Ann Lee\",\"isFacebook\":true,\"birthday\":" + birthday + "}}]"));
		FacebookBirthdayActivity card = Robolectric.buildActivity(FacebookBirthdayActivity.class,
				new Intent().putExtra("TASK_ID", "b1").putExtra("TASK_TYPE", 100)).setup().get();
		TextView to = card.findViewById(R.id.activity_facebook_birthday_to_name_txt);
		EdoTestHelper.waitFor("the card on screen", () -> to.getText().toString().startsWith("To Ann Lee:"));

		// The first gift tile is the upload tile.
		ViewGroup gifts = card.findViewById(R.id.activity_facebook_birthday_gift_images_container);
		View upload = gifts.getChildAt(0);
		assertEquals(-1, upload.getTag());
		upload.performClick();
		ShadowActivity.IntentForResult toPicker = shadowOf(card).getNextStartedActivityForResult();
		assertEquals(PickImageActivity.class.getName(), toPicker.intent.getComponent().getClassName());
		assertEquals(108, toPicker.requestCode);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PickImageActivity picker = Robolectric.buildActivity(PickImageActivity.class, toPicker.intent).setup().get();
		EdoTestHelper.waitFor("the source sheet", () -> picker.getSupportFragmentManager().findFragmentByTag("actionSheet") != null);
		ListView sources = picker.getSupportFragmentManager().findFragmentByTag("actionSheet").getView()
				.findViewById(R.id.dialog_layout_action_sheet_list);
		assertEquals("From Gallery", sources.getAdapter().getItem(0).toString());
		sources.performItemClick(null, 0, 0);

		ShadowActivity.IntentForResult gallery = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photo));

		ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(photo, crop.intent.getData());
		assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
		assertEquals(1, crop.intent.getIntExtra("aspectY", 0));
		Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_OK, null);

		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(cropped, shadowOf(picker).getResultIntent().getParcelableExtra(PickImageActivity.IMAGE_PATH));
		assertTrue(cropped.getPath().endsWith(".jpg"));
	}
}
