package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.R;
import com.sytevia.task.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A handwritten reminder: the pen writes on the canvas, undo takes a line back, the eraser panel opens, done hands the recognised text to the add screen, which saves the reminder. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAddSpenActivityTest {

	/** A line written with the stylus through the given points. */
	private static void write(View canvas, float... xy) {
		MotionEvent.PointerProperties[] pointer = {new MotionEvent.PointerProperties()};
		pointer[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords()};
			at[0].x = xy[i];
			at[0].y = xy[i + 1];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(now, now + i, action, 1, pointer, at, 0, 0, 1, 1, 0, 0, 0, 0);
			canvas.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	@Test
	public void writtenReminderIsRecognisedAndSaved() {
		ReminderAddActivity add = ReminderTestSupport.addScreen();
		EditText title = (EditText) add.findViewById(R.id.activity_reminder_add_title_edit);
		title.setText("Call mom");
		ReminderAddSpenActivity spen = ReminderTestSupport.penScreen(add);
		assertSame(spen.canvasContainer, spen.canvasView.getParent());
		assertFalse(spen.undoButton.isEnabled());

		// Done with nothing written only asks for writing.
		spen.findViewById(R.id.common_title_right_txt).performClick();
		assertEquals("Please write something...", ShadowToast.getTextOfLatestToast());

		write(spen.canvasView, 40, 40, 80, 60, 120, 40);
		write(spen.canvasView, 40, 120, 120, 120);
		assertEquals(2, spen.pageDoc.getObjectList().size());
		assertTrue(spen.undoButton.isEnabled());
		spen.undoButton.performClick();
		assertEquals(1, spen.pageDoc.getObjectList().size());

		// The eraser: the first press takes the eraser, the second opens its panel.
		spen.eraserButton.performClick();
		assertFalse(spen.eraserSettingLayout.isShown());
		spen.eraserButton.performClick();
		assertTrue(spen.eraserSettingLayout.isShown());
		// Its clear-all empties the page; the pen writes again.
		spen.eraserSettingLayout.getChildAt(0).performClick();
		assertEquals(0, spen.pageDoc.getObjectList().size());
		spen.penButton.performClick();
		write(spen.canvasView, 40, 40, 80, 60, 120, 40);

		// Done: the recogniser reads no text from the line, and the screen hands that back.
		spen.findViewById(R.id.common_title_right_txt).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(spen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(spen).getResultCode());
		shadowOf(add).receiveResult(spen.getIntent(), shadowOf(spen).getResultCode(),
				shadowOf(spen).getResultIntent());
		assertEquals("Call mom ", title.getText().toString());

		ReminderTestSupport.settle();
		add.findViewById(R.id.activity_reminder_add_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<Task> reminders = EdoSmartTaskDAL.getInstance().getTasksByType(2083);
		assertEquals(1, reminders.size());
		assertEquals("Call mom", reminders.get(0).title);
	}

	@Test
	public void languageSwitchClearsThePageAndSelectedLinesAreRecognised() {
		ReminderAddActivity add = ReminderTestSupport.addScreen();
		ReminderAddSpenActivity spen = ReminderTestSupport.penScreen(add);
		write(spen.canvasView, 40, 40, 120, 40);
		spen.languageButton.performClick();
		assertEquals("kor", spen.language);
		assertEquals(0, spen.pageDoc.getObjectList().size());

		// The select tool: a box dragged round the line sends it to the recogniser.
		write(spen.canvasView, 40, 40, 120, 40);
		spen.selectionButton.performClick();
		write(spen.canvasView, 20, 20, 140, 60);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(spen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(spen).getResultCode());
		assertEquals("", shadowOf(spen).getResultIntent().getStringExtra("text"));
	}
}
