package com.sytevia.services;

import com.sytevia.account.EdoCompletedSum;
import com.sytevia.account.User;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.task.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data operations on the user, tasks, recipes, accounts and settings. Many of them are keyed by a
 * samId.
 */
public interface IEdoDataService {

	void scheduleRefresh(int delay);

	String getUserInfo(int samId);
	
	void promptPremiumFree();
	
	HashMap<String, Object> getDodefJSONStr(int samId);
	
	List<EdoCompletedSum> getCompletedSummary();

	boolean setUserInfo(Map<String, Object> info);

	void logoutUser(boolean out, IEdoDataCallback callback);

	boolean isLogin();

	String getAppPreference(String key);

	/**
	 * The test methods are part of this contract, so every implementation has to provide them,
	 * even as no-ops.
	 */
	void testSmartListData();

	void testLoadSmartTaskB1();

	void testLoadSmartTaskB2();

	void getSmartTask(IEdoSmartTaskCallback callback);

	void testRefreshSmartList();

	void setAppPreference(String key, String value);

	long getUserCreateTime();

	EdoCompletedSum getCompletedAggregate();

	boolean isRecipeActive(int recipeId);

	void testTasksDataByType();

	void storeUser(int samId);

	void loadApplication(int samId, IEdoDataCallback callback);

	void newUserLogedin(String username, String accessToken,
			boolean refreshDab, HashMap<String, Object> connections);

	void getScheduledTask(IEdoDataCallback callback);

	List<Task> getTasksByType(int Type);

	void refreshSmartList();

	void getCompletedTask(IEdoDataCallback callback);

	void getManagedRecipe(IEdoDataCallback callback);

	int getReadSmartTaskCount();

	int getUnreadSmartTaskCount();

	void discoverLocal(int samId);

	List<Task> getCompletedReminders(IEdoSmartTaskCallback callback);

	List<Task> getReminderTasks(IEdoSmartTaskCallback callback);

	/**
	 * Overload of getManagedRecipe without a callback. It returns the list directly.
	 */
	List<RecipeManager.ManagedRecipe> getManagedRecipe();

	void getRecipeNotifications(IEdoDataCallback dataCallback);

	/**
	 * Two forms of getSmartTaskForB exist: this one with a target date string, and one without.
	 */
	void getSmartTaskForB(String targetDate, IEdoDataCallback dataCallback);

	void testSendTaskChangedMsg();

	void storeServerData(IEdoDataCallback dataCallback);

	void getSmartTaskForB(IEdoDataCallback dataCallback);

	void saveRecipeNotifications(List<Map<String, Object>> notificationsList);

	int getAccessType();

	void getServerData(EdoOpHelperCallback cb);

	void discardTaskForCalendar(List<String> tasks, IEdoDataCallback callback);

	Recipe getRecipeById(int recipeId);

	boolean markFlashback(HashMap<String, Object> smartItem, String recipeType);

	List<User.AccountKeyInfo> getInvalidAccount();

	/**
	 * Store update task to database and update cache. The operation will merge the update between serve push and user operation.
	 * @param task The task to be updated
	 * @return The updated task
	 */
	Task updateTask(Task task, boolean isSchedule);

	/**
	 * Store update task to database and update cache. The operation will merge the update between serve push and user
	 * operation.
	 * @param taskId The task to be updated
	 * @return The updated task
	 */
	Task updateTask(String taskId, boolean isSchedule);

	/**
	 * Store update task to database and update cache. The operation will merge the update between serve push and user
	 * operation.
	 * @param task The task to be updated
	 * @return The updated task
	 */

	Task updateTask(Task task, boolean isSchedule, int state);
	
	/**
	 * update task for alert or notification <br />
	 * 
	 * @param json the task JSON
	 * @param taskId
	 * @return 0 ,success<br />
	 *         -1 ,failure <br />
	 *         -2, task is invalidate <br />
	 *         
	 */
	int updateTaskForDo(String json, String taskId);
	
	/**
	 * @see Task#TASK_STATE_BACKBURNER, Task#TASK_STATE_CAN_AUTO_TODO, etc
	 */
	int updateTaskStateByType(int taskType, int state);
	
	/**
	 * Looks a task up by id. Compare updateTask(String, boolean), which takes the same id.
	 */
	Task getTaskById(String taskId);
	
	/**
	 * Settings are read and written per samId and type string. Use the same type with
	 * setDoSettings.
	 */
	HashMap<String, Object> getDoSettings(int samId, String type);
	
	/**
	 * Returns a boolean, so a failed write can be reported. Reads through getDoSettings have no
	 * such flag.
	 */
	boolean setDoSettings(int samId, HashMap<String, Object> d, String type);
	
	/**
	 * @return int 0 means success, - 1 otherwise.
	 */
	int tasksReject(List<Task> tasks);
	
	boolean taskReject(Task task, boolean isBatchOperation);
	
	/**
	 * Overload for callers that have only the id and type, not a Task object.
	 */
	boolean taskReject(String taskId, int taskType, boolean isBatchOperation);
	
	boolean taskScheduled(Task task);
	
	boolean taskUndoIt(Task task);
	
	boolean taskComplete(Task task);
	
	boolean taskComplete2(Task task);
	
	boolean taskAccept(Task task, boolean isBatchOperation);
	
	/**
	 * Overload for callers that have only the id and type, not a Task object.
	 */
	boolean taskAccept(String taskId, int taskType, boolean isBatchOperation);
	
	boolean taskDiscard(Task task);
	
	ArrayList<Task> getSmartTaskByType(int doId, int maxCount, Object param, IEdoSmartTaskCallback callback);
	
	/**
	 * Add reminder to calendar.
	 * @param dueDate the time of the reminder in seconds
	 * @param title the reminder text
	 */
	boolean addReminder(long dueDate, String title);
	
	void taskChangeNotify(boolean viewOnly);
	
	/**
	 * @return true success,false if fail
	 */
	boolean saveUserSettings(int samId, boolean enable, Object obj);
	
	/**
	 * 
	 * @param samId
	 * @return {@link User#ACCOUNT_ZERO},{@link User#ACCOUNT_ONE}
	 */
	int getConnectionState(int samId);
	
	/**
	 * 
	 * @param samId
	 * @param accountId
	 * @param object
	 * @return true success,false if fail
	 */
	boolean delAccount(int samId,String accountId, HashMap<String, Object> object);

	/**
	 * 
	 * @param samId
	 * @param object
	 * @return true success,false if fail
	 */
	boolean addAccount(int samId,HashMap<String, Object> object);
	
	/**
	 * 
	 * @param samId
	 * @param object
	 * @return true success,false if fail
	 */
	boolean updateAccount(int samId,HashMap<String, Object> object);
	
	/**
	 * 
	 * @param samId
	 * @return HashMap<String, Object>
	 */
	HashMap<String, Object> getConnection(int samId);
	
	/**
	 * 
	 * @param samId
	 * @return
	 *  ACCESS_OFFLINE,
	 *	ACCESS_REMOTE,
	 *	ACCESS_GOOGLEMAIL_OAUTH,
	 *	ACCESS_GOOGLE_OK,//wrong username/password case
	 *	ACCESS_GOOGLE_TFA,//GOOGLE_TFA case,Two-step-verification
	 *	ACCESS_GOOGLE_OAUTH,
	 *	ACCESS_GOOGLE_APP_PSD_KO,//GOOGLE_APP_PSD Application-specific password Required
	 *	ACCESS_GOOGLE_WA, //WEB_ACCESS_REQUIRED case,Allow less secure apps
	 *	ACCESS_GOOGLE_UC,//GOOGLE_UNKNOWN_COMPUTER,
	 */
	HashMap<String, Object> getDependence(int samId);
	
	void clearLocalData();
	
	/**
	 * Counterpart of listen. Give it the same listener and samId pair.
	 */
	void disconnect(IEdoDataChanged taskChangedListener,int samId);
	
	/**
	 * A listener is registered per samId. Pair every call with disconnect.
	 */
	void listen(IEdoDataChanged taskChangedListener,int samId);
}
