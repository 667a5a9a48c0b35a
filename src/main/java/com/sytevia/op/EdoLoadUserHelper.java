/*
 * Runs the user-data loading steps side by side and reports once the tracked steps have finished.
 * stepStatus and stepResults hold one entry per step: store data (0), configuration (1), recipes
 * (2) and server data (3). execute starts storing local data and, unless the type is
 * LOADAPP_USER_DATA, also configuration and recipes. The store step's callback then starts the
 * server-data fetch and, for the same types, the untracked completed-sum and rewards fetches. Each
 * tracked callback marks its step done and calls checkLoadAppCallback, which reports only when
 * isRunning finds no step in flight.
 */
package com.sytevia.op;

import com.sytevia.account.UserManager;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

public class EdoLoadUserHelper {
	public static String TAG = "LoadApp";
	
	private static boolean running = false;
	
	/**
	 * Each step's status is 1 before it starts, 2 while in flight and 3 once its callback has run.
	 */
	private int[] stepStatus = new int[4];
	private int[] stepResults = new int[4];
	
	private EdoOpHelperCallback callback;
	private String resultObject;

	private int loadType;
	
	public EdoLoadUserHelper (int loadType, EdoOpHelperCallback callback) {
		this.callback = callback;
		resetState();
		this.loadType=loadType;
	}

	/**
	 * With LOADAPP_USER_DATA only steps 0 and 3 are ever started, so steps 1 and 2 are ignored. A
	 * step still at 1 does not count as running.
	 */
	public boolean isRunning() {
		if (loadType!=EdoLoadAppHelper.LOADAPP_USER_DATA)
		{
			for (int i=0; i<4; i++) {
				if (stepStatus[i] == 2) {
					return true;
				}
			}
		}
		else {
			if (stepStatus[0]==2||stepStatus[3]==2) {
				return true;
			}
		}
		return false;
	}
	
	private void resetState() { 
		for (int i=0; i<4; i++) {
			stepStatus[i] = 1;
			stepResults[i] = 0;
		}
		resultObject = null;
	}
	
	public void execute() {
		if (!UserManager.getInstance().isLogined()) {
			if (callback != null) {
				callback.callback(0, -1, null, null);
			}
			return;
		}
		
		running = true;
		
		//store local data
		storeData();

		if (loadType!=EdoLoadAppHelper.LOADAPP_USER_DATA)
		{
	    	//load configuration
			loadConfiguration();
	    	
	    	//load recipes from server
	    	loadRecipes();
		}
	}
	
    private void storeData () {
    	StoreDataCallback cb = new StoreDataCallback ();
    	EdoStoreDataHelper sdh = new EdoStoreDataHelper (cb);
    	// The step is marked in flight before it starts, so a callback that arrives before execute
    	// returns is not overwritten back to 2.
    	stepStatus[0] = 2;
    	sdh.execute();
    }
    
    private void loadConfiguration () {
    	ConfigurationCallback cb = new ConfigurationCallback ();
    	EdoGetConfigurationHelper gch = new EdoGetConfigurationHelper (cb);
    	stepStatus[1] = 2;
    	gch.getDataFromServer();
    }
    
    private void loadRecipes () {
    	RecipesCallback cb = new RecipesCallback ();
    	EdoGetRecipesHelper grh = new EdoGetRecipesHelper (cb);
    	stepStatus[2] = 2;
    	grh.getDataFromServer();
    }
    
    private void loadServerData () {
    	ServerDataCallback cb = new ServerDataCallback ();
    	EdoGetServerDataHelper gsdh = new EdoGetServerDataHelper (cb);
    	stepStatus[3] = 2;
    	gsdh.getDataFromServer();
    }
    
    private void loadCompletedSum () {
    	CompletedSumCallback cb = new CompletedSumCallback ();
    	EdoGetCompletedSumHelper gcsh = new EdoGetCompletedSumHelper (cb);
    	gcsh.getDataFromServer();
    }
    
    private void loadRewards () {
    	RewardsCallback cb = new RewardsCallback ();
    	EdoGetRewardsHelper grh = new EdoGetRewardsHelper (cb);
    	grh.getDataFromServer();
    }
    
    private void checkLoadAppCallback () {
    	if (!isRunning()) {
    		EdoLog.i(TAG, "checkLoadAppCallback. callback = " + callback);
    		if (callback != null) {
    			int result = 0;
    			// Only the server-data result is passed on, and only when positive, as the count
    			// of stored tasks; for example, 12 gives 12, while -4 or 0 gives 0.
    			if (stepResults[3] > 0) {
    				result += stepResults[3];
    			}
    			callback.callback(0, result, resultObject ,null);
    			
    			// This runs only when a callback is set, and only after the caller has been told
    			// the result.
    			showNetworkErrorIfNeeded();
    		}
    		running = false;
    	}
    }
    
    private void showNetworkErrorIfNeeded()
    {
    	boolean isNetworkError = false;
    	for ( int i=0; i<4; i++ )
    	{
    		// -4 is the code the server helpers use for the statuses -101 to -103.
    		if ( stepResults[i] == -4 )
    		{
    			isNetworkError = true;
    			break;
    		}
    	}
    	// The toast shows only while the app is in the foreground.
    	if ( EdoApplication.isForeground() && isNetworkError )
    	{    			
			EdoDialogHelper.toast(R.string.network_error);
    	}
    }

	class StoreDataCallback implements EdoOpHelperCallback {

		@Override
		public void callback(int request, int resultStatus, String resultObject, HashMap<String, Object> extras) {
			stepStatus[0] = 3;
			stepResults[0] = resultStatus;
			// Server data waits until local data has been stored. For LOADAPP_USER_DATA it is the
			// only fetch started from here.
			loadServerData();
			if (loadType!=EdoLoadAppHelper.LOADAPP_USER_DATA)
			{
				loadCompletedSum();
				loadRewards();
			}
		}
		
	}
	
	class ConfigurationCallback implements EdoOpHelperCallback {

		@Override
		public void callback(int request, int resultStatus, String resultObject, HashMap<String, Object> extras) {
			stepStatus[1] = 3;
			stepResults[1] = resultStatus;
			if(EdoUtilities.isFreeTrialModel()) {
				EdoReporting.setSuperProperty("promo", "SmFt");
			} else {
				EdoReporting.setSuperProperty("promo", "None");
			}
			
			checkLoadAppCallback();
		}
		
	}
	
	class RecipesCallback implements EdoOpHelperCallback {

		@Override
		public void callback(int request, int resultStatus, String resultObject, HashMap<String, Object> extras) {
			stepStatus[2] = 3;
			stepResults[2] = resultStatus;
			
			checkLoadAppCallback();
		}
		
	}
	
	class ServerDataCallback implements EdoOpHelperCallback {

		@Override
		public void callback(int request, int resultStatus, String resultObject, HashMap<String, Object> extras) {
			stepStatus[3] = 3;
			stepResults[3] = resultStatus;
			
			// reset newGeneratedUser flag
			UserManager.newGeneratedUser = false;
			
			checkLoadAppCallback();
		}
		
	}
	
	/**
	 * Completed-sum and rewards results are ignored and untracked, so they never hold back the
	 * final callback.
	 */
	class CompletedSumCallback implements EdoOpHelperCallback {

		@Override
		public void callback(int request, int resultStatus, String resultObject, HashMap<String, Object> extras) {
			
			
		}
		
	}
	
	class RewardsCallback implements EdoOpHelperCallback {

		@Override
		public void callback(int request, int resultStatus, String resultObject, HashMap<String, Object> extras) {
			
		}
		
	}
	
}
