package com.sytevia.services;

import java.util.Map;

/**
 * Data change listener of the data service. what is a bit flag: 1 tasks, 2 account (arg 1 add,
 * 2 update or delete; id = account type), 4 user reset, 8 server load done, 16 settings saved,
 * 32 user info, 64 smart list ready or cleared.
 */
public interface IEdoDataChanged {
	void callback(int what, int arg, String id, Map<String, Object> extra);
}
