package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;

import com.sytevia.account.UserManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.services.IEdoDataService;

import java.util.HashMap;

/** A user made on the server and logged in as the app's log-in screen does it. */
public final class RecipesTestSupport {

	private RecipesTestSupport() {
	}

	public static IEdoDataService loginNewUser(String email, String password) {
		IEdoDataService service = EdoTestHelper.dataService();
		final Object[] created = new Object[2];
		HashMap<String, Object> info = new HashMap<>();
		info.put("firstName", "Ada");
		info.put("lastName", "Lovelace");
		info.put("email", email);
		EdoUserAuthHelper.create(email, password, info, new EdoOpHelperCallback() {
			@Override
			public void callback(int req, int code, String token, HashMap<String, Object> extras) {
				created[0] = code;
			}
		}, 17);
		EdoTestHelper.waitFor("the account", () -> created[0] != null);
		assertEquals(0, created[0]);

		final Object[] login = new Object[3];
		EdoUserAuthHelper.login(email, password, new EdoOpHelperCallback() {
			@Override
			public void callback(int req, int code, String token, HashMap<String, Object> extras) {
				login[1] = token;
				login[2] = extras;
				login[0] = code;
			}
		}, 17, null, true);
		EdoTestHelper.waitFor("the log-in", () -> login[0] != null);
		assertEquals(0, login[0]);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> extras = (HashMap<String, Object>) login[2];
		service.newUserLogedin(extras.get("userName").toString(), (String) login[1], true, extras);
		EdoTestHelper.waitFor("the logged-in user", () -> UserManager.getInstance().isLogined());
		return service;
	}
}
