package com.sytevia.ui30;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.ui30.adapter.ReminderAdapter;

import org.robolectric.Robolectric;

import java.time.Duration;

/** A finger on the reminder lists: tap a row, or drag it most of its width and let go; the way from the list to the add and pen screens. */
public final class ReminderTestSupport {

	private ReminderTestSupport() {
	}

	/** Waits (up to 100 s on a busy machine, where the app's background tasks queue behind each other) until the list shows these titles, in this order. */
	static void awaitTitles(final ReminderAdapter adapter, String... titles) {
		final String want = java.util.Arrays.asList(titles).toString();
		lastSeen = null;
		await("the rows " + want + ", settled", () -> {
			java.util.List<String> got = new java.util.ArrayList<>();
			if (adapter.getData() != null) {
				for (com.sytevia.task.Task t : adapter.getData()) {
					got.add(t.title);
				}
			}
			lastSeen = got.toString();
			return want.equals(lastSeen) && quiet(adapter);
		});
	}

	/** True when the list was not reloaded during the last second (late reloads re-lay the rows out mid-gesture). */
	private static boolean quiet(ReminderAdapter adapter) throws InterruptedException {
		Object before = adapter.getData();
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return before == adapter.getData();
	}

	private static String lastSeen;

	static void await(String what, java.util.concurrent.Callable<Boolean> condition) {
		for (int i = 0; ; i++) {
			try {
				com.sytevia.gear.EdoTestHelper.waitFor(what, condition);
				return;
			} catch (AssertionError e) {
				if (i == 4) {
					throw new AssertionError(e.getMessage() + (lastSeen == null ? "" : "; last seen " + lastSeen), e);
				}
			}
		}
	}

	/** The shown row whose title is the given text. */
	static View row(ListView list, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.item_reminder_title);
			if (text != null && title.contentEquals(text.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	static void tap(View row) {
		tap(row, 20);
	}

	/** A tap at x, halfway down the view. */
	public static void tap(View view, float x) {
		touch(view, MotionEvent.ACTION_DOWN, x);
		touch(view, MotionEvent.ACTION_UP, x);
		settle();
	}

	/** The reminder list's plus opens the add screen. */
	public static ReminderAddActivity addScreen() {
		EdoTestHelper.dataService();
		RemindersActivity list = Robolectric.buildActivity(RemindersActivity.class,
				new Intent(EdoTestHelper.app(), RemindersActivity.class)).setup().get();
		list.findViewById(R.id.common_title_right_img).performClick();
		return Robolectric.buildActivity(ReminderAddActivity.class, StartTestSupport.nextScreen(list)).setup().get();
	}

	/** The add screen's pen button, shown on a device with a pen, opens the handwriting screen. */
	public static ReminderAddSpenActivity penScreen(ReminderAddActivity add) {
		View pen = add.findViewById(R.id.activity_reminder_add_title_spen_btn);
		assertTrue(pen.isShown());
		pen.performClick();
		return Robolectric.buildActivity(ReminderAddSpenActivity.class,
				shadowOf(add).getNextStartedActivityForResult().intent).setup().get();
	}

	static void swipe(View row, boolean toRight) {
		float start = toRight ? 20 : row.getWidth() - 20;
		float end = toRight ? row.getWidth() - 20 : 20;
		touch(row, MotionEvent.ACTION_DOWN, start);
		touch(row, MotionEvent.ACTION_MOVE, (start + end) / 2);
		touch(row, MotionEvent.ACTION_MOVE, end);
		touch(row, MotionEvent.ACTION_UP, end);
		settle();
	}

	/** Lets the slide-back animation end and the one-second click guard pass. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	private static void touch(View row, int action, float x) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, row.getHeight() / 2f, 0);
		row.dispatchTouchEvent(event);
		event.recycle();
	}
}
