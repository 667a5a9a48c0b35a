/*
 * Serves as the data service object behind a Binder. It loads configuration and recipes on
 * background threads and keeps an in-memory smart-task list built from the task database. It
 * applies task state changes and user or account edits to the database and preferences, and fans
 * out change codes to registered listeners on the main thread through AQUtility.post. Most
 * mutating calls follow one order: write the task or preference, start storeDataInBackground, call
 * prefetchSmartTask to rebuild the cache, then notifyDataChanged. Loading flags stop a second load
 * from starting and decide whether a caller is answered at once or held in a weak map or weak
 * reference until the running load finishes.
 */
package com.sytevia.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.text.TextUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.AccountUtils;
import com.sytevia.account.EdoCompletedSum;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.User;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.account.UserRewards;
import com.sytevia.billing.util.EdoPurchaseRetry;
import com.sytevia.calendar.EdoCalendarDiscovery;
import com.sytevia.calendar.EdoCalendarHide;
import com.sytevia.calendar.EdoReminder;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoConstants;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.contact.EdoAutoAddContact;
import com.sytevia.contact.EdoContactDiscovery;
import com.sytevia.dal.EdoCompletedSumDAL;
import com.sytevia.dal.EdoContactBackupDAL;
import com.sytevia.dal.EdoContactDuplicateExcludedDAL;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.R;
import com.sytevia.notification.AppEventReciver;
import com.sytevia.notification.EdoNotification;
import com.sytevia.op.EdoAutoLogEmailHelper;
import com.sytevia.op.EdoDirectionHelper;
import com.sytevia.op.EdoDirectionsHelper;
import com.sytevia.op.EdoEmailAttchHelper;
import com.sytevia.op.EdoFacebookHelper;
import com.sytevia.op.EdoGetServerDataHelper;
import com.sytevia.op.EdoGetTasksById;
import com.sytevia.op.EdoLoadAppHelper;
import com.sytevia.op.EdoLocalDiscovery;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoStoreDataHelper;
import com.sytevia.op.EdoTrendingPicHelper;
import com.sytevia.op.EdoUnscheduleTaskHelper;
import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.op.EdoWeatherHelper;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.recipe.Trigger;
import com.sytevia.schedule.EdoScheduledHelper;
import com.sytevia.serviceb.EdoTaskB;
import com.sytevia.task.Task;
import com.sytevia.task.TaskManager;
import com.sytevia.task.TaskUtils;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoConfig2;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.widget.EdoWidgetHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.entity.StringEntity;

/**
 * Implements IEdoDataService directly on a Binder subclass, so the binder object itself carries
 * every data operation. It holds no locks; its flags and caches are touched from the main thread,
 * AsyncTask workers and the SmartTaskLoader thread. userManager is assigned only in loadLocalData,
 * so methods that dereference it without a null check rely on that call having run first.
 */
public class EdoDataServiceImp extends Binder implements IEdoDataService {
    static final String TAG = EdoDataServiceImp.class.getSimpleName();
    /**
     * Listeners are weakly keyed, so a listener whose caller keeps no strong reference disappears
     * silently. The Integer value holds the flags passed to listen, but notifyDataChanged never
     * reads it; every registered listener receives every change code.
     */
    WeakHashMap<IEdoDataChanged, Integer> dataChangedListeners = null;
    WeakHashMap<IEdoDataCallback, Integer> dataCallbacks = null;
    /**
     * Callers of loadApplication waiting for the server load; notifyServerDataLoaded answers all
     * of them and then empties the map.
     */
    WeakHashMap<IEdoDataCallback, Integer> serverDataCallbacks = null;
    /**
     * Callers of storeServerData waiting for the single running EdoStoreDataHelper;
     * storeDataCallback answers and empties this map unless the result code is -7.
     */
    WeakHashMap<IEdoDataCallback, Integer> storeDataCallbacks = null;
    TaskManager taskManager = null;
    EdoConfig config = null;
    UserManager userManager = null;
    RecipeManager recipeManager = null;
    /**
     * Set on the main thread in LoadLocalDataAsync.onPreExecute and cleared in its onPostExecute.
     * While it is true, getManagedRecipe queues its caller, loadApplication and discoverLocal do
     * not start work, and getSmartTask defers an empty answer.
     */
    boolean  loadingLocalData = false;
    boolean loadingBuiltinData= false;
    boolean loadingCompletedTasks = false;
    boolean loadingScheduledTasks = false;
    /**
     * True from the moment loadApplication starts EdoLoadAppHelper until the non -7 branch of
     * loadApplicationCallback; blocks a second server load and makes getSmartTask defer an empty
     * answer.
     */
    boolean loadingServerData = false;
    boolean pending = false;

    /**
     * Coordinates the smart-list cache. smartTaskDirty asks for one more load after the current
     * one. loadingSmartTask is true from start() until filterRunnable runs. smartTaskSkipped
     * records that getSmartTask returned without answering, so the next finished load notifies
     * even if nothing changed.
     */
    private boolean smartTaskDirty;//prefetch dirty
    boolean loadingSmartTask = false;//true: is load smart task now
    boolean smartTaskSkipped = false;// call getSmartTask but don't return data

    /**
     * Raised by newUserLogedin and consumed once by loadApplicationCallback, which stores the
     * UserFirstTime preference and calls promptPremiumFree before lowering it again.
     */
    boolean firstTimeUser = false;
    Context context = null;
    /**
     * readCount and unreadCount are recomputed by filterRunnable at the end of each smart-task
     * load and returned as-is by the two count getters, so they lag behind database writes until
     * the next load finishes.
     */
    private int readCount = 0;
    private int unreadCount = 0;
    private final String purchaseLogTag = "EdoPurchase";

    /**
     * Set from the return value of EdoPurchaseRetry.retry and cleared in its completion callback,
     * so at most one purchase retry runs at a time.
     */
    boolean purchaseCheckRunning = false;

    WeakReference<IEdoDataCallback> pendingCallback = null;
    /**
     * Holds only the most recent getManagedRecipe caller seen during a local load; a later caller
     * replaces an earlier one, which then never gets an answer.
     */
    WeakReference<IEdoDataCallback> managedRecipeCallback = null;
    /**
     * Weak references for logout, completed and scheduled loads. A callback garbage-collected
     * before the work ends is skipped, and each slot is set back to null after delivery.
     */
    WeakReference<IEdoDataCallback> logoutCallback = null;
    WeakReference<IEdoDataCallback> completedTaskCallback = null;
    WeakReference<IEdoDataCallback> scheduledTaskCallback = null;

    /**
     * Cached smart-list result. It is null before the first accepted load, after
     * clearSmartTaskCache and after logout. filterRunnable replaces it only when hasTaskChanges
     * reports a difference, so an unchanged reload keeps the same list object.
     */
    private ArrayList<Task> smartTasks = null;

    /**
     * Maps taskId to lastUpdateDate for the list last stored in smartTasks; hasTaskChanges
     * compares each new load against it.
     */
    private HashMap<String, Long> taskUpdateDates = new HashMap<String, Long>();

    /**
     * These rejection flags are set by taskReject and live only as long as this instance; nothing
     * here persists or clears them. filterDisplayableTasks reads emailConnRejected and
     * connectionRejected to hide their task types for the rest of the session.
     */
    private boolean emailConnRejected = false;
    private boolean connectionRejected = false;
    private boolean autoTaskRejected = false;
    private boolean secondaryRejected = false;


    final long timeoutSeconds = 60;

    /**
     * Single slot shared by both getSmartTaskForB overloads and both JSON loaders. A second
     * request made before the first finishes overwrites it, and whichever loader finishes first
     * answers the stored callback and clears it.
     */
    private IEdoDataCallback smartTaskBCallback = null;

    // Constructor
    public EdoDataServiceImp(Context ctx) {
        // Only stores the context and creates the weak maps; no data is loaded until loadLocalData
        // or loadBuiltinData is called.
        context = ctx;
        dataChangedListeners = new WeakHashMap<IEdoDataChanged, Integer>();
        dataCallbacks = new WeakHashMap<IEdoDataCallback, Integer>();
        serverDataCallbacks = new WeakHashMap<IEdoDataCallback, Integer>();
        storeDataCallbacks = new WeakHashMap<IEdoDataCallback, Integer>();
    }

    /**
     * Adding the same listener again replaces its stored flags rather than registering it twice,
     * because WeakHashMap keys are unique.
     */
    @Override
    public void listen(IEdoDataChanged callback, int flags) {
        dataChangedListeners.put(callback, flags);
    }

    /**
     * Removes the listener whatever flags are passed; a listener that was never registered is a
     * no-op.
     */
    @Override
    public void disconnect(IEdoDataChanged callback, int flags) {
        dataChangedListeners.remove(callback);
    }

    @Override
    public void scheduleRefresh(int timeout) {
    }

    /**
     * Assigns userManager before starting the task because onPostExecute reads it on the main
     * thread; this is the only assignment of that field in the class.
     */
    public void loadLocalData() {
        userManager = UserManager.getInstance();
        new LoadLocalDataAsync().execute();
    }

    public void loadBuiltinData() {
        new LoadBuiltinDataAsync().execute();
    }

    /**
     * Background load of app configuration and recipe state. On success for a logged-in user it
     * answers any queued managed-recipe caller, starts a smart-task load and starts the server
     * load.
     */
    public class LoadLocalDataAsync extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the loading flag is already up by
            // the time any other main-thread call can observe the task.
            loadingLocalData = true;
        }

        @Override
        protected Integer doInBackground(Void... args) {
            // The app configuration load comes before EdoConfig.getInstance(), so config is read
            // only after EdoConfig2 has run.
            EdoConfig2.loadAppConfig(context);
            config = EdoConfig.getInstance();

            recipeManager = RecipeManager.getInstance();

            // Recomputes each recipe's active state from the freshly loaded configuration, then
            // removes obsolete smart-task rows before any smart-task load can read them.
            recipeManager.updateActiveState();

            EdoSmartTaskDAL.getInstance().clearObsoleteData();

            return 0;
        }

        @Override
        protected void onPostExecute(Integer errCode) {
            // Must be lowered before loadApplication below, since loadApplication refuses to start
            // a server load while loadingLocalData is true.
            loadingLocalData = false;
            // When the user is not logged in nothing is delivered, so a managed-recipe caller
            // queued during the load stays unanswered.
            if (userManager.isLogined()) {
                deliverManagedRecipe();
                // The local smart-task load starts before the server load, so the list can be
                // shown from the database while server data is still loading.
                prefetchSmartTask();
                loadApplication(0, null);
                onSmartTaskRefresh(0);
            }
        }
    }

    /**
     * Loads builtin recipes on a background thread; it assigns the same config and recipeManager
     * fields as LoadLocalDataAsync and does not coordinate with it.
     */
    public class LoadBuiltinDataAsync extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            loadingBuiltinData = true;
        }

        @Override
        protected Integer doInBackground(Void... args) {
            config = EdoConfig.getInstance();

            recipeManager = RecipeManager.getInstance();
            recipeManager.loadRecipesBuiltin();


            return 0;
        }

        @Override
        protected void onPostExecute(Integer errCode) {
            loadingBuiltinData = false;
        }
    }

    /**
     * Answers the caller queued by getManagedRecipe during the local load, using result code 1
     * like the direct path. The slot is cleared even when the weak reference has already been
     * collected.
     */
    private void deliverManagedRecipe() {
        if (null != managedRecipeCallback) {
            IEdoDataCallback cb = managedRecipeCallback.get();
            if (null != cb) {
                RecipeManager recipeManager = RecipeManager.getInstance();
                // Premium state is applied to the recipe manager before reading the managed list,
                // the same order used by both getManagedRecipe overloads.
                recipeManager.setRecipeForPremium(userManager.getAccessType());
                cb.callback(1, recipeManager.getManagedRecipe());
            }
            managedRecipeCallback = null;
        }
    }


    /**
     * Answers synchronously on the calling thread when no local load is running; otherwise the
     * callback is parked weakly and answered from LoadLocalDataAsync.onPostExecute through
     * deliverManagedRecipe.
     */
    @Override
    public void getManagedRecipe(IEdoDataCallback callback) {
        if (loadingLocalData) {
            managedRecipeCallback = new WeakReference<IEdoDataCallback>(callback);
        } else {
            EdoLog.i(TAG, "getManagedRecipe start");
            RecipeManager recipeManager = RecipeManager.getInstance();
            recipeManager.setRecipeForPremium(userManager.getAccessType());
            List<RecipeManager.ManagedRecipe> result = recipeManager.getManagedRecipe();
            EdoLog.i(TAG, "getManagedRecipe end");
            callback.callback(1, result);
            managedRecipeCallback = null;
        }
    }

    /**
     * Synchronous variant with no loading check; it reads whatever recipe state exists at the time
     * of the call.
     */
    @Override
    public List<RecipeManager.ManagedRecipe> getManagedRecipe() {
        EdoLog.i(TAG, "getManagedRecipe start");
        RecipeManager recipeManager = RecipeManager.getInstance();
        recipeManager.setRecipeForPremium(userManager.getAccessType());
        List<RecipeManager.ManagedRecipe> result = recipeManager.getManagedRecipe();
        EdoLog.i(TAG, "getManagedRecipe end");
        return result;
    }

    /**
     * Builds one row per recipe type listed in the local array whose doId is positive, with
     * isActive, title, taskType and a color resource, and answers with code 0 on the calling
     * thread.
     */
    @Override
    public void getRecipeNotifications(IEdoDataCallback callback) {
        int[] tasks = {2012};

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0, length = tasks.length; i < length; i++) {
            // The int type code is turned into its decimal string, e.g. 2012 becomes "2012",
            // because recipes and preferences are keyed by string here.
            String taskType = "" + tasks[i];

            Recipe r = RecipeManager.getInstance().getRecipeByType(taskType);
            if (r.doId > 0) {
                Map<String, Object> n = new HashMap<String, Object>();
                UserPreference pref = UserManager.getInstance().getPreference(taskType);
                Object isActive = null;
                if (pref != null && pref.doSettings != null) {
                    isActive = pref.doSettings.get("_taskNotifEnabled");
                }
                // instanceof is false for null, so a missing preference, a missing settings map or
                // a non-Boolean value all report isActive as true.
                if (isActive instanceof  Boolean) {
                    n.put("isActive", (Boolean)isActive);
                } else {
                    n.put("isActive", true);
                }
                n.put("title", r.displayName);
                n.put("taskType", taskType);
                n.put("color", context.getResources().getColor(R.color.edo_blue));
                list.add(n);
            }
        }
        callback.callback(0, list);
    }

    /**
     * Writes each row's isActive into the _taskNotifEnabled setting. A type with no stored
     * preference gets a new one through setDoSettings using the recipe's defaultEnable; an
     * existing one is edited in place and stamped as locally modified.
     */
    @Override
    public void saveRecipeNotifications(List<Map<String, Object>> list) {
        long nowTime = System.currentTimeMillis() / 1000;
        for (Map<String, Object> i : list) {
            // taskType is read back as text through concatenation; parseInt below needs it to be
            // decimal digits such as "2012".
            String taskType = "" + i.get("taskType");
            UserPreference pref = UserManager.getInstance().getPreference(taskType);
            if (pref == null || pref.doSettings == null) {
                int doId = Integer.parseInt(taskType);
                HashMap<String, Object> doSettings = new HashMap<String, Object>();
                doSettings.put("_taskNotifEnabled", i.get("isActive"));

                Recipe recipe = RecipeManager.getInstance().getRecipeByType(taskType);
                boolean defaultActive = recipe.defaultEnable;

                UserManager.getInstance().setDoSettings(doId, defaultActive, doSettings, null);
            } else {
                pref.doSettings.put("_taskNotifEnabled", i.get("isActive"));
                // Stamp is in seconds, matching the other timestamps in this class.
                pref.locallyModifiedTime = nowTime;
            }
        }
        // Preferences are persisted and pushed to the server once after the loop rather than once
        // per row.
        UserManager.getInstance().persistPref();
        storeDataInBackground();
    }

    /**
     * Answers immediately with the cached list when it is non-empty or when no load is running.
     * Otherwise nothing is called back. The caller then learns of the finished load only through a
     * listener registered with listen, because filterRunnable notifies when smartTaskSkipped is
     * set.
     */
    @Override
    public void getSmartTask(IEdoSmartTaskCallback callback) {
        EdoLog.d(TAG, "getSmartTask callback=" + callback);
        if (callback != null) {
            // Turning a null cache into an empty list guarantees that a callback answered here
            // never receives null.
            if (smartTasks == null) {
                smartTasks = new ArrayList<Task>();
            }
            if (smartTasks.isEmpty() && (loadingLocalData || loadingSmartTask || loadingServerData)) {//no task yet and still loading: remember the skipped callback
                smartTaskSkipped = true;
                EdoLog.d(TAG, "Skip getTask callback for no task");
                EdoLog.d(TAG, "isLoadingLocalData = " + loadingLocalData + ", isLoadingSmartTask = " +loadingSmartTask + ", isLoadingServerData = " +loadingServerData );
            } else {//call back immediately
                EdoLog.d(TAG, "getSmartTask call back directly: ");
                // The flag is cleared only when a caller is actually answered, so after a skip
                // every finished load keeps notifying until some getSmartTask call returns data.
                smartTaskSkipped = false;
                callback.callback(0, smartTasks, null);
            }
        }
    }

    /**
     * Coalesces requests: while a load runs, further calls only mark the cache dirty. For example,
     * three calls during one load produce exactly one extra reload, started by prefetchIfDirty
     * when the current load finishes.
     */
    private void prefetchSmartTask() {
        if(this.loadingSmartTask){//loading task skip
            EdoLog.d(TAG, "prefetchSmartTask skip loading and set dirty");
            this.smartTaskDirty= true;
        } else {//re load task
            EdoLog.d(TAG, "prefetchSmartTask start loading");
            SmartTaskLoader smartTaskLoader = new SmartTaskLoader();
            smartTaskLoader.start();
        }
    }

    /**
     * Emptying taskUpdateDates as well as smartTasks makes the next non-empty load count as
     * changed, so listeners hear about it. Listeners are told now with change code 64.
     */
    private void clearSmartTaskCache() {
        this.smartTasks = null;
        this.taskUpdateDates.clear();

        notifyDataChanged(true, 64, 0, null, null);
    }

    /**
     * The reload is posted to the main thread instead of started inline, so it begins only after
     * the current filterRunnable has returned.
     */
    private void prefetchIfDirty(){
        if ( this.smartTaskDirty ){
            AQUtility.post(new Runnable() {
                @Override
                public void run() {
                    prefetchSmartTask();
                }
            });
        }
    }

    /**
     * Reports true unless the new list has the same size as the stored map and every task id maps
     * to an equal lastUpdateDate. With stored {a:100, b:200} and a new list a(100), b(201), it
     * returns true. Two empty collections compare as unchanged, so a first load that finds no
     * tasks leaves smartTasks as it was and notifies only if a caller was skipped.
     */
    private boolean hasTaskChanges(List<Task> taskList){
        boolean changed = true;

        if ( taskList.size() == this.taskUpdateDates.size() ){
            changed = false;
            for(Task t: taskList){
                Long lastDate = this.taskUpdateDates.get(t.taskId);
                if ( lastDate == null || lastDate.longValue() != t.lastUpdateDate ){
                    changed = true;
                    break;
                }
            }
        }

        return changed;
    }

    private void onSmartTaskRefresh(int reason) {
    }

    // Drops tasks that should not be shown; obsolete ones are also marked discarded in the database.
    private List<Task> filterDisplayableTasks(List<Task> srcList){
        // Each task ends in one of three ways. A continue hides it for this load only and leaves
        // the database untouched. Setting delete writes it back as expired so later loads drop it.
        // Otherwise it is kept in the returned list.
        List<Task> bucket = new ArrayList<Task>();
        long now = System.currentTimeMillis() / 1000;

        for(Task t: srcList){
            boolean delete = false;
            // The two direction task types are hidden whenever
            // EdoDirectionHelper.shouldShowDirectionTask rejects them.
            if (t.taskType == 2002 || t.taskType == 2003) {
                if (!EdoDirectionHelper.shouldShowDirectionTask(t)) {
                    continue;
                }
            } else if (t.taskType == 2011) {// weather task
                // Hidden unless the payload has both currTemp and condition; even then it is
                // hidden when city is the string "unknown".
                if(t.payload.containsKey("currTemp") && t.payload.containsKey("condition")) {// currentTemp and condition must present
                    Object obj = t.payload.get("city");
                    if(obj != null && "unknown".equals(obj))
                        continue;//city is "unknown"
                }else {
                    continue;//currentTemp or condition not exist
                }
            } else if (t.taskType == 1002) {
                // Type 1002 is expired on every load that finds it.
                delete = true;
            } else if (t.taskType == 2064) {
                // Type 2064 is expired when TaskUtils.shouldDisplay rejects it.
                if (!TaskUtils.shouldDisplay(t)) {
                    delete = true;
                }
            } else if (t.taskType == 2082) {
                // Only for access types above 0, a 2082 task whose announcementId equals goPremium
                // is expired; other announcements are kept.
                if(userManager.getAccessType() > 0){
                    Object annoId = t.payload.get("announcementId");
                    if(annoId != null && "goPremium".equals(annoId) ){
                        delete = true;
                    }
                }
            } else if (t.taskType == 5456) {
                // Kept only when the access type is 0 and both other checks pass; any failing
                // condition expires the task.
                boolean enabled = getAccessType() == 0 && EdoUtilities.isEvernoteInstalled()
                        && EdoConfig.getInstance().isEvernotePromo();
                if(! enabled) delete = true;
            } else if (t.taskType == 2083) {
                // Hidden while the due date is more than 14400 seconds ahead. With due = now +
                // 20000 it is skipped; with due = now + 3600 or a past due date, the difference is
                // at most 14400 and it is kept.
                if(t.dueDate - now > 14400) continue;//more than 4 hours away
            } else if (t.taskType == 5467 || t.taskType == 5505){
                // Types 5467 and 5505 are expired for any access type above 0.
                if (userManager.getAccessType() > 0) {
                    delete = true;
                }
            } else if (t.taskType == 5495) {
                // Hidden for the session after a rejection. Otherwise expired once the email
                // connection count reaches 1 or inputStream exceeds 1; with count 0 and
                // inputStream 1 it is kept.
                if (emailConnRejected) continue;
                int count = userManager.getEmailConnCount();
                if (count >= 1 || t.inputStream > 1) delete = true;
                else if(count >= 2) delete = true;
            } else if (t.taskType == 5496) {
                // Hidden after a rejection in this session; otherwise expired once connection type
                // 2 is connected or inputStream exceeds 1.
                if (connectionRejected) continue;
                if (userManager.isConnected(2)) {
                    delete = true;
                } else if (t.inputStream > 1) delete = true;
            } else if (t.taskType == 5501) {
                // Types 5501 and 5502 are expired on every load.
                delete = true;
            } else if (t.taskType == 5502) {
                delete = true;
            } else if (t.taskType == 10) {
                // Hidden when the first element returned by isAutoAddContact is true or the
                // payload already carries savedToLocal.
                if (TaskManager.isAutoAddContact()[0] || t.payload.containsKey("savedToLocal")) continue;
            } else if (t.taskType == 5488) {
                // Hidden unless the state is proposed or open, and also hidden whenever
                // autoLogEmailToSalesforce returns true.
                int statusType = t.getState();
                if ((statusType != Task.TaskProposedState && statusType != Task.TaskOpenState) || TaskManager.autoLogEmailToSalesforce()) continue;
            }

            if(delete){
                // Expiring sets state, both update stamps and expiry to the same second and writes
                // the whole task; this runs on the loader thread, once per task.
                EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
                t.state = Task.TaskExpiredState;
                t.lastUpdateDate = now;
                t.lastUpdateTime = now;
                t.expiryDate = now;
                dal.updateTask(t);
            }else {//the task don't need to to delete, add to the return list
                bucket.add(t);
            }
        }

        return bucket;
    }

    /**
     * Chooses the source by cache state: before the first accepted load it queries the database,
     * afterwards it filters the in-memory smart list. Either way the answer arrives on the main
     * thread through notifyTaskJsonLoaded.
     */
    @Override
    public void getSmartTaskForB(String version, IEdoDataCallback callback) {
        EdoLog.d(TAG, "getTask callback=" + callback);
        if (callback != null) {
            this.smartTaskBCallback = callback;
            if (smartTasks == null) {
                new DbTaskJsonLoader().execute(new String[]{version});
            } else {
                new CachedTaskJsonLoader().execute(new String[]{version});
            }
        }
    }

    /**
     * The overload without a version always reads from the database, whatever the cache holds.
     */
    @Override
    public void getSmartTaskForB(IEdoDataCallback callback) {
        EdoLog.d(TAG, "getTask callback=" + callback);
        if (callback != null) {
            this.smartTaskBCallback = callback;
            new DbTaskJsonLoader().execute(new String[0]);
        }
    }

    /**
     * One load cycle. loadRunnable runs on a new thread and fills filteredTasks and updatedCount;
     * filterRunnable, posted to the main thread, publishes them. Each start() needs a new
     * instance, because these fields belong to the loader object.
     */
    class SmartTaskLoader{
        int updatedCount;
        ArrayList<Task> filteredTasks;

        Runnable loadRunnable = new Runnable(){
            @Override
            public void run() {
                EdoLog.d(TAG, "load smart task in new thread");
                EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
                EdoLog.d(TAG, "Got EdoSmartTaskDAL");
                // Called ahead of the database query on every load.
                TaskUtils.setAnnouncementTask(1, userManager.isTemporaryAccount());
                EdoLog.d(TAG, "load smart start before query DB");
                // The full task set is read, then display filtering runs (which may write
                // expiries), then the smart-list rules with no size cap.
                ArrayList<Task> totalTasks = dal.getTask();
                EdoLog.d(TAG, "Get task list = " + totalTasks.size());
                List<Task> displayableTasks = filterDisplayableTasks(totalTasks);

                TaskManager taskManager = TaskManager.getInstance();
                long now = System.currentTimeMillis()/1000;
                filteredTasks = taskManager.filterBySmartListRules(displayableTasks, Integer.MAX_VALUE);
                // The state update is applied to the unfiltered totalTasks list, and its count is
                // kept in updatedCount.
                updatedCount = dal.updateTasksState(totalTasks, now);

                // Formatting and payload preparation happen on the worker thread, so the
                // main-thread part only compares and swaps lists.
                for(Task t: filteredTasks){
                    prepareTaskPayload(t);
                    t.formatTitle();
                    t.formatSubtitle();
                }

                EdoLog.d(TAG, "Get filtered list = " + filteredTasks.size());

                AQUtility.post(filterRunnable);
            }
        };

        /**
         * Lowers the dirty flag before raising loadingSmartTask, so any prefetch that arrives
         * during this load marks dirty again and causes one follow-up reload.
         */
        public void start() {
            smartTaskDirty = false;
            loadingSmartTask = true;
            EdoLog.d(TAG, "Start to load smart task");
            // Each load uses a fresh plain Thread rather than an AsyncTask or executor.
            Thread loader = new Thread(loadRunnable);
            loader.start();
        }

        Runnable filterRunnable = new Runnable(){
            @Override
            public void run(){
                // Compares against the ids and dates of the list last published, before
                // taskUpdateDates is refilled below.
                boolean  changed = hasTaskChanges(filteredTasks);
                if (changed) {
                    taskUpdateDates.clear();
                    for(Task t: filteredTasks){
                        taskUpdateDates.put(t.taskId, t.lastUpdateDate);
                    }
                    // The published list is the loader's own ArrayList, so later loads never
                    // mutate a list already handed to callers.
                    smartTasks = filteredTasks;
                }
                // Counts are rebuilt from filteredTasks even when the list did not change. For
                // example, three proposed, two open and one other state give unread 3 and read 2.
                unreadCount = 0;
                readCount = 0;
                for (Task t : filteredTasks) {
                    if (t.state == Task.TaskProposedState) {
                        unreadCount++;
                    } else if (t.state == Task.TaskOpenState) {
                        readCount++;
                    }
                }
                // Lowered before notifying, so a listener that calls getSmartTask in response is
                // answered instead of being skipped again.
                loadingSmartTask = false;

                EdoLog.d(TAG, "Load Smart Task finished taskChanged = " + changed);
                // Listeners hear code 64 only when the list changed or a getSmartTask caller was
                // left unanswered.
                if (changed || smartTaskSkipped) {
                    onSmartTaskListReady(smartTasks);
                    notifyDataChanged(true, 64, 0, null, null);
                }
                // Runs after notification, so a reload requested during this load starts only once
                // this result is published.
                prefetchIfDirty();//check is dirty,load task again

                if (updatedCount > 0) {
                }
            }
        };
    }

    /**
     * Builds the JSON answer for getSmartTaskForB from the database. It reads tasks of the types
     * in EdoTaskB.taskTypeB, applies filterBySmartListRules2 and maps each task with
     * EdoTaskB.taskMap, dropping null maps.
     */
    class DbTaskJsonLoader extends AsyncTask {
        private List<Task> dbTasks;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return buildTaskJsonFromDb((String[])args);
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyTaskJsonLoaded((String)result);
        }

        /**
         * Returns null rather than an empty JSON array when no task survives filtering, so the
         * callback must handle a null string.
         */
        protected String buildTaskJsonFromDb(String... args) {
            List bTaskTypes = Arrays.asList(EdoTaskB.taskTypeB);
            dbTasks = EdoSmartTaskDAL.getInstance().getTasksByTypes(bTaskTypes);
            TaskManager taskManager = TaskManager.getInstance();
            String version = args != null && args.length > 0 ? args[0] : null;
            ArrayList<Task> filteredTasks = taskManager.filterBySmartListRules2(dbTasks, Integer.MAX_VALUE);

            List<Object> list = new ArrayList<Object>();
            if (filteredTasks != null && filteredTasks.size() > 0) {
                for (Task t : filteredTasks) {
                    HashMap<String, Object> taskMap = EdoTaskB.taskMap(t);
                    if (taskMap != null) {
                        list.add(taskMap);
                    }
                }
            }
            String result = null;
            if (list.size() > 0) {
                result = EdoUtilities.objToJsonString(list);
            }
            return result;
        }

        /**
         * Runs on the main thread; answers the shared slot with code 0 and clears it, so a second
         * finished loader finds nothing to answer.
         */
        protected void notifyTaskJsonLoaded(String result) {
            if (smartTaskBCallback != null) {
                smartTaskBCallback.callback(0, result);
            }
            smartTaskBCallback = null;
        }
    }

    /**
     * Builds the same JSON shape as DbTaskJsonLoader but from the cached smart list, keeping only
     * tasks whose type is listed in EdoTaskB.taskTypeB.
     */
    class CachedTaskJsonLoader extends AsyncTask {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return buildTaskJsonFromCache((String[])args);
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyTaskJsonLoaded((String)result);
        }

        protected String buildTaskJsonFromCache(String... args) {
            if (args != null) {
                String version = args[0];
            }
            // Takes the reference to the cached list at the time the background work runs; a later
            // swap in filterRunnable does not affect this pass.
            ArrayList<Task> filteredTasks = smartTasks;
            List<Object> list = new ArrayList<Object>();
            if (filteredTasks != null && filteredTasks.size() > 0) {
                List bTaskTypes = Arrays.asList(EdoTaskB.taskTypeB);
                for (Task t : filteredTasks) {
                    if (bTaskTypes.contains(t.taskType)) {
                        HashMap<String, Object> taskMap = EdoTaskB.taskMap(t);
                        if (taskMap != null) {
                            list.add(taskMap);
                        }
                    }
                }
            }
            String result = null;
            if (list.size() > 0) {
                result = EdoUtilities.objToJsonString(list);
            }
            return result;
        }

        protected void notifyTaskJsonLoaded(String result) {
            if (smartTaskBCallback != null) {
                smartTaskBCallback.callback(0, result);
            }
            smartTaskBCallback = null;
        }
    }

    /**
     * Starts a load only when none is running. A caller arriving during a running load is neither
     * queued nor answered.
     */
    @Override
    public void getScheduledTask(IEdoDataCallback callback) {
        EdoLog.d(TAG, "getScheduledTask isLoading=" + loadingScheduledTasks);
        if (callback != null) {
            if (!loadingScheduledTasks) {
                scheduledTaskCallback = new WeakReference<IEdoDataCallback>(callback);
                ScheduledTasksLoader loader = new ScheduledTasksLoader();
                loader.execute(new Void[0]);
            }
        }
    }

    /**
     * The flag is raised in onPreExecute and lowered at the end of onPostExecute, both on the main
     * thread, and brackets exactly one database query.
     */
    class ScheduledTasksLoader extends AsyncTask {
        @Override
        protected void onPreExecute() {
            loadingScheduledTasks = true;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return queryScheduledTasks((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyScheduledTasksLoaded((ArrayList<Task>) result);
        }

        /**
         * Formats each task's card on the worker thread before the list reaches the callback.
         */
        protected ArrayList<Task> queryScheduledTasks(Void... args) {
            EdoSmartTaskDAL taskDAL = EdoSmartTaskDAL.getInstance();
            ArrayList<Task> tasks = taskDAL.getScheduledTask();
            for (Task t : tasks) {
                t.formatCard();
            }
            return tasks;
        }

        static final int SUCCESS = 0;

        /**
         * Delivers success code 0 to the weakly held caller if it still exists, then clears the
         * slot and the loading flag, so the next getScheduledTask starts a fresh load.
         */
        protected void notifyScheduledTasksLoaded(ArrayList<Task> tasks) {
            if (null != scheduledTaskCallback) {
                IEdoDataCallback cb = scheduledTaskCallback.get();
                if (null != cb) {
                    EdoLog.d(TAG, "LoadScheduledTask callback=" + cb.toString());
                    cb.callback(SUCCESS, tasks);
                }
                scheduledTaskCallback = null;
            }
            loadingScheduledTasks = false;
        }
    }

    /**
     * Same single-flight rule as getScheduledTask: a caller arriving while a completed-task load
     * runs is dropped without an answer.
     */
    @Override
    public void getCompletedTask(IEdoDataCallback callback) {
        EdoLog.d(TAG, "getCompletedTask isLoading=" + loadingCompletedTasks);
        if (callback != null) {
            if (!loadingCompletedTasks) {
                completedTaskCallback = new WeakReference<IEdoDataCallback>(callback);
                CompletedTasksLoader loader = new CompletedTasksLoader();
                loader.execute(new Void[0]);
            }
        }
    }

    class CompletedTasksLoader extends AsyncTask {
        @Override
        protected void onPreExecute() {
            loadingCompletedTasks = true;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return queryCompletedTasks((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyCompletedTasksLoaded((ArrayList<Task>) result);
        }

        /**
         * Formats both subtitle and card for each completed task on the worker thread.
         */
        protected ArrayList<Task> queryCompletedTasks(Void... args) {
            EdoSmartTaskDAL taskDAL = EdoSmartTaskDAL.getInstance();
            ArrayList<Task> tasks = taskDAL.getCompletedTask();
            for (Task t : tasks) {
                t.formatSubtitle();
                t.formatCard();
            }
            return tasks;
        }

        static final int SUCCESS = 0;

        /**
         * Answers the weakly held caller with code 0, then frees the slot and the flag for the
         * next load.
         */
        protected void notifyCompletedTasksLoaded(ArrayList<Task> tasks) {
            if (null != completedTaskCallback) {
                IEdoDataCallback cb = completedTaskCallback.get();
                if (null != cb) {
                    EdoLog.d(TAG, "LoadCompletedTask callback=" + cb.toString());
                    cb.callback(SUCCESS, tasks);
                }
                completedTaskCallback = null;
            }
            loadingCompletedTasks = false;
        }
    }

    /**
     * With no callback it queries and formats on the calling thread and returns the list, also
     * applying the recipe's screen title when the recipe exists. With a callback it runs the query
     * on an AsyncTask, returns null at once, and the async path does not set screen titles.
     */
    @Override
    public ArrayList<Task> getSmartTaskByType(int doId, int maxCount, Object param, IEdoSmartTaskCallback callback) {
        Recipe recipe = RecipeManager.getInstance().getRecipeByType("" + doId);
        if (callback == null) {
            EdoSmartTaskDAL taskDAL = EdoSmartTaskDAL.getInstance();
            ArrayList<Task> tasks = taskDAL.getSmartTaskByType(doId, maxCount);
            for (Task t : tasks) {
                t.formatSubtitle();
                t.formatTitle();
                prepareTaskPayload(t);
                if (recipe != null) {
                    t.screenTitle = recipe.screenTitle;
                    t.formatScreenTitle();
                }
            }
            return tasks;
        } else {
            // Local class capturing doId, maxCount, param and callback from the enclosing call.
            class TasksByTypeLoader extends AsyncTask {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Object doInBackground(Object[] args) {
                    return queryTasksByType((Void[]) args);
                }

                @Override
                protected void onPostExecute(Object result) {
                    notifyTasksByTypeLoaded((ArrayList<Task>) result);
                }

                protected ArrayList<Task> queryTasksByType(Void... args) {
                    EdoSmartTaskDAL taskDAL = EdoSmartTaskDAL.getInstance();
                    ArrayList<Task> tasks = taskDAL.getSmartTaskByType(doId, maxCount);
                    for (Task t : tasks) {
                        t.formatSubtitle();
                        t.formatTitle();
                        prepareTaskPayload(t);
                    }
                    return tasks;
                }

                /**
                 * Hands param back unchanged with code 0 so the caller can match the answer to its
                 * request.
                 */
                protected void notifyTasksByTypeLoaded(ArrayList<Task> tasks) {
                    callback.callback(0, tasks, param);
                }
            }
            new TasksByTypeLoader().execute(new Void[0]);
            return null;
        }
    }

    @Override
    public List<Task> getTasksByType(int doId) {
        // Returns raw rows from the DAL with no title, subtitle or payload formatting.
        return EdoSmartTaskDAL.getInstance().getTasksByType(doId);
    }

    /**
     * Same sync-or-async split as getSmartTaskByType: null callback returns formatted tasks
     * directly, otherwise the answer comes later on the main thread and the method returns null.
     */
    @Override
    public List<Task> getReminderTasks(IEdoSmartTaskCallback callback) {
        if (callback == null) {
            EdoSmartTaskDAL taskDAL = EdoSmartTaskDAL.getInstance();
            List<Task> tasks = taskDAL.getReminderTasks();
            for (Task t : tasks) {
                t.formatSubtitle();
                t.formatTitle();
            }
            return tasks;
        } else {
            class ReminderTasksLoader extends AsyncTask {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Object doInBackground(Object[] args) {
                    return queryReminderTasks((Void[]) args);
                }

                @Override
                protected void onPostExecute(Object result) {
                    notifyReminderTasksLoaded((List<Task>) result);
                }

                protected List<Task> queryReminderTasks(Void... args) {
                    EdoSmartTaskDAL taskDAL = EdoSmartTaskDAL.getInstance();
                    List<Task> tasks = taskDAL.getReminderTasks();
                    for (Task t : tasks) {
                        t.formatSubtitle();
                        t.formatTitle();
                    }
                    return tasks;
                }

                protected void notifyReminderTasksLoaded(List<Task> tasks) {
                    callback.callback(0, tasks, null);
                }
            }
            new ReminderTasksLoader().execute(new Void[0]);
            return null;
        }
    }

    /**
     * The synchronous path returns rows without formatting, while the async path formats subtitles
     * before answering; callers see different text depending on which path they use.
     */
    @Override
    public List<Task> getCompletedReminders(IEdoSmartTaskCallback callback) {
        if (callback == null) {
            EdoSmartTaskDAL taskDAL = EdoSmartTaskDAL.getInstance();
            List<Task> tasks = taskDAL.getCompletedReminders();
            return tasks;
        } else {
            class CompletedRemindersLoader extends AsyncTask {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Object doInBackground(Object[] args) {
                    return queryCompletedReminders((Void[]) args);
                }

                @Override
                protected void onPostExecute(Object result) {
                    notifyCompletedRemindersLoaded((List<Task>) result);
                }

                protected List<Task> queryCompletedReminders(Void... args) {
                    EdoSmartTaskDAL taskDAL = EdoSmartTaskDAL.getInstance();
                    List<Task> tasks = taskDAL.getCompletedReminders();
                    for (Task t : tasks) {
                        t.formatSubtitle();
                    }
                    return tasks;
                }

                protected void notifyCompletedRemindersLoaded(List<Task> tasks) {
                    callback.callback(0, tasks, null);
                }
            }
            new CompletedRemindersLoader().execute(new Void[0]);
            return null;
        }
    }

    /**
     * The caller is registered before the running check, so a caller arriving during a store joins
     * it and is answered when that store finishes. storingData allows at most one
     * EdoStoreDataHelper started from here at a time.
     */
    @Override
    public void storeServerData(IEdoDataCallback callback) {
        if (callback != null) {
            storeDataCallbacks.put(callback, 0);
        }
        if (storingData) {
            EdoLog.i(TAG, "storeServerData isStoringData=" + storingData);
        } else {
            EdoStoreDataHelper helper = new EdoStoreDataHelper(storeDataCallback);
            storingData = true;
            helper.execute();
        }
    }

    /**
     * Starts a new store on every call, independent of storingData and storeServerData. Its result
     * is only logged, so storeDataCallbacks are not answered by it.
     */
    private void storeDataInBackground() {
        EdoOpHelperCallback cb = new EdoOpHelperCallback() {
            @Override
            public void callback(int request, int errCode, String msg, HashMap<String, Object> result) {
                EdoLog.d(TAG, "storeDataCallback result = " + errCode);
            }
        };
        EdoStoreDataHelper storeDataHelper = new EdoStoreDataHelper(cb);
        storeDataHelper.execute();
    }

    /**
     * Each waiting caller is posted to the main thread with the same code and result. The map is
     * emptied right away; the posted runnables hold their own strong references, so no caller is
     * lost.
     */
    private void notifyServerDataLoaded(int success, Object result) {
        for (final IEdoDataCallback cb : serverDataCallbacks.keySet()) {
            AQUtility.post(new Runnable() {
                @Override
                public void run() {
                    EdoLog.d(TAG, "load server data : " + cb.toString() + " ret = " + success);
                    cb.callback(success, result);
                }
            });
        }
        serverDataCallbacks.clear();
    }

    /**
     * Completion of the server load. Code -7 only rebuilds the smart list and leaves waiting
     * callers and loadingServerData as they are. Any other code answers waiting callers, lowers
     * the loading flag, reloads the list, handles first-time setup and posts the purchase and
     * upgrade checks.
     */
    EdoOpHelperCallback loadApplicationCallback = new EdoOpHelperCallback() {
        @Override
        public void callback(int request, int errCode, String msg, HashMap<String, Object> result) {
            EdoLog.d(TAG, "loadApplication result = " + errCode);
            if(errCode == -7){
                prefetchSmartTask();
                onSmartTaskRefresh(0);
            } else {
                // Positive codes are reported to callers as 0, while 0 and negatives pass through:
                // 3 becomes 0 and -2 stays -2.
                int ret = errCode > 0 ? 0 : errCode;
                notifyServerDataLoaded(ret, null);
                loadingServerData = false;
                prefetchSmartTask();
                // Listeners get change code 8 only for non-negative results.
                if (errCode >= 0) {
                    notifyDataChanged(true, 8, 0, null, null);
                }
                if (firstTimeUser) {
                    EdoUtilities.setPref("UserFirstTime", "1");
                    promptPremiumFree();
                    firstTimeUser = false;
                }
                // The purchase, congratulation and upgrade checks are posted, so they run after
                // this callback has returned and in that fixed order.
                AQUtility.post(new Runnable(){
                    @Override
                    public void run() {
                        checkPurchaseRetry();
                        checkPremiumCongratulation();
                        checkUpgradeToken();
                    }
                });
                notifyInvalidAccounts();
                onSmartTaskRefresh(0);
            }
        }
    };

    /**
     * Completion of a storeServerData run. For any code other than -7 it posts the code to each
     * waiting caller, empties the map and lowers storingData, so the next storeServerData can
     * start a new helper.
     */
    private EdoOpHelperCallback storeDataCallback = new EdoOpHelperCallback() {
        @Override
        public void callback(int request, int errCode, String msg, HashMap<String, Object> result) {
            if(errCode != -7 ){
                EdoLog.d(TAG, "storeDataCallback result = " + errCode);
                for (final IEdoDataCallback cb : storeDataCallbacks.keySet()) {
                    AQUtility.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.callback(errCode, null);
                        }
                    });
                }
                storeDataCallbacks.clear();
                storingData = false;
            }
        }
    };

    private boolean storingData = false;

    /**
     * Returns whether any listener was registered. With async true each listener gets its own
     * runnable on the main thread; with false they are called on the current thread in key order.
     * Every call in this class passes true.
     */
    private boolean notifyDataChanged(boolean async, final int what, final int arg, final String id, final Map<String, Object> extra) {
        boolean ret = false;
        if (!dataChangedListeners.isEmpty()) {
            ret = true;
            if (async) {
                for (final IEdoDataChanged listener : dataChangedListeners.keySet()) {
                    AQUtility.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.callback(what, arg, id, extra);
                        }
                    });
                }
            } else {
                for (IEdoDataChanged listener : dataChangedListeners.keySet()) {
                    listener.callback(what, arg, id, extra);
                }
            }
        }
        return ret;
    }

    /**
     * Sends a JSON-RPC 2.0 request with method scheduleAction, carrying the task's type, id,
     * payload and the current access token, to the scheduleAction path of the server URL. The
     * request runs asynchronously through AQuery, and this method returns before it completes.
     */
    private void sendTaskToScheduler(Task task) {
        EdoLog.v(TAG, "updateTaskToScheduler");
        HashMap<String, Object> params = new HashMap<String, Object>();
        String id = "1";
        String jsonrpc = "2.0";
        String method = "scheduleAction";

        params.put("id", id);
        params.put("jsonrpc", jsonrpc);
        params.put("method", method);

        HashMap<String, Object> obj = new HashMap<String, Object>();
        obj.put("doId", task.taskType);
        obj.put("taskId", task.taskId);
        obj.put("accessToken", UserManager.getInstance().getEdoAccessToken());
        obj.put("payload", task.payload);

        params.put("params", obj);

        try {
            String jsonRequest = EdoUtilities.objToJsonString(params);
            // The JSON is wrapped as a UTF-8 StringEntity and passed under AQuery's %entity key,
            // which sends it as the raw request body.
            StringEntity entity = new StringEntity(jsonRequest, "UTF-8");
            HashMap<String, Object> ajaxParams = new HashMap<String, Object>();
            ajaxParams.put("%entity", entity);

            EdoAjaxCallback edoAjaxCallback = new EdoAjaxCallback() {
                @Override
                public void callback(String url, Object object, AjaxStatus status) {
                    handleResponse(url, (String) object, status);
                }

                public void handleResponse(String url, String json, AjaxStatus status) {
                }
            };
            ((AjaxCallback) ((AjaxCallback) edoAjaxCallback.url(EdoEnvironment.getServerUrl()
                    + "/execution/executeActions/scheduleAction")).type(String.class)).params(ajaxParams);
            edoAjaxCallback.async(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true only when task.accept() succeeds and the state write changes exactly one row.
     * needNotify is not used here: listeners are not told and nothing is pushed to the server, and
     * the cache reload is skipped for type 2082.
     */
    @Override
    public boolean taskAccept(Task task, boolean needNotify) {
        EdoLog.d(TAG, "taskAccept");
        boolean res = false;
        boolean ret = task.accept();
        if (ret) {
            EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
            if (dal.updateTaskState(task) == 1) {
                res = true;
                if (task.taskType != 2082) {
                    prefetchSmartTask();
                }
            }
        }
        return res;
    }

    /**
     * Writes the open state by id without loading the task. Returns false only when the row count
     * is not exactly 1; the reload and change code 1 happen only when needNotify is set.
     */
    @Override
    public boolean taskAccept(String taskId, int taskType, boolean needNotify) {
        EdoLog.d(TAG, "taskAccept");
        boolean ret = true;
        if (EdoSmartTaskDAL.getInstance().updateTaskState(taskId, Task.TaskOpenState) == 1) {
            if (needNotify) {
                prefetchSmartTask();
                notifyDataChanged(true, 1, 0, null, null);
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * task.reject() changes the in-memory state first, then type-specific side effects run and the
     * state is written. Only when exactly one row changed does it push to the server, reload the
     * cache and, if needNotify is set, send change code 1.
     */
    @Override
    public boolean taskReject(Task task, boolean needNotify){
        boolean ret = false;
        task.reject();
        EdoLog.d(TAG,"taskReject title=" + task.title);
        int result = 0;
        // The rejected contact's name, company, account name and account type are recorded as
        // excluded from duplicate detection, with null values stored as empty strings.
        if(task.taskType == 7) {
            Object name = task.payload.get("name");
            Object company = task.payload.get("organization");
            Object accountName = task.payload.get("sourceName");
            Object accountType = task.payload.get("accountType");
            ContentValues cv = new ContentValues();
            cv.put("contact_name", (name == null) ? "" : name.toString());
            cv.put("company", (company == null) ? "" : company.toString());
            cv.put("account_name", (accountName == null) ? "" : accountName.toString());
            cv.put("account_type", (accountType == null) ? "" : accountType.toString());
            EdoContactDuplicateExcludedDAL.insert(cv);
            result = EdoSmartTaskDAL.getInstance().updateTaskState(task);
        } else if(task.taskType == 2077){
            // Every entry in the duplicates list is recorded the same way in one batch insert;
            // when the payload has no such list, only the state is written.
            ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>)task.payload.get("duplicates");
            if(list != null) {
                List<ContentValues> cvs = new ArrayList<ContentValues>();
                for (Map<String, Object> i : list) {
                    Object name = i.get("name");
                    Object company = i.get("organization");
                    Object accountName = i.get("sourceName");
                    Object accountType = i.get("accountType");
                    ContentValues cv = new ContentValues();
                    cv.put("contact_name", (name == null) ? "" : name.toString());
                    cv.put("company", (company == null) ? "" : company.toString());
                    cv.put("account_name", (accountName == null) ? "" : accountName.toString());
                    cv.put("account_type", (accountType == null) ? "" : accountType.toString());
                    cvs.add(cv);
                }
                EdoContactDuplicateExcludedDAL.insert(cvs);
            }
            result = EdoSmartTaskDAL.getInstance().updateTaskState(task);
        }else if(task.taskType == 5495){
            // Session-only flags; the two checked by filterDisplayableTasks keep these task types
            // hidden until the instance is recreated.
            this.emailConnRejected = true;
            result = EdoSmartTaskDAL.getInstance().updateTaskState(task);
        }else if(task.taskType == 5496){
            connectionRejected = true;
            result = EdoSmartTaskDAL.getInstance().updateTaskState(task);
        }else if(task.taskType == 5500){
            secondaryRejected = true;
            result = EdoSmartTaskDAL.getInstance().updateTaskState(task);
        }else if(task.taskType == 5501){
            this.autoTaskRejected = true;
            result = EdoSmartTaskDAL.getInstance().updateTaskState(task);
        } else {
            if (task.taskType == 2012) {
                // The scheduled alarm is removed only when a reminder value other than -1 is set.
                if (task.reminder != -1) {//have reminder
                    EdoScheduledHelper.remove(context, task.getTaskId());
                }
            } else if (task.taskType == 2083) {
                EdoScheduledHelper.remove(context, task.getTaskId());
            } else if (task.taskType == 2002 || task.taskType == 2003) {
                // Rejecting a direction task also turns the matching recipe off, recomputes its
                // active state and persists preferences.
                userManager.setDoSettings(task.taskType, false, null);
                recipeManager.updateActiveState(task.taskType);
                userManager.persistPref();
            }
            result = EdoSmartTaskDAL.getInstance().updateTaskState(task);
        }

        if(result == 1) {
            storeDataInBackground();
            prefetchSmartTask();
            if (needNotify) {
                notifyDataChanged(true, 1, 0, null, null);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Bulk rejection by id. Alarms for type 2012 are removed regardless of the reminder field, and
     * the Task objects themselves are not changed. Returns the number of rows updated, which also
     * becomes the arg of change code 1.
     */
    @Override
    public int tasksReject(List<Task> taskList) {
        List<String> taskIds = new ArrayList<String>();
        for (Task task : taskList) {
            if (task.taskType == 2012) {
                EdoScheduledHelper.remove(context, task.taskId);
            }
            taskIds.add(task.taskId);
        }
        int ret = EdoSmartTaskDAL.getInstance().updateTasksState(taskIds, Task.TaskRejectedState);
        if (ret > 0) {
            storeDataInBackground();
            prefetchSmartTask();
            notifyDataChanged(true, 1, ret, null, null);
        }
        return ret;
    }

    /**
     * Loads the task from the database and delegates to taskReject(Task, boolean); taskType is not
     * used.
     */
    @Override
    public boolean taskReject(String taskId, int taskType, boolean needNotify) {
        boolean ret = false;
        Task task = EdoSmartTaskDAL.getInstance().getTaskById(taskId);
        ret = taskReject(task, needNotify);
        return ret;
    }

    /**
     * Adds one completion and the recipe's timeSaved to the completed-sum table for every type
     * except 2082, whether or not complete() succeeded. Returns true when the write changed one
     * row, but notifies, pushes and reloads only if the task ended in the completed state.
     */
    @Override
    public boolean taskComplete(Task task) {
        boolean ret = false;
        boolean completed = task.complete();
        EdoLog.d(TAG,"taskComplete ret=" + completed + " title=" + task.title);
        if(task.taskType != 2082){
            Recipe recipe = task.recipe();
            if(recipe != null){
                EdoCompletedSumDAL dal = new EdoCompletedSumDAL();
                // Arguments are task type, count increment 1, and the recipe's timeSaved.
                dal.update(task.taskType, 1, recipe.timeSaved);
            }
            if(task.taskType == 2083) {
                EdoScheduledHelper.remove(context, task.getTaskId());
            }
        }
        EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
        if (dal.updateTaskState(task) == 1) {
            ret = true;
            if (task.state == Task.TaskCompletedState) {
                notifyDataChanged(true, 1, 0, task.taskId, null);
                storeDataInBackground();
                prefetchSmartTask();
            }
        }
        return ret;
    }

    /**
     * Like taskComplete, but type 2012 also has its alarm removed and an unschedule request
     * started, and the completed-sum update happens before the state write.
     */
    @Override
    public boolean taskComplete2(Task task) {
        boolean ret = false;
        boolean completed = task.complete2();
        EdoLog.d(TAG, "taskComplete2 ret=" + completed + " title=" + task.title);
        if (task.taskType == 2083) {
            EdoScheduledHelper.remove(context, task.getTaskId());
        } else if (task.taskType == 2012) {
            EdoScheduledHelper.remove(context, task.getTaskId());
            new EdoUnscheduleTaskHelper(task, null).execute();
        }
        EdoCompletedSumDAL dal = new EdoCompletedSumDAL();
        Recipe recipe = task.recipe();
        if (recipe != null && task.taskType != 2082) {
            dal.update(task.taskType, 1, recipe.timeSaved);
        }
        EdoSmartTaskDAL dal1 = EdoSmartTaskDAL.getInstance();
        if (dal1.updateTaskState(task) == 1) {
            ret = true;
            if (task.state == Task.TaskCompletedState) {
                notifyDataChanged(true, 1, 0, task.taskId, null);
                storeDataInBackground();
                prefetchSmartTask();
            }
        }
        return ret;
    }

    /**
     * Writes the whole task with updateTask, not just its state, so fields changed by scheduled()
     * are saved too.
     */
    @Override
    public boolean taskScheduled(Task task) {
        boolean ret = false;
        task.scheduled();
        EdoLog.d(TAG, "taskScheduled");
        EdoSmartTaskDAL dal1 = EdoSmartTaskDAL.getInstance();
        if (dal1.updateTask(task) == 1) {
            ret = true;
            notifyDataChanged(true, 1, 0, task.taskId, null);
            storeDataInBackground();
            prefetchSmartTask();
        }
        return ret;
    }

    /**
     * A 2083 task is rescheduled only if it is due more than 60 seconds from now; due in 30
     * seconds it stays unscheduled.
     */
    @Override
    public boolean taskUndoIt(Task task) {
        boolean ret = false;
        boolean undone = task.unDoIt();
        EdoLog.d(TAG,"taskUndoIt ret=" + undone + " title=" + task.title);
        EdoSmartTaskDAL dal1 = EdoSmartTaskDAL.getInstance();
        if(dal1.updateTaskState(task)== 1){
            ret = true;
            prefetchSmartTask();
            if (task.taskType == 2083 && task.dueDate > System.currentTimeMillis() / 1000 + 60) {
                EdoScheduledHelper.schedule(context, task);
            }
            notifyDataChanged(true, 1, 0, task.taskId, null);
            storeDataInBackground();
        }
        return ret;
    }

    /**
     * Discards in memory, writes the state, and on a one-row write reloads, notifies change code 1
     * and pushes to the server.
     */
    @Override
    public boolean taskDiscard(Task task) {
        boolean ret = false;
        boolean discarded = task.discard();
        EdoLog.d(TAG,"taskDiscard ret=" + discarded + " title=" + task.title);
        EdoSmartTaskDAL dal1 = EdoSmartTaskDAL.getInstance();
        if(dal1.updateTaskState(task)== 1){
            ret = true;
            prefetchSmartTask();
            notifyDataChanged(true, 1, 0, task.taskId, null);
            storeDataInBackground();
        }
        return ret;
    }

    /**
     * Parses a task from JSON; a parse failure returns null. When the stored state differs from
     * the incoming one, only a switch between open and proposed is accepted: incoming open over
     * stored proposed is written, while incoming completed over stored open returns null without
     * writing.
     */
    @Override
    public Task updateTask(String taskStr, boolean sent) {
        Task task = Task.jsonToTask(taskStr);
        if (task == null) {
            task = null;
        } else {
            long nowTime = System.currentTimeMillis() / 1000;
            EdoSmartTaskDAL taskDAL = EdoSmartTaskDAL.getInstance();
            int state = taskDAL.getTaskState(task.taskId);
            if (task.state != state) {
                EdoLog.w(TAG, "updateTask." + task.title + " : " + task.state + " -> " + state);
                if (!((task.state == Task.TaskOpenState && state == Task.TaskProposedState)
                        || (task.state == Task.TaskProposedState && state == Task.TaskOpenState)) ) {
                    return null;
                }
            }
            boolean scheduleStatusChanged = false;
            // An expired 2083 task due within the last hour is reopened: due 1800 seconds ago
            // means open, due 7200 seconds ago stays expired.
            if (task.taskType == 2083) {
                String taskId = task.getTaskId();
                if (task.state == Task.TaskExpiredState && task.dueDate > nowTime - 3600) {
                    task.state = Task.TaskOpenState;
                }
                if (task.state == Task.TaskExpiredState && task.dueDate > System.currentTimeMillis()/1000 - 3600) {
                    task.state = Task.TaskOpenState;
                }
                // The reminder counts as changed when title or due date differ from the stored
                // row. The old alarm is removed only if the stored task was proposed or open, and
                // a new one is set only if the incoming task is.
                Task existTask = getTaskById(taskId);
                if (existTask.title.equals(task.title) && existTask.dueDate == task.dueDate) {
                    EdoLog.d(TAG, "updateTask. skipped for no change of Reminder");
                } else {
                    scheduleStatusChanged = true;
                }
                if (scheduleStatusChanged) {//have change reminder task schedule
                    if (existTask.state == Task.TaskProposedState || existTask.state == Task.TaskOpenState) {
                        EdoScheduledHelper.remove(context, taskId);
                    }
                    if ((task.state == Task.TaskProposedState || task.state == Task.TaskOpenState)) {
                        task.formatSubtitle();
                        EdoScheduledHelper.schedule(context, task);
                    }
                }
            }
            // Both update stamps are set to now before writing, so the next smart-list load sees a
            // changed lastUpdateDate for this id.
            task.lastUpdateDate = nowTime;
            task.lastUpdateTime = nowTime;
            taskDAL.updateTask(task);
            // A scheduler request is sent only when the caller asks for it and the task is in the
            // scheduled state.
            if ( sent == true ){
                if ( task.state == Task.TaskScheduledState){
                    sendTaskToScheduler(task);
                }
            }
            // Only a changed reminder triggers reload, notification and server push; every other
            // update is written without telling listeners.
            if (scheduleStatusChanged) {
                prefetchSmartTask();
                notifyDataChanged(true, 1, 0, task.taskId, null);
                storeDataInBackground();
            }
        }
        return task;
    }

    /**
     * Returns 0, 1 or 2 by case. A null or short JSON string of 10 characters or fewer gives 0
     * when the stored state is proposed or open, otherwise 1. Unparsable JSON gives 2 for a
     * proposed or open row, otherwise 1. Parsed JSON gives 2 when states match and 1 when they
     * differ, and is written either way.
     */
    @Override
    public int updateTaskForDo(String json, String taskId) {
        int ret;
        boolean updateScheduler = false;
        EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
        int state = dal.getTaskState(taskId);
        Task t = null;
        if (json == null || json.length() <= 10) {
            if (state == Task.TaskProposedState || state == Task.TaskOpenState) {
                ret = 0;
            } else {
                ret = 1;
            }
        } else {
            t = Task.jsonToTask(json);
            if (t == null) {
                ret = 1;
                if (state == Task.TaskProposedState || state == Task.TaskOpenState) {
                    ret = 2;
                }
            } else {
                ret = 2;
                if (t.state != state) {
                    ret = 1;
                }
                dal.updateTask(t);
            }
        }
        // For a parsed 2083 task in proposed or open state the alarm is removed, then set again
        // only if the due time is still in the future.
        if (t != null && t.taskType == 2083) {
            if (t.state == Task.TaskProposedState || t.state == Task.TaskOpenState) {
                EdoScheduledHelper.remove(context, taskId);
            }
            long nowTime = System.currentTimeMillis() / 1000;
            if ((t.state == Task.TaskProposedState
                    || t.state == Task.TaskOpenState)
                    && t.dueDate > nowTime) {
                t.formatSubtitle();
                EdoScheduledHelper.schedule(context, t);
            }
            updateScheduler = true;
        }
        // The reload and change code 1 happen only on the 2083 path; other types are written
        // silently.
        if (updateScheduler) {
            prefetchSmartTask();
            notifyDataChanged(true, 1, 0, t.taskId, null);
        }
        return ret;
    }

    /**
     * Stricter than the string overload: any difference between the passed state and the stored
     * state returns null without writing.
     */
    @Override
    public Task updateTask(Task task, boolean sent) {
        if (task == null) {
            task = null;
        } else {
            EdoSmartTaskDAL taskDAL = EdoSmartTaskDAL.getInstance();
            int state = taskDAL.getTaskState(task.taskId);
            if (task.state != state) {
                EdoLog.w(TAG, "updateTask." + task.title + " : " + task.state + " -> " + state);
                task = null;
            } else {
                boolean scheduleStatusChanged = false;
                // A 2083 task with unchanged title and due date returns at once without writing or
                // stamping; otherwise its alarm is reset and the change is announced.
                if (task.taskType == 2083) {
                    String taskId = task.getTaskId();
                    Task existTask = getTaskById(taskId);
                    if (existTask.title.equals(task.title) && existTask.dueDate == task.dueDate) {
                        EdoLog.w(TAG, "updateTask. skipped for no change of Reminder");
                        return task;
                    }
                    if (existTask.state == Task.TaskProposedState || existTask.state == Task.TaskOpenState) {
                        EdoScheduledHelper.remove(context, taskId);
                    }
                    long nowTime = System.currentTimeMillis() / 1000;
                    if ((task.state == Task.TaskProposedState
                            || task.state == Task.TaskOpenState)
                            && task.dueDate > nowTime) {
                        task.formatSubtitle();
                        EdoScheduledHelper.schedule(context, task);
                    }
                    scheduleStatusChanged = true;
                } else if (task.taskType == 5488) {
                    scheduleStatusChanged = true;
                }else if (task.taskType == 5490) {
                    scheduleStatusChanged = true;
                }else if (task.taskType == 5491) {
                    scheduleStatusChanged = true;
                }else if (task.taskType == 5494) {
                    scheduleStatusChanged = true;
                }

                task.lastUpdateTime = task.lastUpdateDate = System.currentTimeMillis() / 1000;
                taskDAL.updateTask(task);
                if ( sent == true ){
                    if ( task.state == Task.TaskScheduledState){
                        sendTaskToScheduler(task);
                    }
                }
                if (scheduleStatusChanged) {
                    notifyDataChanged(true, 1, 0, null, null);
                    storeDataInBackground();
                    prefetchSmartTask();
                }
            }
        }
        return task;
    }

    /**
     * Maps newState 2, 6, 4 and 5 to reject, complete, accept and scheduled; any other value
     * leaves the state as it is. The task is always stamped, written and pushed to the server.
     * Reload and change code 1 happen only with needNotify, and a null task returns null.
     */
    @Override
    public Task updateTask(Task task, boolean needNotify, int newState){
        Task ret = null;
        //modify the state of the task to new state
        if (task != null) {
            if (newState == 2) {
                task.reject();
            } else if (newState == 6) {
                task.complete();
            } else if (newState == 4) {
                task.accept();
            } else if (newState == 5) {
                task.scheduled();
            }
            task.lastUpdateTime = task.lastUpdateDate = System.currentTimeMillis() / 1000;
            EdoSmartTaskDAL.getInstance().updateTask(task);
            if (needNotify == true) {
                prefetchSmartTask();
                notifyDataChanged(true, 1, 0, null, null);
            }
            storeDataInBackground();
            ret = task;
        }
        return ret;
    }

    /**
     * Changes the state of every stored task of one type; reload and server push happen only when
     * at least one row changed, and listeners are not notified.
     */
    @Override
    public int updateTaskStateByType(int taskType, int state) {
        int ret = EdoSmartTaskDAL.getInstance().updateTaskStateByType(taskType, state);
        if (ret > 0) {
            prefetchSmartTask();
            storeDataInBackground();
        }
        return ret;
    }

    @Override
    public HashMap<String, Object> getConnection(int accountType) {
        return UserManager.getInstance().getAccount(accountType);
    }

    /**
     * Wipes user, task and preference state, notifications, alarms and completed sums, empties the
     * smart cache (which sends change code 64) and clears the widget. Unlike logoutUser it keeps
     * contact backups and rewards and makes no server call.
     */
    @Override
    public void clearLocalData() {
        UserManager.getInstance().reset();
        TaskManager.getInstance().reset();
        EdoUtilities.clearPref();
        EdoNotification.cancel(context);
        EdoScheduledHelper.deleteAll(context);
        EdoCompletedSumDAL.deleteAll();
        clearSmartTaskCache();
        scheduleRefresh(4);
        EdoWidgetHelper.update(context, null);
    }

    /**
     * Keeps the callback weakly, replacing any earlier one, and optionally starts a store before
     * anything is reset. Local state is then wiped, and the server logout is requested with values
     * read from the user before the reset.
     */
    @Override
    public void logoutUser(boolean storeData, IEdoDataCallback callback) {
        if (callback != null) {
            logoutCallback = new WeakReference<IEdoDataCallback>(callback);
        } else {
            logoutCallback = null;
        }
        if (storeData) {
            EdoStoreDataHelper.storeData();
        }
        UserManager userManager = UserManager.getInstance();
        // Read before userManager.reset() so the logout request carries the signed-in user's
        // values.
        HashMap<String, Object> params = userManager.getInfoForHttpReq();
        userManager.reset();
        TaskManager.getInstance().reset();
        EdoUtilities.clearPref();
        EdoNotification.cancel(context);
        EdoScheduledHelper.deleteAll(context);
        EdoCompletedSumDAL.deleteAll();
        EdoContactBackupDAL.deleteAll();
        clearSmartTaskCache();
        EdoWidgetHelper.update(context, null);
        UserRewards.getInstance().clear();
        requestLogout(params);
    }

    /**
     * The request callback answers the logout caller with the server's code, clears the smart
     * cache reference again and sends change code 4. params must contain a non-null eat value,
     * since toString() is called on it directly.
     */
    private void requestLogout(HashMap<String, Object> params) {
        EdoOpHelperCallback cb = new EdoOpHelperCallback() {
            @Override
            public void callback(int request, int errCode, String msg, HashMap<String, Object> result) {
                EdoLog.d(TAG, "logoutCallback result = " + errCode);
                if (logoutCallback != null) {
                    IEdoDataCallback callback = logoutCallback.get();
                    if (null != callback) {
                        callback.callback(errCode, null);
                    }
                    logoutCallback = null;
                }
                smartTasks = null;
                notifyDataChanged(true, 4, 0, null, null);
            }
        };
        String eat = params.get("eat").toString();
        EdoUserAuthHelper.logout(eat, cb);
    }

    /**
     * Posts a widget refresh with no task data to the main thread; used when loadApplication finds
     * no logged-in user.
     */
    private void updateWidgetWithoutTasks() {
        AQUtility.post(new Runnable(){
            @Override
            public void run(){
                EdoLog.i(TAG, "Update Widget : no task");
                EdoWidgetHelper.update(context, null);
            }
        });
    }

    private void onSmartTaskListReady(ArrayList<Task> tasks) {
    }

    /**
     * Request codes that tell updateCallback which helper finished; each helper is given its code
     * when created.
     */
    private final int REQUEST_WEATHER = 1;
    private final int REQUEST_DIRECTIONS = 2;
    private final int REQUEST_TRENDING_PIC = 3;
    private final int REQUEST_EMAIL_ATTACH = 4;
    private final int REQUEST_HOME_DIRECTION = 5;
    private final int REQUEST_WORK_DIRECTION = 6;
    private final int REQUEST_OTHER = 7;


    /**
     * Shared completion for the update helpers. It clears the helper field matching the request
     * code so that kind of update can start again, then sends change code 1 and reloads the smart
     * list whatever the result.
     */
    private EdoOpHelperCallback updateCallback = new EdoOpHelperCallback() {
        @Override
        public void callback(int request, int errCode, String msg, HashMap<String, Object> result) {
            if (request == REQUEST_WEATHER) {
                EdoLog.d(TAG, "updateWeather result = " + errCode);
                weatherHelper = null;
            } else if (request == REQUEST_DIRECTIONS) {
                EdoLog.d(TAG, "updateDirections result = " + errCode);
                directionsHelper = null;
            } else if (request == REQUEST_TRENDING_PIC) {
                EdoLog.d(TAG, "updateInstagram photo result = " + errCode);
                trendingPicHelper = null;
            } else if (request == REQUEST_EMAIL_ATTACH) {
                EdoLog.d(TAG, "updateEmail Attachment result = " + errCode);
                emailAttachHelper = null;
            } else if (request == REQUEST_HOME_DIRECTION || request == REQUEST_WORK_DIRECTION) {
                EdoLog.d(TAG, "updateDirection result = " + errCode);
                directionHelper = null;
            }
            notifyDataChanged(true, 1, 0, null, null);
            prefetchSmartTask();
        }
    };

    private EdoDirectionsHelper directionsHelper = null;

    /**
     * Each start method is single-flight: while its helper field is non-null, a new request only
     * logs and returns.
     */
    private void startDirectionsUpdate() {
        EdoLog.d(TAG, "Start updateDirections");
        if (directionsHelper == null) {
            directionsHelper = new EdoDirectionsHelper(REQUEST_DIRECTIONS, updateCallback);
            directionsHelper.execute();
        } else {
            EdoLog.e(TAG, "updateDirections is running");
        }
    }

    private EdoWeatherHelper weatherHelper = null;

    /**
     * The update type is passed through to the helper; setAppPreference uses 1 and
     * saveUserSettings uses 2.
     */
    private void startWeatherUpdate(int updateType) {
        if (weatherHelper == null) {
            weatherHelper = new EdoWeatherHelper(REQUEST_WEATHER, updateCallback);
            weatherHelper.setUpdateType(updateType);
            weatherHelper.getCurrentWeather();
        } else {
            EdoLog.e(TAG, "updateWeather is running.");
        }
    }

    private EdoTrendingPicHelper trendingPicHelper = null;

    private void startTrendingPicUpdate() {
        EdoLog.d(TAG, "Start updateTrendingInstagramPhotos");
        if (trendingPicHelper == null) {
            trendingPicHelper = new EdoTrendingPicHelper(REQUEST_TRENDING_PIC, updateCallback);
            trendingPicHelper.execute2();
        } else {
            EdoLog.e(TAG, "updateInstagramPhotos is running.");
        }
    }


    private EdoEmailAttchHelper emailAttachHelper = null;

    private void startEmailAttachUpdate() {
        EdoLog.d(TAG, "update EmailAttachments start.");

        if (emailAttachHelper == null) {
            String userName = userManager.getUserName();
            emailAttachHelper = new EdoEmailAttchHelper(REQUEST_EMAIL_ATTACH, userName, updateCallback);
            emailAttachHelper.execute();
        } else {
            EdoLog.d(TAG, "update EmailAttachments is running.");
        }
    }

    private EdoDirectionHelper directionHelper = null;

    /**
     * placeId 2002 maps to REQUEST_HOME_DIRECTION and 2003 to REQUEST_WORK_DIRECTION; any other
     * placeId sends taskType as the request code.
     */
    private void startDirectionUpdate(int taskType, EdoLocationManager.EdoLocation start, EdoLocationManager.EdoLocation dest, int placeId) {
        EdoLog.d(TAG, "Start updateDirection start=" + start + " dest=" + dest + " type=" + placeId);
        if (directionHelper == null) {
            int requestType = taskType;
            if (placeId == 2002) {
                requestType = REQUEST_HOME_DIRECTION;
            } else if (placeId == 2003) {
                requestType = REQUEST_WORK_DIRECTION;
            }
            directionHelper = new EdoDirectionHelper(requestType, updateCallback, start, dest, placeId);
            directionHelper.execute();
        } else {
            EdoLog.d(TAG, "updateDirection is running");
        }
    }

    EdoFacebookHelper facebookHelper = null;

    // Local data discover
    public long lastLocalDiscoverDate = 0;

    /**
     * Skipped during the local load and throttled by lastLocalDiscoverDate, which holds
     * milliseconds and is set when a discovery finishes. A call 500 ms after the last finish
     * returns early; after 1000 ms it runs. Type 1 and 2 pick the two dedicated helpers, any other
     * value runs the general discovery, and completion reloads the list and sends change code 1.
     */
    @Override
    public void discoverLocal(int type) {
        if (loadingLocalData) {
            EdoLog.w(TAG, "loadApplication. isLoadingLocalData = " + loadingLocalData);
        } else {
            if (System.currentTimeMillis() - lastLocalDiscoverDate < 1000) {
                EdoLog.w(TAG, "LocalDiscover skip. IntervalLimitation");
                return;
            }
            EdoOpHelperCallback helperCallback = new EdoOpHelperCallback() {
                @Override
                public void callback(int request, int errCode, String msg, HashMap<String, Object> result) {
                    EdoLog.d(TAG, "LocalDiscover result = " + errCode);
                    lastLocalDiscoverDate = System.currentTimeMillis();
                    prefetchSmartTask();
                    notifyDataChanged(true, 1, 0, null, null);
                }
            };
            if (type == 1) {//TYPE_CONTACT
                EdoContactDiscovery discovery = new EdoContactDiscovery(helperCallback);
                discovery.execute();
            } else if (type == 2) {//TYPE_CALENDAR
                EdoCalendarDiscovery discovery = new EdoCalendarDiscovery(helperCallback);
                discovery.execute();
            } else {
                EdoLocalDiscovery localDiscovery = new EdoLocalDiscovery(helperCallback);
                localDiscovery.execute();
            }
        }
    }

    /**
     * Both count getters return values from the last finished smart-task load, not a live database
     * count.
     */
    @Override
    public int getUnreadSmartTaskCount() {
        return unreadCount;
    }

    @Override
    public int getReadSmartTaskCount() {
        return readCount;
    }

    @Override
    public boolean isLogin() {
        return userManager.isLogined();
    }


    private WeakReference<IEdoDataCallback> calendarHideCallback = null;

    private EdoCalendarHide calendarHideHelper = null;

    /**
     * Stores the keys joined with a trailing separator, e.g. ["a","b"] becomes "a;b;", even when a
     * hide is already running. The caller is answered at once: 0 when a new hide starts (not when
     * it ends), or -2 when one is already running.
     */
    @Override
    public void discardTaskForCalendar(List<String> accountKeys, IEdoDataCallback callback) {
        EdoLog.d(TAG, "discardTaskForCalendar");
        StringBuilder sb = new StringBuilder();
        for (String key : accountKeys) {
            sb.append(key);
            sb.append(";");
        }
        EdoUtilities.setPref("calendar_accounts_hide", sb.toString());

        calendarHideCallback = new WeakReference<IEdoDataCallback>(callback);
        if (calendarHideHelper == null) {
            calendarHideHelper = new EdoCalendarHide(calendarHideDoneCallback);
            calendarHideHelper.execute(accountKeys);
            notifyCalendarHideCallback(0);
        } else {
            EdoLog.w(TAG, "Calcelled discardTaskForCalendar for already running");
            notifyCalendarHideCallback(-2);
        }
    }

    /**
     * Calls the weakly held caller if it still exists, then clears the slot so it is answered at
     * most once.
     */
    private void notifyCalendarHideCallback(int errCode) {
        if (null != calendarHideCallback) {
            IEdoDataCallback cb = calendarHideCallback.get();
            if (null != cb) {
                cb.callback(errCode, null);
            }
            calendarHideCallback = null;
        }
    }

    /**
     * The list is reloaded and change code 1 sent only for positive results; the helper field is
     * always cleared so another hide can start.
     */
    private EdoOpHelperCallback calendarHideDoneCallback = new EdoOpHelperCallback() {
        @Override
        public void callback(int request, int errCode, String msg, HashMap<String, Object> result) {
            EdoLog.d(TAG, "hideCalendarTaskCb result=" + errCode);
            if(errCode > 0){
                prefetchSmartTask();
                notifyDataChanged(true, 1, 0, null, null);
            }
            calendarHideHelper = null;
        }
    };

    /**
     * Reports every recipe as active until a load task has assigned recipeManager.
     */
    @Override
    public boolean isRecipeActive(int doId) {
        if (recipeManager != null) {
            return recipeManager.isActive(doId);
        } else {
            return true;
        }
    }

    /**
     * Any exception, including a null userManager, is printed and the empty default is returned.
     */
    public String getUserName() {
        String userName = "";
        try {
            userName = userManager.getUserName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userName;
    }

    /**
     * Lazily fills the static aggregate: if it is null, getAggregate is called and the static
     * field is read again, so the result can still be null if that call leaves it unset.
     */
    @Override
    public EdoCompletedSum getCompletedAggregate() {
        EdoCompletedSum aggregate = EdoCompletedSumDAL.completedAggregate;
        if (aggregate == null) {
            EdoCompletedSumDAL.getAggregate();
            aggregate = EdoCompletedSumDAL.completedAggregate;
        }
        return aggregate;
    }

    @Override
    public List<EdoCompletedSum> getCompletedSummary() {
        EdoCompletedSumDAL dal = new EdoCompletedSumDAL();
        return dal.getSummary();
    }

    /**
     * The task is stored first; when storeSmartTask returns a non-negative value the reminder
     * alarm is set, the list reloads, the store is pushed and change code 1 is sent.
     */
    @Override
    public boolean addReminder(long dueDate, String title) {
        Task task = EdoReminder.create(dueDate, title);
        int ret = EdoSmartTaskDAL.getInstance().storeSmartTask(task);
        if (ret >= 0) {

            EdoScheduledHelper.schedule(context, task);
        }
        if (ret >= 0) {
            prefetchSmartTask();
            storeDataInBackground();
            notifyDataChanged(true, 1, 0, null, null);
        }
        return ret >= 0;
    }

    /**
     * Text fields are applied only when present and non-empty; home and work addresses only when
     * they are maps, each followed by syncLocationSetting for its place type. The user is
     * persisted and pushed, change code 32 is sent, and the result is always true.
     */
    @Override
    public boolean setUserInfo(Map<String, Object> infos) {
        Object obj = infos.get("firstName");
        if (obj != null && !TextUtils.isEmpty(obj.toString())) {
            userManager.setUserInfo(1, obj);
        }
        obj = infos.get("lastName");
        if (obj != null && !TextUtils.isEmpty(obj.toString())) {
            userManager.setUserInfo(2, obj);
        }
        obj = infos.get("phone");
        if (obj != null && !TextUtils.isEmpty(obj.toString())) {
            userManager.setUserInfo(3, obj);
        }
        obj = infos.get("email");
        if (obj != null && !TextUtils.isEmpty(obj.toString())) {
            userManager.setUserInfo(4, obj);
        }
        obj = infos.get("homeAddr");
        if (obj != null && obj instanceof Map) {
            userManager.setUserInfo(5, obj);
            syncLocationSetting(2002);
        }
        obj = infos.get("workAddr");
        if (obj != null && obj instanceof Map) {
            userManager.setUserInfo(6, obj);
            syncLocationSetting(2003);
        }

        UserManager.getInstance().persistUser();
        storeDataInBackground();

        notifyDataChanged(true, 32, 0, null, null);
        onSmartTaskRefresh(0);

        return true;
    }

    @Override
    public String getUserInfo(int type) {
        return userManager.getUserInfo(type);
    }

    @Override
    public int getAccessType() {
        return userManager.getAccessType();
    }

    @Override
    public long getUserCreateTime() {
        return userManager.getCreateTime();
    }

    /**
     * With sync true the smart list is also reloaded; change code 1 is sent either way.
     */
    @Override
    public void taskChangeNotify(boolean sync){
        if(sync) {
            prefetchSmartTask();
        }
        notifyDataChanged(true, 1, 0, null, null);
    }

    /**
     * Schedules a one-shot broadcast to AppEventReciver 10 seconds ahead only for a free account
     * under the free-trial model when neither preference flag is set. AlarmManager.RTC does not
     * wake the device, and FLAG_UPDATE_CURRENT with request code 0 updates the extras of any
     * matching pending intent.
     */
    @Override
    public void promptPremiumFree() {
        boolean premiumForS5 = (EdoUtilities.getPrefInt("showForceEmailConn") == 1);
        boolean alarmed = (EdoUtilities.getPrefInt("showPremiumFree") != 0);
        boolean isFree = (UserManager.getInstance().getAccessType() == 0);

        if (!premiumForS5 && !alarmed && isFree && EdoUtilities.isFreeTrialModel()) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, AppEventReciver.class);
            i.putExtra("action", "premium_for_s5");
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 10 * 1000, pi);
        }
    }

    /**
     * Runs at most one retry at a time and at most once per 60 seconds, measured in seconds from
     * the stored lastCheckPurchase. With a last check at 1000, a call at 1030 returns early and
     * one at 1060 proceeds. If retry reports that nothing started, the helper reference is dropped
     * right away.
     */
    private void checkPurchaseRetry(){
        UserManager.getInstance().isTemporaryAccount();

        if(purchaseCheckRunning ) return;

        long lastCheckTime = EdoUtilities.getPrefLong("lastCheckPurchase");

        long nowTime = System.currentTimeMillis() / 1000;
        boolean intervalAccess = nowTime - lastCheckTime >= 60;
        if(!intervalAccess) return;

        final int accessType = UserManager.getInstance().getAccessType();
        final String userName = UserManager.getInstance().getUserName();

        purchaseRetry = new EdoPurchaseRetry(context, userName, accessType);
        purchaseCheckRunning = purchaseRetry.retry(0, new EdoOpHelperCallback() {
            @Override
            public void callback(int request, int errCode, String msg, HashMap<String, Object> result) {
                // The time is stamped on every completion, successful or not, so the 60-second
                // spacing counts from the last finished retry.
                purchaseCheckRunning = false;
                long nowTime = System.currentTimeMillis() / 1000;
                EdoUtilities.setPrefLong("lastCheckPurchase", nowTime);
                // On code 0, an account and product id pair marks a flashback and sets
                // flashbackCongrats. A subs value sets premiumCongrats to 2 when it contains
                // business and 1 otherwise, then starts a server load with reason 3.
                if(errCode == 0){
                    if(result != null){
                        EdoLog.i(purchaseLogTag, "markFlashback for auto validate.");
                        String accountId = (String)result.get("accountId");
                        String productId = (String)result.get("productId");
                        if(accountId!=null && productId!=null){
                            markFlashback(accountId,productId);
                            EdoUtilities.setPrefInt("flashbackCongrats", 1);
                        }
                    }
                    if(result!=null){
                        Object sub = result.get("subs");
                        if(sub != null){
                            String subStr = (String)sub;
                            EdoLog.i(purchaseLogTag, "loadApplication for auto upgrading - " + subStr);
                            if(subStr.contains("business"))
                                EdoUtilities.setPrefInt("premiumCongrats", 2);
                            else
                                EdoUtilities.setPrefInt("premiumCongrats", 1);
                            loadApplication(3, null);
                        }
                    }
                }
                purchaseRetry = null;
            }
        });
        if(purchaseCheckRunning == false) purchaseRetry = null;
    }

    /**
     * premiumCongrats 1 broadcasts p_cong only for access types above 0, and 2 broadcasts b_cong
     * only above 1. The flashback broadcast is sent only when neither of those fired: congrats 2
     * with access type 1 falls through to the flashback check. None of these preferences are reset
     * here.
     */
    private void checkPremiumCongratulation(){
        EdoLog.d(TAG, "checkPremiumCongratulation");
        int premiumCongrats = EdoUtilities.getPrefInt("premiumCongrats");
        boolean popuped = false;
        if(premiumCongrats >= 1){
            int access = userManager.getAccessType();
            if(premiumCongrats == 1 && access > 0){
                Intent i = new Intent(context, AppEventReciver.class);
                i.putExtra("action", "p_cong");
                context.sendBroadcast(i);
                popuped = true;
            }
            if(premiumCongrats == 2 && access > 1){
                Intent i = new Intent(context, AppEventReciver.class);
                i.putExtra("action", "b_cong");
                context.sendBroadcast(i);
                popuped = true;
            }
        }
        if(!popuped && EdoUtilities.getPrefInt("flashbackCongrats") == 1 ){
            Intent i = new Intent(context, AppEventReciver.class);
            i.putExtra("action", "f_cong");
            context.sendBroadcast(i);
        }
    }

    /**
     * Broadcasts the upgradeToken action when the stored preference equals "1", returning whether
     * it did; loadApplicationCallback ignores the return value.
     */
    private boolean checkUpgradeToken(){
        EdoLog.d(TAG, "checkUpgradeToken");
        boolean ret = false;
        String token = EdoUtilities.getPref("upgradeToken");
        if(token != null && "1".equals(token)){
            Intent i = new Intent(context, AppEventReciver.class);
            i.putExtra("action", "upgradeToken");
            context.sendBroadcast(i);
            ret = true;
        }
        return ret;
    }

    private EdoPurchaseRetry purchaseRetry = null;

    /**
     * Builds the recipe description map: metadata, a connections list of permission and state
     * pairs, and a dependencies map. Trigger permissions are deduplicated with a HashSet, so their
     * order in connections is not fixed. Each permission is tested against every provider prefix,
     * so one matching two prefixes appears twice.
     */
    @Override
    public HashMap<String, Object> getDodefJSONStr(int doId) {
        Recipe recipe = RecipeManager.getInstance().getRecipeByType("" + doId);

        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("description", recipe.description);
        result.put("enabled", recipe.isActive());
        result.put("id", recipe.doId);
        result.put("name", recipe.displayName);

        ArrayList<Object[]> connections = new ArrayList<Object[]>();
        result.put("connections", connections);
        Trigger trigger = RecipeManager.getInstance().triggerForId("" + recipe.triggerId);


        HashSet<String> allPerms = new HashSet<String>();

        if (trigger != null && trigger.permissions != null && trigger.permissions.size() > 0) {
            for (int i = 0; i < trigger.permissions.size(); i++) {
                for (String p : trigger.permissions.get(i)) {
                    allPerms.add(p);
                }
            }
        }

        for (String pe : allPerms) {
            for (int i = 0; i < EdoConstants.PROVIDERS.length; i++) {
                String providerStr = EdoConstants.PROVIDERS[i];
                if (pe.startsWith(providerStr)) {
                    int state;
                    // A permission without a pipe takes the provider's connection state. A
                    // provider|scope permission takes the provider state, and unless that state is
                    // 3 it is replaced by 1 or 2 depending on whether PermissionManager reports
                    // that exact permission as connected.
                    if (pe.indexOf("|") == -1) {
                        state = getConnectionState(AccountUtils.getProviderType(providerStr));
                    } else {
                        // split takes a regular expression, so the pipe has to be escaped to split
                        // on the literal character.
                        String provider = pe.split("\\|")[0];
                        state = getConnectionState(AccountUtils.getProviderType(provider));
                        if (state != 3) {
                            state = PermissionManager.getInstance().isConnected(pe) ? 1
                                    : 2;
                        }
                    }
                    connections.add(new Object[]{pe, state});
                }
            }
        }

        HashMap<String, Object> dep = getDependence(doId);
        // doId 100 gets one extra dependency entry from a PermissionManager check on a fixed
        // permission string.
        if (doId == 100) {
            dep.put("Facebook", PermissionManager.getInstance().isConnected("Facebook|user_birthday|user_friends"));
        }
        result.put("dependencies", dep);
        return result;
    }

    /**
     * Maps each dependency provider of the recipe to true only when its connection state is 1; a
     * recipe with no dependency list gives an empty map.
     */
    @Override
    public HashMap<String, Object> getDependence(int doId) {
        HashMap<String, Object> dep = new HashMap<String, Object>();
        List<String> providers = RecipeManager.getInstance().getDepenency(doId);
        if (providers != null) {
            for (String str : providers) {
                int state = getConnectionState(AccountUtils.getProviderType(str));
                dep.put(str, state == 1);
            }
        }
        return dep;
    }


    /**
     * Fetches the pushed tasks by id. The callback always gets the original action, the result
     * code and the original content list, and the smart list is reloaded and listeners told only
     * when the code is positive.
     */
    void getPushTasks(final int action, final List<EdoPushContent> taskIds, final IEdoGetTasksCallback callback) {
        EdoOpHelperCallback helperCallback = new EdoOpHelperCallback() {
            @Override
            public void callback(int request, int errCode, String msg, HashMap<String, Object> result) {
                EdoLog.d("PushMessage", "getTasksByIdCb. result = " + errCode);
                callback.getTasksCallback(action, errCode, taskIds);
                if (errCode > 0) {
                    taskChangeNotify(true);
                }
            }
        };
        List<String> ids = new ArrayList<String>();
        for (EdoPushContent content : taskIds) {
            ids.add(content.taskId);
        }
        new EdoGetTasksById(ids, helperCallback).execute();
    }

    /**
     * A non-negative result clears the static newGeneratedUser flag. The caller receives request 0
     * and the code with no message or data.
     */
    @Override
    public void getServerData(EdoOpHelperCallback callback) {
        EdoOpHelperCallback cb = new EdoOpHelperCallback() {
            @Override
            public void callback(int request, int errCode, String msg, HashMap<String, Object> result) {
                if (errCode >= 0) {
                    UserManager.newGeneratedUser = false;
                }
                if (callback != null) {
                    callback.callback(0, errCode, null, null);
                }
            }
        };
        EdoGetServerDataHelper helper = new EdoGetServerDataHelper(cb);
        helper.getDataFromServer();

    }

    /**
     * Reload and change code 1 are both asynchronous, so listeners may be told before the new list
     * is ready; the finished load sends code 64 if anything changed.
     */
    @Override
    public void refreshSmartList() {
        prefetchSmartTask();
        notifyDataChanged(true, 1, 0, null, null);
    }

    /**
     * Not logged in: the caller gets -1 at once and the widget is cleared. Logged in: the caller
     * is registered before the busy checks, so during a server load it shares that load's answer.
     * During a local load it waits until LoadLocalDataAsync.onPostExecute calls loadApplication(0,
     * null), which starts the server load that answers it.
     */
    @Override
    public void loadApplication(final int reason, final IEdoDataCallback callback) {
        boolean isLogined = userManager.isLogined();
        if (!isLogined) {
            if (callback != null) {
                callback.callback(-1, null);
            }
            EdoLog.w(TAG, "loadApplication. not login.");
            updateWidgetWithoutTasks();
        } else {
            if (callback != null) {
                serverDataCallbacks.put(callback, 1);
            }
            if (loadingLocalData) {
                EdoLog.w(TAG, "loadApplication. isLoadingLocalData = " + loadingLocalData);
            } else if (loadingServerData) {
                EdoLog.w(TAG, "loadApplication isLoadingServerData = " + loadingServerData);
            } else {
                loadingServerData = true;
                new EdoLoadAppHelper(reason, loadApplicationCallback).execute();
            }
        }
    }

    /**
     * Broadcasts the account_connection action once when the user has at least one invalid
     * account, whatever their number.
     */
    private void notifyInvalidAccounts() {
        EdoLog.d(TAG, "checkInvalidAccount");
        List<User.AccountKeyInfo> invalidAcct = UserManager.getInstance().getInvalidAccount();
        if (invalidAcct != null && !invalidAcct.isEmpty()) {
            Intent intent = new Intent(context, AppEventReciver.class);
            intent.putExtra("action", "account_connection");
            EdoLog.d(TAG, "checkInvalidAccount  invalidAcct = " + invalidAcct.size());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Debug hooks: these two repeat a refresh or a change notification 10000 ms later on the main
     * thread.
     */
    @Override
    public void testRefreshSmartList() {
        EdoLog.d(TAG, "testRefreshSmartList");
        AQUtility.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshSmartList();
            }
        }, 10000);
    }

    @Override
    public void testSendTaskChangedMsg() {
        EdoLog.d(TAG, "testSendTaskChangedMsg");
        AQUtility.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataChanged(true, 1, 0, null, null);
            }
        }, 10000);
    }

    /**
     * Logs each cached smart task as JSON; does nothing when the cache is null or empty.
     */
    @Override
    public void testSmartListData() {
        EdoLog.d(TAG, "testSmartListData");

        if (smartTasks != null && smartTasks.size() > 0) {
            for (Task t : smartTasks) {
                String taskStr = EdoUtilities.objToJsonString(t);
                EdoLog.d(TAG, "TASK:" + taskStr);
            }
        }
    }

    @Override
    public void testTasksDataByType() {
        EdoLog.d(TAG, "testAllData");

        int doId = 2012;
        List<Task> tasks = EdoSmartTaskDAL.getInstance().getTasksByType(doId);
        if (tasks != null && tasks.size() > 0) {
            for (Task t : tasks) {
                String taskStr = EdoUtilities.objToJsonString(t);
                EdoLog.d(TAG, "TASK:" + taskStr);
            }
        }
    }

    /**
     * Debug hooks running the two JSON loaders with version 1.0.0; their answers go to whatever
     * smartTaskBCallback holds at that moment.
     */
    @Override
    public void testLoadSmartTaskB1() {
        new DbTaskJsonLoader().execute(new String[]{"1.0.0"});
    }

    @Override
    public void testLoadSmartTaskB2() {
        new CachedTaskJsonLoader().execute(new String[]{"1.0.0"});
    }

    /**
     * Builds nudging tasks and stores them from a runnable posted to the main thread; no reload or
     * notification follows here, so they appear at the next smart-task load.
     */
    private void createNudgingTasks() {
        AQUtility.post(new Runnable(){
            @Override
            public void run(){
                List<Task> tasks = TaskUtils.createNudgingTasks();
                EdoSmartTaskDAL.getInstance().storeSmartTask(tasks);
            }
        });
    }

    /**
     * Returns false when no user manager is ready. Otherwise the user is persisted, recipe
     * activity recomputed, change code 2 sent with arg 1 and the type and params, the data pushed
     * and the list reloaded, all even when addAccount returned false.
     */
    @Override
    public boolean addAccount(int type, HashMap<String, Object> params) {
        boolean ret = false;
        if (userManager == null) {
            EdoLog.e(TAG, "User not ready");
        } else {
            ret = userManager.addAccount(type, params);
            EdoLog.d(TAG, "Add Account  " + type + " : " + ret);

            userManager.persistUser();
            RecipeManager.getInstance().updateActiveState();
            notifyDataChanged(true, 2, 1, String.valueOf(type), params);
            storeDataInBackground();
            prefetchSmartTask();
            if(type == 30) {
                onSmartTaskRefresh(0);
            }
        }
        return ret;
    }

    /**
     * Unlike addAccount and delAccount, this neither recomputes recipe activity nor reloads the
     * smart list; it sends change code 2 with arg 2.
     */
    @Override
    public boolean updateAccount(int type, HashMap<String, Object> params) {
        boolean ret = false;
        if (userManager == null) {
            EdoLog.e(TAG, "User not ready");
        } else {
            ret = userManager.updateAccount(type, params);
            EdoLog.d(TAG, "Update Account  " + type + " : " + ret);
            userManager.persistUser();
            storeDataInBackground();
            notifyDataChanged(true, 2, 2, String.valueOf(type), null);
        }
        return ret;
    }

    /**
     * Both overloads persist and push the user only when marking succeeds.
     */
    @Override
    public boolean markFlashback(HashMap<String,Object> params, String sku){
        boolean ret = userManager.markFlashback(params, sku);
        if(ret){
            userManager.persistUser();
            storeDataInBackground();
        }
        return ret;
    }

    public boolean markFlashback(String params, String sku){
        boolean ret = userManager.markFlashback(params, sku);
        if(ret){
            userManager.persistUser();
            storeDataInBackground();
        }
        return ret;
    }

    /**
     * Resets task and user state and clears preferences before storing the new user name and
     * token, so the new values survive. Login type 2 or 21 records extra account info. The cache
     * is then emptied, listeners get code 4, notifications and alarms are cleared, and the
     * first-time flag is raised for the next server load.
     */
    @Override
    public void newUserLogedin(String userName, String syteviaToken, boolean loadApp, HashMap<String, Object> extras) {
        TaskManager.getInstance().reset();
        EdoUtilities.clearPref();
        userManager.reset();
        userManager.setUserName(userName);
        userManager.setEdoAccessToken(syteviaToken);
        EdoUtilities.setPref("userName", userName);
        EdoUtilities.setPref("syteviaAccessToken", syteviaToken);
        EdoUtilities.setAcctBackupPref("userName", userName);
        UserRewards.getInstance().clear();
        if (extras != null) {
            Object loginType = extras.get("loginType");
            // The login type is compared as a string, so a non-string value in extras matches
            // neither branch.
            if ("2".equals(loginType)) {
                userManager.addFbInfo(extras);
                Object permissions = extras.get("permissions");
                if (permissions != null) {
                    PermissionManager.storePermissions("Facebook", permissions.toString());
                }
            } else if ("21".equals(loginType)) {
                userManager.addGoogleInfo(extras);
            }
            if (loginType != null) {
                EdoUtilities.setAcctBackupPref("loginType", loginType.toString());
            }
        }
        userManager.persistUser();
        clearSmartTaskCache();
        notifyDataChanged(true, 4, 0, null, null);
        EdoNotification.cancel(context);
        EdoScheduledHelper.deleteAll(context);
        firstTimeUser = true;
        if (loadApp) {
            loadApplication(0, null);
        }
        scheduleRefresh(-1);
        // Nudging tasks are created only when extras carries stage equal to create.
        if (extras != null && "create".equals(extras.get("stage"))) {
            createNudgingTasks();
        }
    }

    /**
     * Runs the same persist, recipe update, notify, push and reload sequence as addAccount whether
     * or not deletion succeeded, sending change code 2 with arg 2.
     */
    @Override
    public boolean delAccount(int type, String accountId, HashMap<String, Object> params) {
        boolean ret = false;
        if (userManager == null) {
            EdoLog.e(TAG, "User not ready");
        } else {
            ret = userManager.delAccount(type, accountId, params);
            EdoLog.d(TAG, "Delete Account  " + accountId + " : " + ret);

            userManager.persistUser();
            RecipeManager.getInstance().updateActiveState();
            notifyDataChanged(true, 2, 2, String.valueOf(type), null);
            storeDataInBackground();
            prefetchSmartTask();
        }
        return ret;
    }

    /**
     * Copies the stored home or work region into that recipe's location setting. A non-empty
     * address is merged into the existing settings, with latitude and longitude stored as strings,
     * and on a successful save a direction update starts from the current location. An empty or
     * missing address turns the recipe off instead. With no stored region nothing happens.
     */
    private void syncLocationSetting(int placeType) {
        String locationKey = null;
        if (placeType == 2002) {
            locationKey = "com.sytevia.location.home";
        } else if (placeType == 2003) {
            locationKey = "com.sytevia.location.work";
        }
        HashMap<String, Object> userInfo = userManager.getRegion(locationKey);
        if (userInfo != null) {
            Object address = userInfo.get("address");
            if (address != null && address.toString().length() != 0) {
                HashMap<String, Object> settings = getDoSettings(placeType, null);
                // A missing settings map or missing location map is replaced by a new one, so an
                // earlier setting without location still gains one.
                if (settings == null || !(settings instanceof HashMap)) {
                    settings = new HashMap<String, Object>();
                }
                Object location = settings.get("location");
                if (location == null || !(location instanceof HashMap)) {
                    location = new HashMap<String, Object>();
                }
                if (address != null) {
                    ((HashMap<String, Object>) location).put("address", address.toString());
                }
                Object latitude = userInfo.get("latitude");
                if (latitude != null) {
                    ((HashMap<String, Object>) location).put("latitude", latitude.toString());
                }
                Object longitude = userInfo.get("longitude");
                if (longitude != null) {
                    ((HashMap<String, Object>) location).put("longitude", longitude.toString());
                }
                settings.put("location", location);
                if (setDoSettings(placeType, settings, null)) {
                    EdoLocationManager.EdoLocation start = EdoLocationManager.getInstance().getEdoLoc();
                    EdoLocationManager.EdoLocation dest = new EdoLocationManager.EdoLocation();
                    dest.latitude = latitude == null ? null : latitude.toString();
                    dest.longitude = longitude == null ? null : longitude.toString();
                    dest.address = address == null ? null : address.toString();
                    startDirectionUpdate(placeType, start, dest, placeType);
                }
            } else {
                userManager.setDoSettings(placeType, false, null);
                recipeManager.updateActiveState(placeType);
                userManager.persistPref();
                prefetchSmartTask();
                notifyDataChanged(true, 1, 0, null, null);
            }
        }
    }

    /**
     * Returns null when no user manager is ready, which callers such as syncLocationSetting treat
     * as empty settings.
     */
    @Override
    public HashMap<String, Object> getDoSettings(int doId, String prefId) {
        HashMap<String, Object> ret = null;
        if (userManager == null) {
            EdoLog.e(TAG, "User not ready");
        } else {
            ret = userManager.getDoSettings(doId, prefId);
        }
        return ret;
    }

    /**
     * Preferences are persisted on each call, even when setDoSettings returns false.
     */
    @Override
    public boolean setDoSettings(int doId, HashMap<String, Object> settings, String prefId) {
        boolean ret = false;
        if (userManager == null) {
            EdoLog.e(TAG, "User not ready");
        } else {
            EdoLog.d(TAG, "setDoSettings type=" + doId + " settings=" + settings);
            ret = userManager.setDoSettings(doId, settings, prefId);
            userManager.persistPref();
        }
        return ret;
    }

    @Override
    public Recipe getRecipeById(int doId) {
        return RecipeManager.getInstance().getRecipeByType("" + doId);
    }




    /**
     * Always returns true. Types 7 and 2077 also apply the same settings to 5464. For enabled
     * types that start a helper, locationChanged makes the method send change code 16 without
     * reloading, leaving the reload to updateCallback. Otherwise it reloads and sends code 1.
     * Enabling 5454 gives code 16; disabling it gives code 1.
     */
    @Override
    public boolean saveUserSettings(int doId, boolean enabled, Object settings) {
        EdoLog.d(TAG, "saveUserSettings type=" + doId + " enable=" + enabled + " settings=" + settings);
        boolean locationChanged = false;

        userManager.setDoSettings(doId, enabled, settings);
        recipeManager.updateActiveState(doId);

        if (doId == 7 || doId == 2077) {
            userManager.setDoSettings(5464, enabled, settings);
            recipeManager.updateActiveState(5464);
        }
        if (enabled) {
            if(doId == 2011){
                startWeatherUpdate(2);
                locationChanged = true;
            }
            else if (doId == 2002 || doId == 2003) {
                EdoLocationManager.EdoLocation start = EdoLocationManager.getInstance().getEdoLoc();
                // A direction update needs both a current location and a destination read from the
                // settings map; if either is missing the save still completes with a normal
                // reload.
                if (start != null) {
                    EdoLocationManager.EdoLocation dest = null;
                    if (settings instanceof HashMap<?, ?>) {
                        dest = UserPreference.getDestination((HashMap<String, Object>) settings);
                    }
                    if (dest != null) {
                        startDirectionUpdate(doId, start, dest, doId);
                        saveLocationRegion(dest, doId);
                        locationChanged = true;
                    }
                }
            } else if (doId == 5454) {
                startTrendingPicUpdate();
                locationChanged = true;
            } else if (doId == 5459) {
                startEmailAttachUpdate();
                locationChanged = true;
            } else if (doId == 10) {
                if (settings instanceof HashMap<?, ?>) {
                    HashMap<String, Object> tmp = (HashMap<String, Object>) settings;
                    // The two account keys are removed from the caller's settings map and stored
                    // as preferences; the remaining map is what the auto-add helper receives.
                    Object accountName = tmp.remove("accountName");
                    Object accountType = tmp.remove("accountType");
                    if (accountName != null) {
                        EdoUtilities.setPref("defaultAccountName", accountName.toString());
                    }
                    if (accountType != null) {
                        EdoUtilities.setPref("defaultAccountType", accountType.toString());
                    }
                    if (TaskManager.isAutoAddContact()[0]) {
                        new EdoAutoAddContact(tmp, null).execute();
                    }
                }
            }else if( doId == 5488){
                // For 5488 the flag stays false, so the list is reloaded here while the auto-log
                // helper runs.
                if(TaskManager.autoLogEmailToSalesforce()) {
                    locationChanged = false;
                    EdoAutoLogEmailHelper.execute();
                }
            }
        }
        userManager.persistPref();
        recipeManager.persistDodefs();
        storeDataInBackground();

        if (locationChanged == false){
            prefetchSmartTask();
            notifyDataChanged(true, 1, 0, null, null);
        } else {
            notifyDataChanged(true, 16, 0, null, null);
        }
        return true;
    }

    /**
     * Saves the destination as the home or work region and persists the user; another place type
     * passes a null key to addRegion.
     */
    private void saveLocationRegion(EdoLocationManager.EdoLocation location, int placeType) {
        String key = null;
        if (placeType == 2002) {
            key = "com.sytevia.location.home";
        } else if (placeType == 2003) {
            key = "com.sytevia.location.work";
        }
        userManager.addRegion(key, location.address, location.latitude, location.longitude);
        userManager.persistUser();
    }

    /**
     * Purpose 1 syncs the home location and 2 the work location before persisting everything and
     * pushing; other values only persist and push.
     */
    @Override
    public void storeUser(int purpose) {
        if (purpose == 1) {
            syncLocationSetting(2002);
        } else if (purpose == 2) {
            syncLocationSetting(2003);
        }
        UserManager.getInstance().persist();
        storeDataInBackground();
    }

    /**
     * Formats title and subtitle and prepares direction payloads, so callers get the same shape as
     * the smart list; a missing id returns null.
     */
    @Override
    public Task getTaskById(String taskId) {
        Task task = EdoSmartTaskDAL.getInstance().getTaskById(taskId);
        if (task != null) {
            task.formatTitle();
            task.formatSubtitle();
            prepareTaskPayload(task);
        }
        return task;
    }

    /**
     * Only the two direction task types need payload preparation; every other type passes through
     * untouched.
     */
    private void prepareTaskPayload(Task task) {
        int taskType = task.taskType;
        if (taskType == 2002 || taskType == 2003) {
            EdoDirectionHelper.parparePayload(task);
        }
    }

    @Override
    public List<User.AccountKeyInfo> getInvalidAccount() {
        return UserManager.getInstance().getInvalidAccount();
    }

    @Override
    public int getConnectionState(int providerType) {
        return UserManager.getInstance().getConnectionState(providerType);
    }

    @Override
    public String getAppPreference(String key) {
        return userManager.getAppPreference(key);
    }

    /**
     * After persisting, the temperature key refreshes weather and the distance key refreshes
     * directions; any key also starts a server push.
     */
    @Override
    public void setAppPreference(String key, String value) {
        userManager.setAppPreference(key, value);
        userManager.persistUser();
        if ("temperature".equals(key)) {
            startWeatherUpdate(1);
        }
        if ("distance".equals(key)) {
            startDirectionsUpdate();
        }
        storeDataInBackground();
        onSmartTaskRefresh(0);
    }

}
