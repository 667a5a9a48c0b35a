package com.sytevia.customcontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.ui30.RecipesTestSupport;
import com.sytevia.ui30.ReminderAddActivity;
import com.sytevia.ui30.RemindersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The reminders screen's title bar: its title shows, the right image reaches the screen's onClick, the left image goes back. */
@RunWith(RobolectricTestRunner.class)
public class CommonTitleTest {

	@Test
	public void titleShowsAndPassesEachSideToTheScreen() {
		RecipesTestSupport.loginNewUser("ada@example.com", "secret1");
		RemindersActivity screen = Robolectric.buildActivity(RemindersActivity.class).setup().get();

		TextView title = screen.findViewById(R.id.common_title_title_txt);
		assertEquals("Reminders", title.getText().toString());
		assertEquals(View.VISIBLE, title.getVisibility());

		View add = screen.findViewById(R.id.common_title_right_img);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ReminderAddActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(screen.isFinishing());

		screen.findViewById(R.id.common_title_left_img).performClick();
		assertTrue(screen.isFinishing());
	}
}
