package com.sytevia.services;

import java.util.List;

/**
 * Answer of fetching the tasks named by push messages: the action asked for, an error code
 * (0 ok) and the push contents that were handled.
 */
public interface IEdoGetTasksCallback {
	void getTasksCallback(int action, int errCode, List<EdoPushContent> list);
}
