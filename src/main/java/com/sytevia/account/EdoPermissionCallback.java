package com.sytevia.account;

import java.util.HashMap;

/**
 * Answer of a permission (account connection) request: status 0 ok, -2 cancelled, other values
 * errors; data carries e.g. "errorMessage".
 */
public interface EdoPermissionCallback {
	void callback(int status, HashMap<String, Object> data);
}
