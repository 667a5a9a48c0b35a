package com.sytevia.services;

/** What a screen sees of the data service's loading state, for tests in other packages. */
public final class DataServiceTestSupport {

	private DataServiceTestSupport() {
	}

	public static boolean isLoadingLocalData(IEdoDataService service) {
		return ((EdoDataServiceImp) service).loadingLocalData;
	}

	/** The smart list's loader writes the states it read back to the store: wait for it before changing a task. */
	public static void awaitSmartListIdle(IEdoDataService service) {
		com.sytevia.gear.EdoTestHelper.waitFor("the smart list loader", () -> !((EdoDataServiceImp) service).loadingSmartTask
				&& !((EdoDataServiceImp) service).loadingLocalData);
	}
}
