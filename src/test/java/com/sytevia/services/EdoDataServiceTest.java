package com.sytevia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The app binds its data service at start; the service answers the smart list and task actions. */
@RunWith(RobolectricTestRunner.class)
public class EdoDataServiceTest {

	@Test
	public void storedTaskReachesSmartListAndActionsChangeItsState() throws Exception {
		IEdoDataService service = EdoTestHelper.dataService();
		EdoTestHelper.waitFor("the local data", () -> !DataServiceTestSupport.isLoadingLocalData(service));
		String due = "\"dueDate\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\"";
		TaskManager.getInstance().storeTasks(EdoUtilities.jsonMapper().readTree("["
				+ "{\"taskId\":\"s1\",\"taskType\":2083,\"group\":2,\"state\":1,\"title\":\"Pay rent\"," + due + "},"
				+ "{\"taskId\":\"s2\",\"taskType\":2083,\"group\":2,\"state\":1,\"title\":\"Buy milk\"," + due + "},"
				+ "{\"taskId\":\"s3\",\"taskType\":2083,\"group\":2,\"state\":1,\"title\":\"Walk dog\"," + due + "}]"));

		assertNotNull(DataServiceTestSupport.smartList(service, tasks -> tasks.size() == 3).get(0).title);
		DataServiceTestSupport.awaitSmartListIdle(service);

		// Each action starts a smart list load, which writes back what it read: wait for it before the next.
		service.taskAccept("s1", 2083, false);
		DataServiceTestSupport.awaitSmartListIdle(service);
		service.taskReject("s2", 2083, false);
		DataServiceTestSupport.awaitSmartListIdle(service);
		service.taskComplete(EdoSmartTaskDAL.getInstance().getTaskById("s3"));
		assertEquals(4, EdoSmartTaskDAL.getInstance().getTaskState("s1"));
		assertEquals(2, EdoSmartTaskDAL.getInstance().getTaskState("s2"));
		assertEquals(6, EdoSmartTaskDAL.getInstance().getTaskState("s3"));
	}

	@Test
	public void aCardForAndroid4AndUpReachesTheSmartListOnATwoDigitAndroidRelease() throws Exception {
		// Robolectric's SDK 35 device reports Android release "15".
		IEdoDataService service = EdoTestHelper.dataService();
		EdoTestHelper.waitFor("the local data", () -> !DataServiceTestSupport.isLoadingLocalData(service));
		TaskManager.getInstance().storeTasks(EdoUtilities.jsonMapper().readTree("[{\"taskId\":\"g1\",\"taskType\":2064,"
				+ "\"group\":2,\"state\":1,\"title\":\"Today\",\"payload\":{\"condition\":{\"os\":{\"android\":\"4.0\"}}}}]"));

		// The card passes its condition and is shown.
		DataServiceTestSupport.smartList(service, tasks -> tasks.stream().anyMatch(t -> "g1".equals(t.taskId)));
		// Dismissed, so the store (which outlives a test) leaves the list as the other test expects it.
		DataServiceTestSupport.awaitSmartListIdle(service);
		service.taskReject("g1", 2064, false);
		DataServiceTestSupport.awaitSmartListIdle(service);
	}
}
