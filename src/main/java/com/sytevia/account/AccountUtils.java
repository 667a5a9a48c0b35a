package com.sytevia.account;

import java.util.HashMap;
import java.util.Map;

/**
 * Account provider names (as used in permission strings "Provider|perm,perm") and their
 * account type numbers.
 */
public final class AccountUtils {

	private static final HashMap<String, Integer> TYPES = new HashMap<String, Integer>();
	static {
		TYPES.put("Calendar", 1);
		TYPES.put("Facebook", 2);
		TYPES.put("Twitter", 5);
		TYPES.put("Contacts", 7);
		TYPES.put("Yahoo", 13);
		TYPES.put("LinkedIn", 14);
		TYPES.put("Dropbox", 15);
		TYPES.put("Google", 21);
		TYPES.put("Exchange", 24);
		TYPES.put("Evernote", 25);
		TYPES.put("IMAP", 26);
		TYPES.put("iCloud", 27);
		TYPES.put("Box", 29);
		TYPES.put("Salesforce", 30);
		TYPES.put("Instagram", 36);
		TYPES.put("Hotmail", 37);
		TYPES.put("EdoUser", 999);
	}

	private AccountUtils() {
	}

	/**
	 * Type of a provider name or permission string ("Google" or "Google|perm"); 0 when unknown.
	 */
	public static int getProviderType(String providerName) {
		int bar = providerName.indexOf('|');
		String name = bar == -1 ? providerName : providerName.substring(0, bar);
		Integer type = TYPES.get(name);
		return type == null ? 0 : type;
	}

	/**
	 * Provider name of an account type; "" when unknown.
	 */
	public static String getProviderName(int type) {
		for (Map.Entry<String, Integer> e : TYPES.entrySet()) {
			if (e.getValue() == type) {
				return e.getKey();
			}
		}
		return "";
	}

	/**
	 * True for the mail providers that can hold several accounts.
	 */
	public static boolean isMultiConnectionAccount(String providerName) {
		int type = getProviderType(providerName);
		return type == 21 || type == 13 || type == 24 || type == 26 || type == 37;
	}
}
