/*
 * Uploads changed device contacts to the contact storage service in batches, then turns duplicate
 * contact groups into "merge contacts" smart tasks. execute starts a ContactUploadTask. Each HTTP
 * 200 saves that batch's state and starts another upload, so batches repeat until one comes back
 * empty. At that point ContactDiscoveryTask builds and stores tasks off the UI thread. The running
 * flag covers the whole chain, from the first onPreExecute to the final result or a failed POST,
 * and results reach the caller's weakly held EdoOpHelperCallback, gated by callbackSent.
 */
package com.sytevia.contact;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.dal.EdoContactDuplicateExcludedDAL;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.entity.StringEntity;

public final class EdoContactDiscovery
{
    /**
     * Upper bound on stored type-7 merge tasks, used both as the genTrigger limit and as the fill
     * target in storeMergeTasks; like the two limits below it is public and not final, so it is
     * read at each use.
     */
    public static int MAX_DISCOVER_COUNT = 10; //max smart task count
    /**
     * Most duplicate groups a composite task carries; createCompositeMergeContactsTask truncates
     * its input to this many.
     */
    public static int MAX_DUPS_OF_MERGEALL = 25;
    /**
     * Batch size asked of getContactChangedList; a batch of exactly this size is taken as "more to
     * come", which drives the -1 progress notice and lastChunk=false.
     */
    public static int MAX_UPLOAD_CONTACT_SIZE = 150;
	/**
	 * Set in each task's onPreExecute and cleared only when a run ends, so it spans the whole
	 * upload-then-discover chain and makes execute refuse a second start.
	 */
	volatile boolean running = false;
    /**
     * Weak so this object does not keep the caller alive; stays null when no callback was given,
     * which silences both notify paths.
     */
    WeakReference<EdoOpHelperCallback> callbackRef = null;
    /**
     * Written on the background thread in doInBackground and read by the HTTP callback to save
     * state, hence volatile.
     */
    volatile SparseArray<EdoContactBackupEntity> changedContacts;
    boolean callbackSent;

    // callback to handle result from StoreContacts
    EdoAjaxCallback ajaxCallback = new EdoAjaxCallback()
    {
        @Override
        public void callback(String url, Object data, AjaxStatus status) {
            // The String cast relies on the request being built with type(String.class) in
            // uploadContacts.
            handleStoreResult(url, (String) data, status);
        }

        
        public void handleStoreResult(String url, String data, AjaxStatus status) {
            String message = status.getMessage();
            int statusCode = status.getCode();
            Log.d("Contact", "StoreContactData Data: " + statusCode + " " + message);
            // Success saves the batch state and chains a new upload, so the loop only ends when
            // getContactChangedList returns nothing and discovery runs.
            if (statusCode == 200) {
            	EdoContactHelper.saveContactState(changedContacts);
                new ContactUploadTask().execute();
            } else {
            	// A 400 also saves the batch state, yet the run still ends here with result 0 and
            	// discovery is not reached; other codes only log.
            	if (statusCode == 400)
            		EdoContactHelper.saveContactState(changedContacts);
                else
                    EdoLog.e("Contact", "store contact data failed:" + data);
                // Cleared first so the final 0 is delivered even if a -1 progress notice already
                // set the flag.
                callbackSent = false;
                notifyCallback(0);
                running = false;
            }
        }
    };

    public EdoContactDiscovery(EdoOpHelperCallback cb)
    {
        if(null != cb)
        {
            callbackRef = new WeakReference<EdoOpHelperCallback>(cb);
        }
    }

    /**
     * Refusing while running keeps two chains from sharing changedContacts and callbackSent; the
     * -2 goes through postCallback, so it is posted rather than delivered inside execute.
     */
    public void execute()
    {
    	if(running)
    	{
    		EdoLog.d("Contact", "Calcelled for already running");
    		postCallback(-2);
    	}
        else
        	new ContactUploadTask().execute();
    }

    static private int discoverSmartTasks()
    {
    	// An access type above zero selects one composite task with a limit of
    	// MAX_DUPS_OF_MERGEALL, otherwise separate tasks with a limit of MAX_DISCOVER_COUNT; the
    	// result is the stored count the caller is told.
    	return UserManager.getInstance().getAccessType() > 0 ? storeCompositeTask(genTrigger(MAX_DUPS_OF_MERGEALL)) : storeMergeTasks(genTrigger(MAX_DISCOVER_COUNT));
    }
    
    /**
     * Rejects any composite task, expires stored type-7 tasks whose duplicate group changed, then
     * tops the type-7 count up to MAX_DISCOVER_COUNT. For example, with 7 type-7 tasks counted and
     * a limit of 10, at most 3 new tasks are built, in trigger order. Returns storeSmartTask's
     * result, or 0 when the limit is already reached.
     */
    private static int storeMergeTasks(ArrayList<Map<String, Object>> trigger)
    {
    	int ret=0;
        EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
        dal.rejectTasksByType(2077);
        ArrayList<String> List = dal.getTaskStreamIdByType(7);
        int expiredC=0;
        for(Map<String, Object> x : trigger)
        {
        	boolean expired = expireOutdatedTask(List, x.get("EDOUniqueID").toString(), dal);
        	if(expired)
        		expiredC++;
        }
        int count = dal.getSmartTaskCountByType(7);
        if(count < MAX_DISCOVER_COUNT) {
            count = MAX_DISCOVER_COUNT - count;
            if(expiredC > 0)
            {//need to get streamId list again as the outdated task expired
            	// Refetched so the duplicate check below sees the list after expiry rather than
            	// the stale one.
            	List = dal.getTaskStreamIdByType(7);
            }
            ArrayList<Task> tasks = new ArrayList<Task>();
            for(Map<String, Object> x : trigger)
            {
            	if(count <= 0)
            		break;
            	String streamId = x.get("EDOUniqueID").toString();
            	// The same group with the same ids already has a task, so it is not stored twice.
            	if(List.contains(streamId))
            		continue;
            	Task t = genMergeContactsTask(x);
            	tasks.add(t);
            	count--;
            }
            ret = dal.storeSmartTask(tasks);
        }
        else {
            EdoLog.e("Contact", "Do not discover for tasks = " + count);
        }
        return ret;
    }

    /**
     * Keeps at most one type-2077 task: if any exist, the first is updated in place with the new
     * title, payload, times and card and the rest are deleted; a new one is stored only when none
     * exist. Type-7 tasks are rejected first in every case, and with no duplicates the composite
     * task is rejected too and 0 returned.
     */
    private static int storeCompositeTask(ArrayList<Map<String, Object>> trigger)
    {
        int rv;
        EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
        dal.rejectTasksByType(7);
        if(trigger.isEmpty()) {
            dal.rejectTasksByType(2077);
            rv = 0;
        }
        else {
            Task task = createCompositeMergeContactsTask(trigger);
            List<Task> allTasks = dal.getSmartTaskByType(2077, Integer.MAX_VALUE);
            if (allTasks.size() > 0) {
                for (int i=1; i<allTasks.size(); ++i) {
                    dal.deleteTask(allTasks.get(i).taskId);
                }
                Task temp = allTasks.get(0);
                temp.title = task.title;
                temp.subTitle = task.subTitle;
                temp.payload = task.payload;
                temp.lastUpdateDate = task.lastUpdateDate;
                temp.lastUpdateTime = task.lastUpdateTime;
                temp.cardHtml = task.cardHtml;
                rv = dal.updateTask(temp);
            } else {
                rv = dal.storeSmartTask(task);
            }
        }
        return rv;
    }

    /**
     * Stream ids have the form namePartXidList; the first stored id with the same name part but a
     * different id part is expired and the loop stops. Example: trigger "ann-acmeX7-42" against
     * stored "ann-acmeX7-42-55" expires the stored one.
     */
    private static boolean expireOutdatedTask(List<String> streamListInDB, String inTrigger, EdoSmartTaskDAL dal)
    {
    	boolean ret = false;
    	String[] tmp = inTrigger.split("X");
    	for(String x : streamListInDB)
    	{
    		String[] tmp1 = x.split("X");
    		if(tmp[0].equals(tmp1[0]) && !tmp[1].equals(tmp1[1]))
    		{
    			dal.expireTaskByStreamId(x);
    			ret = true;
    			break;
    		}
    	}
    	return ret;
    }

    /**
     * Builds one payload map per duplicate group, skipping groups the user excluded (keyed
     * name-organization-account-accountType) and those whose streamId reaches 500 characters. The
     * loop runs while maxCount is not negative and decrements it before the length check, so up to
     * maxCount + 1 maps come back and a group dropped for length still uses a slot; with maxCount
     * 10, the 11th accepted group brings it to -1 and ends the loop.
     */
    public static ArrayList<Map<String, Object>> genTrigger(int maxCount)
    {
        ArrayList<Map<String, Object>> trigger = new ArrayList<Map<String, Object>>();
        Map<String, ?> set = EdoContactDuplicateExcludedDAL.query();
        List<EdoContactMergeEntity> mList = EdoContactDuplicateHelper.findDuplicateContact();
        for(int i=0; i<mList.size() && maxCount >= 0; ++i)
        {
        	EdoContactMergeEntity c = mList.get(i);
        	String org = c.getOrganization();

            //remove duplicates which had been Rejected by smart task
            if(set.containsKey(String.format("%s-%s-%s-%s", c.name, org, c.account, c.accountType)))
                continue;

            --maxCount;
            Map<String, Object> x = new HashMap<String, Object>();
            List<Long> tmp = c.getIds2();
            String streamId = buildStreamId(tmp, c.account, c.name, org);
            if(streamId.length() >= 500)
                continue;
            x.put("id", 7);
            x.put("duplicateCount", tmp.size());
            x.put("EDOUniqueID", streamId);
            x.put("name", c.name);
            x.put("lastName", c.lastName);
            x.put("middleName", c.middleName);
            x.put("firstName", c.firstName);
            x.put("title", "Merge Contacts for " + c.name);
            x.put("sourceName", c.account);
            x.put("organization", org);
            x.put("accountType", c.accountType);
            ArrayList<HashMap<String, String>> tmp2 = new ArrayList<HashMap<String,String>>(); 
            // Each ContentValues row is copied into a map of column to string value for the
            // payload.
            for(ContentValues v : c.items)
            {
            	HashMap<String, String> tmp3 = new HashMap<String, String>();
                for(String str : v.keySet())
                {
                    tmp3.put(str, v.getAsString(str));
                }
                tmp2.add(tmp3);
            }
            x.put("contacts", tmp2);
            trigger.add(x);
        }
    	return trigger;
    }

    /**
     * Lowercased name, then "-" plus lowercased organization and "-" plus account when present,
     * then "X" and the ids ascending, joined with "-". Example: name "Ann", organization "Acme",
     * account "work", ids [42, 7] give "ann-acme-workX7-42". Sorting keeps the id stable when the
     * same rows arrive in another order; it reorders the caller's list in place.
     */
    private static String buildStreamId(List<Long> ids, String account, String name, String organization)
    {
        StringBuilder str = new StringBuilder();
        str.append(name.toLowerCase(Locale.ENGLISH));
        if(organization != null && organization.length()>0) {
            str.append("-");
            str.append(organization.toLowerCase(Locale.ENGLISH));
        }
        if(account != null && account.length() > 0) {
            str.append("-");
            str.append(account);
        }
        str.append("X");
        Collections.sort(ids, new IdComparator());
        boolean first=true;
        for(int i=0; i<ids.size(); ++i)
        {
            if(first)
                first=false;
            else
                str.append("-");
            str.append(ids.get(i).toString());
        }
    	return str.toString();
    }

    /**
     * Reads the next batch of changed contacts in the background and posts it as a JSON-RPC
     * addContacts request; a null or empty batch moves on to discovery instead.
     */
    class ContactUploadTask extends AsyncTask<String, Void, SparseArray<EdoContactBackupEntity>> {
        @Override
        protected void onPreExecute() {
        	running = true;
        }

        @Override
        protected SparseArray<EdoContactBackupEntity> doInBackground(String... urls) {
            changedContacts = EdoContactHelper.getContactChangedList(AQUtility.getContext(), MAX_UPLOAD_CONTACT_SIZE);
            return changedContacts;
        }

        @Override
        protected void onPostExecute(SparseArray<EdoContactBackupEntity> contactArray) {
            uploadContacts(contactArray);
        }

        protected void uploadContacts(SparseArray<EdoContactBackupEntity> contactArray)
        {
        	if (null != contactArray && contactArray.size() != 0) {
        		// A full batch means more may follow, so a -1 progress notice goes out;
        		// callbackSent then stops later batches from repeating it.
        		if(contactArray.size() == MAX_UPLOAD_CONTACT_SIZE)
        			notifyCallback(-1);
                String requestUrl = EdoEnvironment.getContactUrl() + "/storage/contact";
                List<EdoContactBackupEntity> contacts = new ArrayList<EdoContactBackupEntity>();
                for (int i = 0; i < contactArray.size(); i++) {
                    EdoContactBackupEntity entity = contactArray.valueAt(i);
                    contacts.add(entity);
                }
                Map<String, Object> edoHeader = new HashMap<String, Object>();
                String userName = UserManager.getInstance().getUserName();
                String deviceId = EdoUtilities.getDeviceId();
                edoHeader.put("sequenceId", UserManager.getInstance().getSequenceId());
                edoHeader.put("userName", userName);
                edoHeader.put("deviceId", deviceId);
                edoHeader.put("contactObjects", contacts);
                Map<String, Object> rpcHeader = new HashMap<String, Object>();
                rpcHeader.put("id", 1);
                rpcHeader.put("jsonrpc", "2.0");
                rpcHeader.put("method", "addContacts");
                rpcHeader.put("params", edoHeader);

                // lastChunk sits beside params at the top level and is false only for a full
                // batch.
                rpcHeader.put("lastChunk", contactArray.size() == MAX_UPLOAD_CONTACT_SIZE ? false : true);
                String paramString = EdoUtilities.objToJsonString(rpcHeader);
                try {
                    // The EdoRequestToken header is the MD5 of the exact body text followed by the
                    // security key, so the body must not change after this point.
                    String token = EdoUtilities.Md5(paramString
                        + EdoEnvironment.getEdoSecurityKey());
                    ajaxCallback.header("EdoRequestToken", token);
                    StringEntity strEntity = new StringEntity(paramString, "UTF-8");
                    // edoHeader was already serialized into paramString, so adding the entity here
                    // does not alter the signed body.
                    edoHeader.put("%entity", strEntity);
                    ajaxCallback.url(requestUrl).type(String.class).uiCallback(true).params(edoHeader);
                    ajaxCallback.async(AQUtility.getContext());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
            	new ContactDiscoveryTask().execute();
            }        	
        }
    }

    /**
     * Runs discovery off the UI thread, then ends the run: clears callbackSent, reports the stored
     * count and clears running, in that order.
     */
    class ContactDiscoveryTask extends AsyncTask<Void, Void, Integer>
    {
        protected void onPreExecute()
        {
        	running = true;
        }

    	@Override
        protected Integer doInBackground(Void... nothing)
        {
        	return discoverSmartTasks();
        }
        
        protected void onPostExecute(Integer result)
        {
        	onDiscoveryFinished(result);
        }

        protected void onDiscoveryFinished(Integer result)
        {
        	callbackSent = false;
	        notifyCallback(result);
	        running = false;
        }
    }

    /**
     * Builds one type-7 task from a genTrigger map; the map itself becomes the payload, so it must
     * be a HashMap or the cast fails. Times are in Unix seconds and the task expires 14 days
     * (1,209,600 seconds) after creation. streamId is copied from EDOUniqueID, which
     * storeMergeTasks and expireOutdatedTask compare against.
     */
    static public Task genMergeContactsTask(Map<String, Object> trigger)
    {
        Task task = new Task(UUID.randomUUID().toString());
        task.discover(7);
        task.group = 2;
        task.recurringCompletionCounter = -1;

        //title
        task.title = trigger.get("title").toString();

        //sub title
        task.subTitle = trigger.get("duplicateCount").toString() + " duplicates found";

        task.onSmartList = false;
        task.taskType = 7;

        task.inputStream = 7;
        task.lastUpdateTime = task.lastUpdateDate = System.currentTimeMillis()/1000;
        task.reminder = -1;
        task.group = 2;
        task.taskAction = 16;
        task.payload = (HashMap<String, Object>) trigger;
        task.streamId = trigger.get("EDOUniqueID").toString(); //duplicateId
        task.insertDate = System.currentTimeMillis()/1000;
        task.expiryDate = System.currentTimeMillis()/1000 + 60 * 60 * 24 * 14;//two weeks
        task.deviceSensitive = true;
        task.deviceId = EdoUtilities.getDeviceId();
        task.location = new HashMap<String, Object>();
        return task;
    }

    /**
     * Builds the single type-2077 task over many groups, keeping only the first
     * MAX_DUPS_OF_MERGEALL; with 30 triggers and a limit of 25, the title reads "Merge 25
     * Contacts" and the payload holds 25 entries. streamId is empty, as this task stands for all
     * groups.
     */
    static public Task createCompositeMergeContactsTask(List<Map<String, Object>> triggers)
    {
        Task task = new Task(UUID.randomUUID().toString());
        task.discover(2077);
        task.group = 2;
        task.recurringCompletionCounter = -1;

        task.onSmartList = false;
        task.taskType = 2077;

        task.inputStream = 7;
        task.lastUpdateTime = task.lastUpdateDate = System.currentTimeMillis()/1000;
        task.reminder = -1;
        task.group = 2;
        task.taskAction = 16;
        task.streamId = "";
        task.insertDate = System.currentTimeMillis()/1000;
        task.expiryDate = System.currentTimeMillis()/1000 + 60 * 60 * 24 * 14;//two weeks

        task.deviceSensitive = true;
        task.deviceId = EdoUtilities.getDeviceId();
        task.location = new HashMap<String, Object>();

        HashMap<String, Object> payload = new HashMap<String, Object>();
        if(triggers.size() > MAX_DUPS_OF_MERGEALL)
        {
        	List<Map<String, Object>> tmp = new ArrayList<Map<String, Object>>();
        	for(int i=0; i<MAX_DUPS_OF_MERGEALL; ++i)
        	{
        		tmp.add(triggers.get(i));
        	}
        	triggers = tmp;
        }
        int duplicatesCount = triggers.size();
        task.title = String.format("Merge %d Contacts", duplicatesCount);
        task.subTitle = String.format("%d duplicates found", duplicatesCount);
        payload.put("duplicates", triggers);
        payload.put("duplicatesCount", duplicatesCount);
        task.payload = payload;
        task.formatCard();
        return task;
    }

    /**
     * Orders ids ascending by value; being a raw Comparator, it casts, so every element must be a
     * Long.
     */
    private static class IdComparator implements Comparator
    {
        public int compare(Object arg0, Object arg1) {
            return compareIds((Long)arg0, (Long)arg1);
        }
        
        public int compareIds(Long id1, Long id2) {
            return id1.longValue() > id2.longValue() ? 1 : (id1.longValue() == id2.longValue() ? 0 : -1);
        }
    }
    
    /**
     * Runs on the calling thread. callbackSent is set even if the callback has been collected, so
     * later results are dropped until a run's final result clears it.
     */
    private void notifyCallback(int result)
    {
    	if(callbackRef != null && !callbackSent)
        {
    		callbackSent = true;
    		EdoOpHelperCallback callback = callbackRef.get();
    		if(null != callback)
    			callback.callback(0, result, null, null);
        }
    }

    /**
     * Same gate as notifyCallback, but the call is queued through AQUtility.post instead of being
     * made inline.
     */
    private void postCallback(final int result)
    {
        if(callbackRef != null && !callbackSent)
        {
        	callbackSent = true;
        	final EdoOpHelperCallback callback = callbackRef.get();
        	if(null != callback)
        	{
              	AQUtility.post(new Runnable(){

					public void run()
					{
						callback.callback(0, result, null, null);
					}
            		
            	});
        	}
        }
    }
}
