package com.sytevia.ui30;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "Hate it" feedback: the user writes and sends, and the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	@Test
	public void sendingFeedbackClosesTheScreen() {
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class,
				new Intent(EdoTestHelper.app(), FeedbackActivity.class)).setup().get();
		((EditText) activity.findViewById(R.id.activity_feedback_edit)).setText("Too many cards");
		activity.findViewById(R.id.common_title_right_txt).performClick();
		assertTrue(activity.isFinishing());
	}
}
