package com.sytevia.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.sytevia.task.Task;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The local store keeps tasks that arrive from the server and gives the smart list back. */
@RunWith(RobolectricTestRunner.class)
public class EdoSmartTaskDALTest {

	static JsonNode tasks(String json) throws Exception {
		return EdoUtilities.jsonMapper().readTree(json);
	}

	@Test
	public void serverTasksAreStoredAndListed() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		int stored = TaskManager.getInstance().storeTasks(tasks("["
				+ "{\"taskId\":\"t1\",\"taskType\":2030,\"group\":2,\"state\":1,\"title\":\"Call Ann\",\"dueDate\":\"" + (now + 3600) + "\"},"
				+ "{\"taskId\":\"t2\",\"taskType\":2030,\"group\":2,\"state\":6,\"title\":\"Done one\"},"
				+ "{\"taskId\":\"t3\",\"taskType\":1001,\"group\":2,\"state\":1,\"title\":\"Setup task\"}]"));

		assertEquals("setup types are not stored", 2, stored);
		List<Task> smart = EdoSmartTaskDAL.getInstance().getTask();
		Task t1 = null;
		for (Task t : smart) {
			assertNotEquals("completed tasks stay off the smart list", "t2", t.taskId);
			if ("t1".equals(t.taskId)) {
				t1 = t;
			}
		}
		assertEquals("Call Ann", t1.title);
		assertEquals(6, EdoSmartTaskDAL.getInstance().getTaskState("t2"));
	}

	@Test
	public void aTaskStoredAgainIsUpdatedNotDuplicated() throws Exception {
		TaskManager.getInstance().storeTasks(tasks("[{\"taskId\":\"u1\",\"taskType\":2030,\"group\":2,\"state\":1,\"title\":\"Old\"}]"));
		TaskManager.getInstance().storeTasks(tasks("[{\"taskId\":\"u1\",\"taskType\":2030,\"group\":2,\"state\":4,\"title\":\"New\"}]"));

		List<Task> byType = EdoSmartTaskDAL.getInstance().getTasksByType(2030);
		assertEquals(1, byType.size());
		assertEquals("New", byType.get(0).title);
		assertEquals(4, byType.get(0).state);
	}
}
