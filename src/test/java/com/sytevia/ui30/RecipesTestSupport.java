package com.sytevia.ui30;

import com.sytevia.account.UserManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.services.IEdoDataService;

import java.util.HashMap;

/** A user made on the server and logged in as the app's log-in screen does it. */
public final class RecipesTestSupport {

	private RecipesTestSupport() {
	}

	public static IEdoDataService loginNewUser(String email, String password) {
		IEdoDataService service = EdoTestHelper.dataService();
		HashMap<String, Object> info = new HashMap<>();
		info.put("firstName", "Ada");
		info.put("lastName", "Lovelace");
		info.put("email", email);
		EdoTestHelper.answer("the account", c -> EdoUserAuthHelper.create(email, password, info, c, 17));
		EdoTestHelper.logIn("the log-in", true, c -> EdoUserAuthHelper.login(email, password, c, 17, null, true));
		EdoTestHelper.waitFor("the logged-in user", () -> UserManager.getInstance().isLogined());
		return service;
	}
}
