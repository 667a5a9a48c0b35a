package com.sytevia.webengine40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sytevia.gear.DoitTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.ui30.TaskDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * A server refusal of a do-it's server action: the client actions are reverted and the failure shown.
 * Its own class: the app's load in flight at the end of another test would hold this login's load.
 */
@RunWith(RobolectricTestRunner.class)
public class EdoDoHelperRefusalTest {

	@Test
	public void serverRefusalRevertsAndShowsTheFailure() {
		String token = DoitTestSupport.login("carl@example.com", "secret2", List.of(EdoDoHelperTest.card("r1")));
		final Integer[] out = new Integer[1];
		// The session ends elsewhere: the server no longer knows the app's token.
		EdoUserAuthHelper.logout(token, (op, status, msg, extras) -> out[0] = status);
		EdoTestHelper.waitFor("the logout", () -> out[0] != null);

		TaskDetailActivity a = EdoDoHelperTest.doIt("r1");
		EdoDoHelperTest.giveName();
		EdoTestHelper.waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().equals(a.getString(R.string.do_fail)));
		assertTrue(EdoTestHelper.server().getScheduledActions("carl@example.com").isEmpty());
		assertEquals(4, DoitTestSupport.stored("r1").state);
		assertFalse(a.isFinishing());
	}
}
