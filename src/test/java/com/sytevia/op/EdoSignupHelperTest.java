package com.sytevia.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The social sign-up of SignupOrLoginWithFb (2) and SignupWithGoogle (21) against the server. */
@RunWith(RobolectricTestRunner.class)
public class EdoSignupHelperTest {

	private static Object[] signUp(int type, String id, String token, HashMap<String, Object> values) {
		return EdoTestHelper.answer("the sign-up", c -> new EdoSignupHelper(type).signUp(id, token, values, c, true));
	}

	@Test
	public void anExistingFacebookAccountIsLoggedInto() {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("email", "hal@example.com");
		values.put("permissions", "email,public_profile");
		Object[] first = signUp(2, "fb-100", "fb-token", values);
		assertEquals(0, first[0]);
		assertEquals("create", ((HashMap<?, ?>) first[2]).get("stage"));

		Object[] again = signUp(2, "fb-100", "fb-token-2", values);
		assertEquals(0, again[0]);
		HashMap<?, ?> extras = (HashMap<?, ?>) again[2];
		assertEquals("login", extras.get("stage"));
		assertEquals("2", extras.get("loginType"));
		assertEquals("email,public_profile", extras.get("permissions"));
		assertEquals("hal@example.com", EdoTestHelper.server().getUserNameForToken((String) again[1]));
	}

	@Test
	public void googleSignUpUpgradesTheGuestAccount() {
		String deviceId = EdoUtilities.getDeviceId();
		Object[] guest = signUp(0, deviceId, EdoUtilities.Md5(deviceId), null);
		HashMap<String, Object> login = new HashMap<String, Object>();
		login.put("loginType", "0");
		EdoTestHelper.dataService().newUserLogedin(deviceId, (String) guest[1], false, login);
		Object sequenceId = EdoTestHelper.server().getUser(deviceId).get("sequenceId");

		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("email", "ivy@example.com");
		values.put("refreshToken", "g-refresh");
		Object[] google = signUp(21, "g-200", "g-token", values);
		assertEquals(0, google[0]);
		assertEquals("upgrade", ((HashMap<?, ?>) google[2]).get("stage"));
		assertNull(EdoTestHelper.server().getUser(deviceId));
		assertFalse(EdoTestHelper.server().isTemporary("ivy@example.com"));
		assertEquals(sequenceId, EdoTestHelper.server().getUser("ivy@example.com").get("sequenceId"));
	}
}
