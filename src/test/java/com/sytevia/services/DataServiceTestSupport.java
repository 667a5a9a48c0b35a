package com.sytevia.services;

import com.sytevia.task.Task;

import java.util.List;
import java.util.function.Predicate;

/** What a screen sees of the data service's loading state, for tests in other packages. */
public final class DataServiceTestSupport {

	private DataServiceTestSupport() {
	}

	public static boolean isLoadingLocalData(IEdoDataService service) {
		return ((EdoDataServiceImp) service).loadingLocalData;
	}

	/** As the smart list screen does: refresh, and ask again until the list is ready; returns it. */
	@SuppressWarnings("unchecked")
	public static List<Task> smartList(IEdoDataService service, Predicate<List<Task>> ready) {
		service.refreshSmartList();
		final List<Task>[] smart = new List[1];
		com.sytevia.gear.EdoTestHelper.waitFor("the smart list", () -> {
			service.getSmartTask((result, tasks, extra) -> smart[0] = tasks);
			return smart[0] != null && ready.test(smart[0]);
		});
		return smart[0];
	}

	/** The smart list's loader writes the states it read back to the store: wait for it before changing a task. */
	public static void awaitSmartListIdle(IEdoDataService service) {
		com.sytevia.gear.EdoTestHelper.waitFor("the smart list loader", () -> !((EdoDataServiceImp) service).loadingSmartTask
				&& !((EdoDataServiceImp) service).loadingLocalData);
	}
}
