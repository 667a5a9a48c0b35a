/*
 * Runs the app-load sequence. It refuses to start while another load is in progress or when no
 * user is logged in. Otherwise it runs EdoLoadUserHelper for the chosen load type, and for
 * LOADAPP_ALL and LOADAPP_LOCAL_DISC it then runs EdoLocalDiscovery. In that case the caller gets
 * -7 as an interim report before discovery starts and a final combined result afterwards.
 */
package com.sytevia.op;

import com.sytevia.account.UserManager;
import com.sytevia.recipe.RecipeManager;

import java.util.HashMap;

public class EdoLoadAppHelper {
	public final static int LOADAPP_ALL		  			= 0;
	public final static int LOADAPP_USER 				= 1;
	public final static int LOADAPP_LOCAL_DISC 			= 2;
	public final static int LOADAPP_USER_DATA 			= 3;

	public static String TAG = "LoadApp";
	
	/**
	 * The flag is static, so it blocks a second load from any instance. It is cleared only where
	 * the final result is reported.
	 */
	private static boolean loading = false;
	
	private EdoOpHelperCallback callback;

	private int loadType;
	
	public EdoLoadAppHelper(int loadType, EdoOpHelperCallback callback) {
		this.callback = callback;
		this.loadType = loadType;
	}
	
	public void execute() {
		if (loading) {
			if (callback != null) {
				// A refused start reports -1 and leaves the loading flag unchanged.
				callback.callback(0, -1, null, null);
			}
			return;
		}

		if (!UserManager.getInstance().isLogined()) {
			if (callback != null) {
				callback.callback(0, -1, null, null);
			}
			return;
		}
		
		loading = true;
		EdoLoadUserHelper receiver = new EdoLoadUserHelper(loadType, loadUserCallback);
		receiver.execute();
	}
	
	EdoOpHelperCallback loadUserCallback = new EdoOpHelperCallback() {
		
		@Override
		public void callback(int request, int resultStatus, String resultObject,
				HashMap<String, Object> extras) {
			loadResult = resultStatus;
			RecipeManager.getInstance().updateActiveState();
			
			boolean runLocalDic = shouldRunLocalDiscovery();
			if (callback != null && runLocalDic) {
				callback.callback(0, -7, null, null);
			}

			//run local discovery
			if (runLocalDic) {
				new EdoLocalDiscovery(localDiscoveryCallback).execute();
			} else {
				if (callback != null) {
					callback.callback(0, loadResult, null, null);
				}
				loading = false;
			}
			
		}
	};
	
	/**
	 * Holds the user-load result until local discovery finishes.
	 */
	private int loadResult;
	
	private boolean shouldRunLocalDiscovery ()
	{
		return loadType==LOADAPP_ALL||loadType==LOADAPP_LOCAL_DISC;
	}
	
	EdoOpHelperCallback localDiscoveryCallback = new EdoOpHelperCallback()
	{

		@Override
		public void callback(int request, int resultStatus, String resultObject,
				HashMap<String, Object> extras)
		{
			// The result starts from the user-load result, or -1 if that failed, and adds a
			// positive discovery count. For example, load 3 with discovery 2 gives 5, and load -4
			// with discovery 2 gives 1.
			int result = -1;
			if (loadResult >= 0) {
				result = loadResult;
			}

			if (resultStatus > 0) {
				result += resultStatus;
			}

			if (callback != null) {
				callback.callback(0, result, null, null);
			}
			loading = false;
		}
		
	};
		
}
