package com.sytevia.ui30;

import com.sytevia.account.UserManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.op.EdoStoreDataHelper;
import com.sytevia.services.IEdoDataService;

import java.util.HashMap;
import java.util.Map;

/** Linked accounts saved by the app and held by the server. */
public final class LinkedAccountsTestSupport {

	private LinkedAccountsTestSupport() {
	}

	/**
	 * Saves an account as a sign-in would (dataService.addAccount) and waits until the server holds it under field
	 * (accountId for a multi-account field, null for a single one). The app's first load after log-in may still sync
	 * the server's user over the new account, and the app stores at most every 5 s: so the account is saved again
	 * while the app has lost it, and the app's store asked again once a second, for up to a minute.
	 */
	public static void saveAccount(IEdoDataService service, int type, HashMap<String, Object> values, String field, String accountId) {
		String userName = UserManager.getInstance().getUserName();
		long[] sent = {0};
		long[] held = {0};
		for (int i = 0; ; i++) {
			try {
				EdoTestHelper.waitFor(field + " on the server", () -> {
					Object stored = EdoTestHelper.server().getUser(userName).get(field);
					// Held on both sides for 2 s: a sync already on its way has landed by then.
					if (stored instanceof Map && (accountId == null ? !((Map<?, ?>) stored).isEmpty()
							: ((Map<?, ?>) stored).containsKey(accountId)) && service.getConnectionState(type) == 1) {
						if (held[0] == 0)
							held[0] = System.currentTimeMillis();
						return System.currentTimeMillis() - held[0] > 2000;
					}
					held[0] = 0;
					if (System.currentTimeMillis() - sent[0] > 1000) {
						sent[0] = System.currentTimeMillis();
						if (service.getConnectionState(type) != 1)
							service.addAccount(type, new HashMap<>(values));
						EdoStoreDataHelper.storeData();
					}
					return false;
				});
				return;
			} catch (AssertionError e) {
				if (i == 2)
					throw e;
			}
		}
	}

	/** Waits until the condition holds on both sides, asking the app's store (at most every 5 s) again once a second. */
	public static void storedOnServer(String what, java.util.concurrent.Callable<Boolean> condition) {
		long[] asked = {0};
		EdoTestHelper.waitFor(what, () -> {
			if (condition.call())
				return true;
			if (System.currentTimeMillis() - asked[0] > 1000) {
				asked[0] = System.currentTimeMillis();
				EdoStoreDataHelper.storeData();
			}
			return false;
		});
	}

	/** A mail account saved in the app, then marked expired by the server and synced back. */
	public static void expiredImapAccount(IEdoDataService service, String account) {
		HashMap<String, Object> values = new HashMap<>();
		values.put("account", account);
		values.put("host", "imap.example.com");
		values.put("password", "mailpass");
		saveAccount(service, 26, values, "imapAccounts", account);
		// A store the app still had on its way may put the account back as connected: expire it and sync again
		// every 2 s until the app has it expired.
		long[] synced = {0};
		EdoTestHelper.waitFor("the expired account", () -> {
			if (service.getInvalidAccount().size() == 1)
				return true;
			if (System.currentTimeMillis() - synced[0] > 2000) {
				synced[0] = System.currentTimeMillis();
				EdoTestHelper.server().expireAccount(UserManager.getInstance().getUserName(), "imapAccounts", account);
				service.getServerData(null);
			}
			return false;
		});
	}
}
