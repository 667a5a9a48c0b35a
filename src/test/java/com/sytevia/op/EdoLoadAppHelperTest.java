package com.sytevia.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sytevia.account.UserManager;
import com.sytevia.account.UserRewards;
import com.sytevia.dal.EdoCompletedSumDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** A launch with a logged-in user: the smart list opens and the user's data comes from the server. */
@RunWith(RobolectricTestRunner.class)
public class EdoLoadAppHelperTest {

	@Test
	public void loggedInLaunchReachesSmartListAndLoadsUserData() throws Exception {
		StartTestSupport.createAccount("ann@example.com", "secret1", "Ann");
		EdoTestHelper.server().addReward("ann@example.com", "INVITE_FRIEND", Collections.singletonMap("email", "bob@example.com"));
		StartTestSupport.logIn("ann@example.com", "secret1");

		Intent next = StartTestSupport.launch(StartTestSupport.launchIntent());
		assertEquals(SmartTaskActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(SmartTaskActivity.class, next).setup().get().isFinishing());

		// The launch's load: a newly logged-in user's first load skips storeData (UserManager.newGeneratedUser).
		EdoTestHelper.load();
		assertNotNull(EdoUtilities.getPref("staleTime-102"));
		assertEquals(EdoTestHelper.server().getUser("ann@example.com").get("sequenceId"), UserManager.getInstance().getSequenceId());
		assertTrue(EdoUtilities.isConfigExist());
		EdoTestHelper.waitFor("the completed stats", () -> EdoCompletedSumDAL.getAggregate() != null);
		// The next load (as a reload does) stores the local user on the server first.
		EdoTestHelper.load();
		assertNotNull(EdoTestHelper.server().getUser("ann@example.com").get("lastUpdateTime"));
		assertFalse(RecipeManager.getInstance().getRecipes().isEmpty());
		EdoTestHelper.waitFor("the rewards", () -> !UserRewards.getInstance().getInvitedFriends().isEmpty());
		assertEquals("bob@example.com", UserRewards.getInstance().getInvitedFriends().get(0).get("email"));
	}

}
