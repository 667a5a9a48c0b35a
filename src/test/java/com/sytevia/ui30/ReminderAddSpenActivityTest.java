package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** No pen on this device: the pen screen opens empty; recognised text handed back is appended to the title. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAddSpenActivityTest {

	@Test
	public void penScreenOpensWithoutPenAndItsTextJoinsTheTitle() {
		EdoTestHelper.dataService();
		ReminderAddActivity add = Robolectric.buildActivity(ReminderAddActivity.class,
				new Intent(EdoTestHelper.app(), ReminderAddActivity.class)).setup().get();
		Intent spenIntent = new Intent(add, ReminderAddSpenActivity.class);
		ReminderAddSpenActivity spen = Robolectric.buildActivity(ReminderAddSpenActivity.class, spenIntent).setup().get();
		assertFalse(spen.isFinishing());

		EditText title = (EditText) add.findViewById(R.id.activity_reminder_add_title_edit);
		title.setText("Call");
		Intent result = new Intent();
		result.putExtra("text", "mom");
		// The add screen asks for the pen text with request code 1000.
		shadowOf(add).callOnActivityResult(1000, Activity.RESULT_OK, result);
		assertEquals("Call mom", title.getText().toString());
		assertEquals(8, title.getSelectionStart());
	}
}
