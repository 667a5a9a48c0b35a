package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.sytevia.gear.DoitTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** A card opens on tasks.html; its title bar shares it, opens its do-it, archives it and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailActivityTest {

	@Test
	public void titleBarSharesOpensDoItArchivesAndDeletes() {
		DoitTestSupport.login("ann@example.com", "secret1", List.of(
				DoitTestSupport.task("t1", 2083, "Pay rent", null), DoitTestSupport.task("t2", 2083, "Buy milk", null)));

		TaskDetailActivity a = DoitTestSupport.openTask("t1");
		assertTrue(shadowOf(a.webView).getLastLoadedUrl().endsWith("/html/tasks.html"));
		assertEquals(4, DoitTestSupport.stored("t1").state);

		a.findViewById(R.id.common_task_detail_btn1).performClick();
		EdoTestHelper.waitFor("the share picker", () -> a.getSupportFragmentManager().findFragmentByTag("share") != null);
		((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("share")).dismiss();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		a.findViewById(R.id.common_task_detail_btn2).performClick();
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(RecipeDetailActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(2083, settings.getIntExtra("TASK_TYPE", 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		a.findViewById(R.id.common_task_detail_btn4).performClick();
		DoitTestSupport.press(a, "confirm", 1);
		assertEquals(2, DoitTestSupport.stored("t1").state);
		assertTrue(a.isFinishing());

		TaskDetailActivity b = DoitTestSupport.openTask("t2");
		b.findViewById(R.id.common_task_detail_btn3).performClick();
		DoitTestSupport.press(b, "confirm", 1);
		assertEquals(6, DoitTestSupport.stored("t2").state);
		assertTrue(b.isFinishing());
	}
}
