package com.sytevia.account;

import static org.junit.Assert.assertEquals;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** The user file (edoUser.json) that a log-in writes is what the next start reads back. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

	@Test
	public void savedUserReloadsWithItsToken() throws Exception {
		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("loginType", "17");
		EdoTestHelper.dataService().newUserLogedin("dan@example.com", "token-1", false, extras);
		UserManager.getInstance().setUserInfo(4, "dan@example.com");
		UserManager.getInstance().persistUser();

		User reloaded = new User();
		reloaded.loadFromObj(EdoUtilities.jsonMapper().readTree(
				RuntimeEnvironment.getApplication().getFileStreamPath("edoUser.json")));
		assertEquals("token-1", reloaded.getSyteviaAccessToken());
		assertEquals("dan@example.com", reloaded.email);
	}

	@Test
	public void savedUserReloadsANameAndNumberWithQuotesAndBackslashes() throws Exception {
		EdoTestHelper.dataService().newUserLogedin("ann@example.com", "token-2", false, new HashMap<String, Object>());
		UserManager.getInstance().setUserInfo(1, "Ann \"Nan\" O\\Lee");
		UserManager.getInstance().setUserInfo(3, "555 \"home\"");
		UserManager.getInstance().persistUser();

		User reloaded = new User();
		reloaded.loadFromObj(EdoUtilities.jsonMapper().readTree(
				RuntimeEnvironment.getApplication().getFileStreamPath("edoUser.json")));
		assertEquals("Ann \"Nan\" O\\Lee", reloaded.firstName);
		assertEquals("555 \"home\"", reloaded.mobileNumber);
	}
}
