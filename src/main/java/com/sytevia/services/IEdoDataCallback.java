package com.sytevia.services;

/**
 * Answer of a data service request: result 0 (or 1) on success, -1 on failure or when no user is
 * logged in, -2 when busy or skipped, -4 on network failure; data is the request's payload.
 */
public interface IEdoDataCallback {
	void callback(int result, Object data);
}
