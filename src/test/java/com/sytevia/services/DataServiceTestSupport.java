package com.sytevia.services;

/** What a screen sees of the data service's loading state, for tests in other packages. */
public final class DataServiceTestSupport {

	private DataServiceTestSupport() {
	}

	public static boolean isLoadingLocalData(IEdoDataService service) {
		return ((EdoDataServiceImp) service).loadingLocalData;
	}
}
