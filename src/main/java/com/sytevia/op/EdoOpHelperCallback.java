package com.sytevia.op;

import java.util.HashMap;

/**
 * Answer of a server operation helper: the request id, a status (0 ok, -1 error, -2 skipped,
 * -4 network), a message or raw reply, and the parsed result.
 */
public interface EdoOpHelperCallback {
	void callback(int request, int status, String msg, HashMap<String, Object> result);
}
