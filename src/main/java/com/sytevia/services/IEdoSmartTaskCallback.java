package com.sytevia.services;

import com.sytevia.task.Task;

import java.util.List;

/**
 * Answer of a smart task query: result code, the tasks found and the caller's extra object.
 */
public interface IEdoSmartTaskCallback {
	void callback(int result, List<Task> tasks, Object extra);
}
