/*
 * Runs a task's actions. prepareActions gathers action ids from the task's recipe, the stored do
 * settings and the payload's enabledActionIds, and splits them into client actions (executorType
 * 1) and server action ids. executeNextAction is then called repeatedly: it runs one client action
 * per call, checking permissions first. Once the client queue is empty it sends the single
 * in-screen server action, or posts all server ids as one JSON-RPC request. Results return to the
 * web host as Message 1002, and cancellation results as Message 1204. A task, and a web host or
 * DummyWebHost, must be set before any of the execute methods are called.
 */
package com.sytevia.webengine40;

import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.recipe.Action;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.FacebookBirthdayActivity;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.clientactions.EdoBaseAction;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final class EdoDoHelper {
    static final String TAG = EdoDoHelper.class.getSimpleName();

    /**
     * A non-static inner host, so executeNextAction and opCallback below refer to the enclosing
     * helper; it lets the helper run with no page and reports results only through opCallback.
     */
    public class DummyWebHost extends EdoWebHost {
    	
    	public DummyWebHost(FragmentActivity activity) {
    		super(activity);
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		
    		// These message codes are dropped without reaching the base host.
    		switch (msg.what) {
	    	case 1001:
	    	case 1101:
	        case 1103:
	        case 1104:
	        case 1106:
	        case 1201:
	        case 1202:
	        case 1204:
	        case 1205:
	        case 1206:
	        case 1207:
			case 1209:
			case 1301:
			case 1302:
			case 1303:
				break;

			case 1203: {
				// Each 1203 message advances the enclosing helper's queue by one step.
				executeNextAction();
			}
				break;

			case 1002: {
				// Only arg1 values 0, -1 and -4 are passed to opCallback as its error code; the
				// other listed values are ignored.
				if (msg.arg1==0) {
					
					if (opCallback != null)
						opCallback.callback(0, 0, null, null);
				}
				else if (msg.arg1 == -1) {
					if (opCallback != null)
						opCallback.callback(0, -1, null, null);
				}
				else if (msg.arg1==-4) {
					if (opCallback != null)
						opCallback.callback(0, -4, null, null);
				}
				else if (msg.arg1==-9) {
				}
				else if (msg.arg1==-3) {
				}
				else if (msg.arg1==-2) {
					
				}
				else if (msg.arg1==-13) {
					
				}
				else if (msg.arg1==-7) {
				}
			}
				break;
			default:
				// Codes not listed above get the base host's handling.
				super.handleMessage(msg);
	    		break;
    		}
    	}
    	
        /**
         * With no page loaded, the edo.callback scripts built by the helper are discarded.
         */
        @Override
        public void sendJavascript(final String jsString) {
        }    	
    	
    }

    /**
     * Stays null after the Task-only and callback constructors; executeNextAction treats a null
     * host with a non-null opCallback as an external caller and reports -10 instead of opening a
     * permission flow.
     */
    FragmentActivity host;
    EdoWebHost webHost;
    
    IEdoDataService dataService;
    
    /* parameters */
    Task task;
    String options;
    boolean useScheduleAction; // send server actions through scheduleAction
    /**
     * When true, completeTask leaves the data service untouched and the final 1002 message carries
     * arg2 0.
     */
    boolean dontCompleteTask;
    /**
     * Copied from the task; doItCallback moves it into dontCompleteTask.
     */
    boolean dontCompleteAfterDoit; 
    
    /**
     * Consumed from the front, one action per executeNextAction call.
     */
    List<EdoBaseAction> clientActions;
    /**
     * Sent together in one request once all their permissions are held.
     */
    List<String> serverActionIds;
    /**
     * Snapshot taken before the queue is consumed; executeCallback calls revert on every entry
     * when the server answers with a non-200, non-network code.
     */
    EdoBaseAction[] clientActionArray;
    
    /**
     * A single in-screen server action; executeNextAction gives it priority over serverActionIds
     * and clears it in its completion callback.
     */
    EdoDoServerAction serverAction;
    
    private String callbackFunc; // inscreen callback func name
    private HashMap<String, Object> inScreenParams;
    
    /**
     * Receives results when there is no UI host; callback arguments are (0, errorCode, null, null)
     * in this class.
     */
    EdoOpHelperCallback opCallback;

    //---------------------------------------------------------------
    
    public EdoDoHelper(Task t, EdoWebHost wHost) {
    	// The activity is read from the web host, so wHost must be non-null.
    	webHost = wHost;
        host = webHost.getHost();
        
    	task = t;
    	// A null task is allowed here; setTask must then be called before executing.
    	if (task!=null)
    		dontCompleteAfterDoit = task.dontCompleteAfterDoit;
    	clientActions = new ArrayList<EdoBaseAction>();
    	serverActionIds = new ArrayList<String>();
    	dataService = EdoApplication.getDataService();
    }

    public EdoDoHelper(EdoWebHost wHost) {
    	webHost = wHost;
        host = webHost.getHost();
        
    	clientActions = new ArrayList<EdoBaseAction>();
    	serverActionIds = new ArrayList<String>();
    	dataService = EdoApplication.getDataService();
    }

    public EdoDoHelper(EdoWebHost wHost, Task t, String opt, EdoOpHelperCallback cback) {
    	// The wHost argument is not kept; the dummy host is built with a null activity, so host
    	// stays null and every result travels through cback.
    	webHost = new DummyWebHost(null);
    	opCallback = cback;
    	task = t;
    	if (task!=null)
    		dontCompleteAfterDoit = task.dontCompleteAfterDoit;
    	clientActions = new ArrayList<EdoBaseAction>();
    	serverActionIds = new ArrayList<String>();
    	dataService = EdoApplication.getDataService();
    	// JSON text whose keys doItWithoutUI merges into the payload.
    	options = opt;
    }
    
    public EdoDoHelper(Task t) {
    	// webHost and host stay null, so setWebHost must be called before anything sends a
    	// message.
    	task = t;
    	if (task!=null)
    		dontCompleteAfterDoit = task.dontCompleteAfterDoit;
    	clientActions = new ArrayList<EdoBaseAction>();
    	serverActionIds = new ArrayList<String>();
    	dataService = EdoApplication.getDataService();
    }

    //--------------------------------------------------------------
    
    public void setWebHost(final EdoWebHost wHost) {
    	// wHost must be non-null because its activity is read at once.
    	webHost = wHost;
        host = webHost.getHost();
    }
    
    public void setTask(final Task t) {
    	task = t;
    }
    
    public void cancelTask() {
    	// Builds a JSON-RPC unscheduleAction call; the answer arrives in cancelCallback, which
    	// always reports through Message 1204.
    	HashMap<String, Object> params = new HashMap<String, Object>();
    	params.put("taskId", task.taskId);
    	params.put("doId", task.taskType);
    	params.put("accessToken", UserManager.getInstance().getEdoAccessToken());

    	if (!TextUtils.isEmpty(task.streamId))
    		params.put("streamId", task.streamId);
    	// The action recorded by executeNextAction as taskAction identifies which scheduled action
    	// to remove.
    	if (task.payload.containsKey("taskAction"))
    		params.put("actionId", task.payload.get("taskAction"));
    	
    	HashMap<String, Object> body = new HashMap<String, Object>();
    	body.put("id", 1);
    	body.put("jsonrpc", "2.0");
    	body.put("method", "unscheduleAction");
    	body.put("params", params);
    	
    	// Uses the same endpoint as scheduling; only the method name differs.
    	String url = EdoEnvironment.getServerUrl() + "/execution/executeActions/scheduleAction";
    	
    	try {
			String s = EdoUtilities.objToJsonString(body);
			StringEntity e = new StringEntity(s, "UTF-8");
			
			HashMap<String, Object> data = new HashMap<String, Object>();
	        // "%entity" is the AQuery key that makes the entity the raw POST body instead of form
	        // fields.
	        data.put("%entity", e);
	
	        cancelCallback.url(url).type(String.class).params(data);
	        cancelCallback.async(AQUtility.getContext());
			
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while building or starting the request is reported as 1204 with -1, the
			// same message the response handler uses.
			webHost.sendMessage(Message.obtain(null, 1204, -1, 0));
		}
    }
    

    public void executeNextAction() {
    	// perform client actions first; if none, then perform server actions
    	if (clientActions!=null && clientActions.size()>0) {
    		EdoBaseAction a = clientActions.get(0);
    		List<String> actionIds = new ArrayList<String>();
    		actionIds.add(a.getActionId());
    		// Permissions the action needs; an empty or null list means it runs with no check.
    		ArrayList<String> req = Recipe.permissionsForActions(actionIds);
    		if (req!=null && req.size()>0) {
				if (!Recipe.hasPermissionsForActions(actionIds)) {

    	    		// The action stays at the head of the queue, so a later call retries the same
    	    		// action once permission exists.
    	    		if (host==null && opCallback!=null) {
    	    			opCallback.callback(0, -10, null, null);
    	    		}
    	    		else {
    	        		connectPermissions(req);
    	    		}
				}
				else {
					// Removed before execute so that an action which re-enters executeNextAction
					// does not run itself again.
					a = clientActions.remove(0);
					a.execute();
				}
    		}
    		else {
				a = clientActions.remove(0);
				a.execute();
    		}
    	}
    	else if (serverAction != null) {
    		// Message 1001 is sent before the server call starts; the callback always ends with
    		// 1002 and -13.
    		webHost.sendMessage(Message.obtain(null, 1001, 0, 0));
    		serverAction.execute(new EdoOpHelperCallback() {
    			@Override
    			public void callback(int opType, int errorCode, String errorMsg, HashMap<String, Object> data) {
    				// A server message is shown first; otherwise -4 shows the network error text
    				// and any other non-zero code shows the generic failure text.
    				if (errorMsg != null && errorMsg.length()>0) {
    					EdoDialogHelper.toast(errorMsg);
    				}
    				else if (errorCode == -4) {
    					EdoDialogHelper.toast(AQUtility.getContext().getString(R.string.network_error));
    				}
    				else if (errorCode != 0) {
    					EdoDialogHelper.toast(R.string.fail);
    				}

    				// The callback name is escaped because it sits inside a single-quoted JS
    				// string; for example a'b becomes a\'b.
    				webHost.sendJavascript(String.format("edo.callback('%s',%d);", escapeJsString(serverAction.getCallbackFunc()), errorCode));
        			webHost.sendMessage(Message.obtain(null, 1002, -13, 0));
        			serverAction = null;
    			}
    		});
    	}
    	else if (serverActionIds.size() > 0) {
    		// Permissions are checked for all server ids together, not one at a time.
    		if (Recipe.hasPermissionsForActions(serverActionIds)) {
    			// The first server id is recorded as taskAction unless one already exists;
    			// cancelTask later sends it as actionId.
    			if (!task.payload.containsKey("taskAction"))
    				task.payload.put("taskAction", serverActionIds.get(0));
    			
    			if (useScheduleAction) {
    				sendScheduleRequest();
    			}
    			else {
    				sendServerActions();
    			}
    		}
    		else {
        		ArrayList<String> req = Recipe.permissionsForActions(serverActionIds);
        		if (req!=null && req.size()>0) {
        			
        			if (host==null && opCallback!=null) {
        				opCallback.callback(0, -10, null, null);
        			}
        			else {
        				connectPermissions(req);
        			}
        		}
    		}
    	}
    	else {// task completed
    		// Reached only when no client action, in-screen server action or server id remains;
    		// tasks with server ids are completed in executeCallback instead.
    		completeTask();
    		
    		if (host!=null) { // normal handling
    			// arg2 is 1 unless completion was suppressed; for example dontCompleteTask false
    			// gives arg2 1.
    			webHost.sendMessage(Message.obtain(null, 1002, 0, dontCompleteTask?0:1));
    		}
    		else { // external caller
    			if (opCallback!=null) {
    				opCallback.callback(0, 0, null, null);
    			}
    		}
    	}
    }
    
    @Deprecated
    public void doItCallback() {
    	// The task's own flag decides completion, then the task is reloaded before running.
    	dontCompleteTask = dontCompleteAfterDoit;
    	
    	callbackFunc = null;
    	inScreenParams = null;
    	serverAction = null;
    	
    	reloadAndExecute();
    }

    public void executeDoit(boolean dtc) {
    	dontCompleteTask = dtc;
    	
    	callbackFunc = null;
    	inScreenParams = null;
    	serverAction = null;
    	
    	// A rejected task, or an expired one of any type except 2083, is refused with 1002 and -9,
    	// and no actions are prepared.
    	if (task.state == Task.TaskRejectedState || (task.state == Task.TaskExpiredState && task.taskType != 2083)) {

    		webHost.sendMessage(Message.obtain(null, 1002, -9, 0));
    	}
    	else {
        	prepareActions();
        	executeNextAction();
    	}
    }
    
    public void inscreenDoItCallback(JSONObject obj) {
    	// func names the page callback; params is JSON text that must hold actionId.
    	callbackFunc  = obj.optString("func");
    	String strParams = obj.optString("params");
    	
    	inScreenParams = null;
    	try {
			ObjectMapper re = EdoUtilities.jsonMapper();
			// Any parse failure reports -1 to the page callback and stops, leaving the queues
			// unchanged.
			inScreenParams = re.convertValue(re.readTree(strParams), new TypeReference<HashMap<String, Object>>(){});
		} catch (Exception e) {

			webHost.sendJavascript(String.format("edo.callback('%s',-1);", escapeJsString(callbackFunc)));
			return;
		}
    	
    	// In-screen actions never complete the task.
    	dontCompleteTask = true;
    	
    	clientActions = new ArrayList<EdoBaseAction>();
    	serverActionIds = new ArrayList<String>();
    	serverAction = null;
    	
    	String actionId = null;
    	Action action = null;
    	if (inScreenParams != null) {
    		// String concatenation turns a numeric id such as 12 into "12", and a missing key into
    		// "null"; the id is then removed so it is not forwarded as an action parameter.
    		actionId = "" + inScreenParams.get("actionId");
    		inScreenParams.remove("actionId");
    		action = RecipeManager.getInstance().actionForId(actionId);
    	}
    	
    	if (action != null) {
    		if (action.executorType == 1) {
    			// The client action receives the in-screen params; a null result leaves the queue
    			// empty, so executeNextAction falls through to completion handling.
    			EdoBaseAction a = EdoBaseAction.getClientAction(webHost, actionId, task, inScreenParams);
    			if (a != null)
    				clientActions.add(a);
    		}
    		else { // server action
    			// Server actions carry the page callback name so the result can be returned
    			// through edo.callback.
    			serverAction = new EdoDoServerAction(action.id, inScreenParams, callbackFunc);
    		}
    		
    		executeNextAction();
    	}
    	else {

			// An unknown or missing action id is reported to the page as -1.
			webHost.sendJavascript(String.format("edo.callback('%s',-1);", escapeJsString(callbackFunc)));
    	}
    }	
    
    public void inscreenDoItCallback2(JSONObject obj) {
    	String strTask = obj.optString("task");
    	// Replaces the current task with the one described by the page; a task that cannot be
    	// read, or one with no inScreenActionIds, ends the call silently.
    	task = Task.jsonToTask(strTask);
    	if (task == null) return;
    	
    	dontCompleteTask = true;
    	
    	clientActions = new ArrayList<EdoBaseAction>();
    	serverActionIds = new ArrayList<String>();
    	serverAction = null;
    	
    	String strAids = (String) task.payload.get("inScreenActionIds");
		if (TextUtils.isEmpty(strAids)) return;

		ArrayList<Object> actionIds = null;
		try {
			ObjectMapper re = EdoUtilities.jsonMapper();
			// The ids are first read as a JSON array such as [12,34].
			actionIds = re.readValue(strAids, new TypeReference<ArrayList<Object>>() {  });
		} catch (Exception e) {

		}
		
		// fall back to a comma separated list
		if (actionIds==null || actionIds.size()==0) {
			actionIds = new ArrayList<Object>();
			// Otherwise the text is split on commas, so "12,34" gives the ids "12" and "34".
			Collections.addAll(actionIds, strAids.split(","));
		}

		for (Object oid : actionIds) {
			String actionId = oid.toString();
			
			Action action = RecipeManager.getInstance().actionForId(actionId);
			// Ids with no recipe action are skipped.
			if (action == null)
				continue;
			
			if (action.executorType == 1) {
				EdoBaseAction a = EdoBaseAction.getClientAction(webHost, actionId, task);
				if (a != null)
					clientActions.add(a);
			}
			else {
				// Any server action found here sends the whole batch through scheduleAction.
				useScheduleAction = true;
				serverActionIds.add(actionId);
			}
		}

		// Snapshot kept for reverting if the server call fails.
		clientActionArray = clientActions.toArray(new EdoBaseAction[0]);
		executeNextAction();
    }	
    
    public void doItWithoutUI() {
    	dontCompleteTask = false;
    	
    	// Defaults fill only missing keys; the options merged next overwrite them with putAll, and
    	// their actionIds extend enabledActionIds.
    	fillTaskDefaults(task);
    	mergePayloadActions(task.payload, options);

    	// The task is accepted before its actions are prepared.
    	task.accept();
    	
    	prepareActions();
    	executeNextAction();
    }
    
    
    //-------------------------------------------------------------------------------
    
    private static HashMap<String, Object> mergePayloadActions(HashMap<String, Object> payload, String input) {
    	// Without options the payload is returned unchanged; a null payload is replaced by a new
    	// map only in the returned value.
    	if (input!=null) {
	    	if (payload == null)
	    		payload = new HashMap<String, Object>();
	    	
	    	ObjectMapper re = EdoUtilities.jsonMapper();
	    	HashMap<String, Object> params = null;
	    	try {
				// The options text must be a JSON object; if it does not parse, the payload is
				// returned untouched.
				params = re.convertValue(re.readTree(input), new TypeReference<HashMap<String, Object>>(){});
				
				if (params == null) return payload;
			} catch (Exception e) {
				e.printStackTrace();
				return payload;
			}
			
			Object aids = params.get("actionIds");
			// actionIds is taken out so it is not copied into the payload as a plain key.
			if (aids != null)
				params.remove("actionIds");
			
			payload.putAll(params);
			
			if (aids != null) {
		    	ArrayList<Object> actionIds = null;
		    	try {
		        	// The value is read back through toString, so it may be a JSON array string or
		        	// a list of numbers.
		        	actionIds = re.convertValue(re.readTree(aids.toString()), new TypeReference<ArrayList<Object>>(){});
				} catch (Exception e) {
					e.printStackTrace();
					return payload;
				}
		    	
		    	ArrayList<Object> ens = null;
		    	try {
		    		Object ena = payload.get("enabledActionIds");
		    		if (ena != null) {
		    			// The existing enabledActionIds is re-read the same way; if it does not
		    			// parse, it is discarded and only the new ids are kept.
		    			ens = re.convertValue(re.readTree(ena.toString()), new TypeReference<ArrayList<Object>>(){});
		    		}
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	
		    	if (ens == null)
		    		ens = new ArrayList<Object>();
		    	
		    	ens.addAll(actionIds);
		    	
		    	// Order of first appearance is kept; for example an existing [3] plus new [3,7]
		    	// gives [3,7].
		    	ens = removeDuplicates(ens);
		    	if (ens != null)
		    		payload.put("enabledActionIds", ens);
			}
    	}
    	
    	return payload;
    }
    
    
    private static String escapeJsString(String s) {
    	if (s == null)
    		return "null";
    	StringBuilder sb = new StringBuilder(s.length());
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		if (c == '\\' || c == '\'' || c == '"') {
    			sb.append('\\').append(c);
    		}
    		else if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
    			sb.append(String.format("\\u%04x", (int) c));
    		}
    		else {
    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    private static ArrayList<Object> removeDuplicates(ArrayList<Object> input) {
    	// Returns null for null input; otherwise the first occurrence of each element is kept, in
    	// order, using equals via contains.
    	ArrayList<Object> ret = null;
    	if (input == null)
    		return ret;
    	
    	ret = new ArrayList<Object>();
    	
    	for (Object o : input) {
    		if (!ret.contains(o))
    			ret.add(o);
    	}
    	
    	return ret;
    }
    
    /**
     * Chosen over the Object overload for List<String> arguments such as prepareActions' list.
     */
    private static List<String> removeDuplicates(List<String> input) {
    	List<String> ret = null;
    	if (input == null)
    		return ret;
    	
    	ret = new ArrayList<String>();
    	
    	for (String o : input) {
    		if (!ret.contains(o))
    			ret.add(o);
    	}
    	
    	return ret;
    }
    
    private HashMap<String, String> buildPermissionParams(ArrayList<String> params) {
    	// Builds one value for each parameter name of an action.
    	HashMap<String, String> ret = new HashMap<String, String>();
    	if (params != null) {
    		for (String s : params) {
    			String value = null;
    			String provider = null;
    			boolean isToken = false;
    			// Names ending in AccessToken or TokenSecret take the provider prefix; for example
    			// fbAccessToken gives fb, which is mapped to Facebook before the token is fetched.
    			if (s.endsWith("AccessToken")) {
    				provider = s.substring(0, s.length() - "AccessToken".length());
    				isToken = true;
    			}
    			else if (s.endsWith("TokenSecret")) {
    				provider = s.substring(0, s.length() - "TokenSecret".length());
    			}
    			else {
    				// Any other name must exist in the payload; a missing key throws here, and
    				// sendServerActions catches that and skips the action.
    				value = task.payload.get(s).toString();
    			}
    			
    			if (provider != null) {
    				String pName = provider;
    				if (pName.equals("fb"))
    					pName = "Facebook";
    					
    				if (isToken)
    					value = PermissionManager.getInstance().accessToken(pName);
    				else
    					value = PermissionManager.getInstance().tokenSecret(pName);
    			}
    			ret.put(s, value);
    		}
    	}
    	
    	return ret;
    }
    
    private void completeTask() {
		// A payload holding scheduledDate is stored as scheduled instead of completed.
		if (!dontCompleteTask) {
			if (task.payload.get("scheduledDate") != null)
				dataService.taskScheduled(task);
			else
				dataService.taskComplete(task);
		}
    }
    
    
    private void connectPermissions(ArrayList<String> req) {
    	// With one permission, the connect result's error code is passed on as the 1002 arg1 when
    	// it fails.
    	if (req.size()==1) {
			PermissionManager pm = PermissionManager.getInstance();
			EdoPermissionCallback callback = new EdoPermissionCallback() {
				
				@Override
				public void callback(int error, HashMap<String, Object> params) {
					boolean granted = (error == 0);
					if (granted) {
						executeNextAction();
					}
					else {
						webHost.sendMessage(Message.obtain(null, 1002, error, 0));
					}
					
				}
			};
			pm.connect(req.get(0), host, callback);
    	}
    	else if (req.size()>1) {
			PermissionManager pm = PermissionManager.getInstance();
			
			EdoPermissionCallback callback = new EdoPermissionCallback() {
				
				@Override
				public void callback(int error, HashMap<String, Object> params) {
					// With several permissions, the result depends on rechecking the pending
					// client action, or serverActionIds when none is left, not on the error value.
					List<String> pendingIds = serverActionIds;
					// The recheck covers the head client action if one remains, else all server
					// ids; any shortfall reports -2.
					if (clientActions != null && clientActions.size() > 0) {
						pendingIds = new ArrayList<String>();
						pendingIds.add(clientActions.get(0).getActionId());
					}
					if (Recipe.hasPermissionsForActions(pendingIds)) {
						executeNextAction();
					}
					else {
						webHost.sendMessage(Message.obtain(null, 1002, -2, 0));
					}
				}
			};
			
			// The whole list is connected in one call with the host activity.
			pm.connect(req, host, callback);
    	}
    	
    }
    
    private void sendScheduleRequest() {
    	// The whole payload is sent, including taskAction and enabledActionIds, keyed by the task
    	// type as doId.
    	HashMap<String, Object> params = new HashMap<String, Object>();
    	params.put("doId",task.taskType);
    	params.put("taskId",task.taskId);
    	params.put("accessToken", UserManager.getInstance().getEdoAccessToken());
    	params.put("payload",task.payload);
    	if (!TextUtils.isEmpty(task.streamId)) 
        	params.put("streamId",task.streamId);
    	
    	HashMap<String, Object> map = new HashMap<String, Object>();
    	map.put("id", "1");
    	map.put("jsonrpc", "2.0");
    	map.put("method","scheduleAction");
    	map.put("params", params);
    	
    	
    	try {
    		
			String jsonString = EdoUtilities.objToJsonString(map);
			
        	String url = EdoEnvironment.getServerUrl() + "/execution/executeActions/scheduleAction";
        	
			StringEntity e = new StringEntity(jsonString, "UTF-8");
			HashMap<String, Object> data = new HashMap<String, Object>();
	        data.put("%entity", e);
	        // The response is handled by executeCallback, the same handler used by
	        // sendServerActions.
	        executeCallback.url(url).type(String.class).params(data);
	        executeCallback.async(AQUtility.getContext());
			

			
		} catch (Exception e) {
			e.printStackTrace();
	        // Build failures report 1002 and -1 with no revert.
	        webHost.sendMessage(Message.obtain(null, 1002, -1, 0));
		}
    }
    
    private void sendServerActions() {
    	// The access token is sent under the userName key at the top level of the body.
    	HashMap<String, String> userParam = new HashMap<String,String>();
        userParam.put("userName",UserManager.getInstance().getEdoAccessToken());
    	
    	ArrayList<HashMap<String, Object>> actions = new ArrayList<HashMap<String, Object>>();
    	Iterator<String> itor = serverActionIds.iterator();
    	while(itor.hasNext()) {
    		String position = itor.next();
    		Action action = RecipeManager.getInstance().actionForId(position);
    		// Unknown ids are skipped; each known action becomes one JSON-RPC entry whose id is
    		// the action id.
    		if (action!=null) {
        		try {
        			String methodNameStr = action.methodName;
        			
        			HashMap<String,String> paramsInfo = buildPermissionParams(action.parameters);
        			HashMap<String, Object> actionInfo = new HashMap<String, Object>();
        			actionInfo.put("id", position);
        			actionInfo.put("jsonrpc", "2.0");
        			
        			actionInfo.put("method", methodNameStr);
        			actionInfo.put("params", paramsInfo);
                    actions.add(actionInfo);
                    
				} catch (Exception e) {
					
					EdoLog.d(TAG, "JSON parse error when building action", e);
				}
    			
    		}
    	}
    	try {
    		String jsonString,url;
    		
    		HashMap<String, Object> jsonBody = new HashMap<String, Object>();
    		// Here doId is the task id, not the task type used by scheduleAction.
    		jsonBody.put("doId",task.getTaskId());
			jsonBody.put("actions",actions);
			jsonBody.putAll(userParam);
			
			jsonString = EdoUtilities.objToJsonString(jsonBody);
        	
    		StringEntity e = new StringEntity(jsonString, "UTF-8");
        	url = EdoEnvironment.getServerUrl() + "/execution/executeActions";
    		HashMap<String, Object> data = new HashMap<String, Object>();
    		data.put("%entity", e);
    		executeCallback.url(url).type(String.class).params(data);
    		executeCallback.async(AQUtility.getContext());
			
		} catch (Exception e) {
			webHost.sendMessage(Message.obtain(null, 1002, -1, 0));
			e.printStackTrace();
		}
    }
    
    private void reloadAndExecute() {
		// The task is re-read by id so its state check uses stored data.
		task = dataService.getTaskById(task.taskId);
		if (task.state == Task.TaskRejectedState || (task.state == Task.TaskExpiredState && task.taskType != 2083)) {
			webHost.sendMessage(Message.obtain(null, 1002, -9, 0));
		}
		else {
        	prepareActions();
        	executeNextAction();
		}
    }
    
    private void prepareActions() {
    	List<String> actions = new ArrayList<String>();
    	// Ids are gathered from three sources in order: the recipe, the stored do settings, then
    	// the payload.
    	ArrayList<String> baseActions = task.recipe().actionIds;
    	if (baseActions != null) {
    		actions.addAll(baseActions);
    	}

    	Object obj = dataService.getDoSettings(task.taskType, null);
		if (obj instanceof Map) {
			obj = ((Map<?,?>) obj).get("enabledActionIds");
			if (obj instanceof List) {
				List<?> n = (List<?>) obj;
				for (Object aid : n) {
					// Empty ids from the settings are skipped.
					if (!TextUtils.isEmpty(aid.toString()))
						actions.add(aid.toString());
				}
			}
		}
    	
		List<?> enas = (List<?>) task.payload.get("enabledActionIds");
		if (enas != null) {
    		// The cast selects remove(Object), which drops the first element equal to 0 rather
    		// than the element at index 0; this changes the payload's list in place.
    		enas.remove((Integer)0);
    		for (Object aid : enas) {
    			actions.add(aid.toString());
    		}
		}
		
		clientActions = new ArrayList<EdoBaseAction>();
		serverActionIds = new ArrayList<String>();
		// Removing duplicates keeps the first source's order, so an id in both the recipe and the
		// payload is queued once.
		List<String> actionIds = removeDuplicates(actions);
		for (String actionId : actionIds) {
    		Action action = RecipeManager.getInstance().actionForId(actionId);
    		if (action != null) {
    			// Action 63 is never queued.
    			if (action.id == 63)
    				continue;
    			
    			if (action.executorType == 1) {
    				EdoBaseAction a = EdoBaseAction.getClientAction(webHost, actionId, task);
    				if (a != null)
    					clientActions.add(a);
    			}
    			else {
    				// Server ids must be numeric here; any id of 50 or more sends the whole batch
    				// through scheduleAction.
    				if (Integer.parseInt(actionId) >= 50) useScheduleAction = true;
    				serverActionIds.add(actionId);
    			}
    		}
		}
    	
		clientActionArray = clientActions.toArray(new EdoBaseAction[0]);
    }
    
    private void fillFacebookBirthdayDefaults(Task task) {
    	// Stored do settings for this task type supply the default date and message.
    	UserPreference up = UserManager.getInstance().getPreference(task.taskType);
    	HashMap<String, Object> defaults = null;
    	if (up != null) {
    		defaults = up.doSettings;
    	}
    	
    	HashMap<String, Object> payload = task.payload;
    	if (!payload.containsKey("scheduledDate")) {
    		long dt = FacebookBirthdayActivity.getDefaultScheduledDate(task, defaults);
    		// Times are in seconds; the date is clamped to at least 180 s from now, so with now at
    		// 1000 a default of 900 becomes 1180.
    		long current = System.currentTimeMillis() / 1000L;
    		current += 180;
    		if (dt < current) dt = current;
    		
    		payload.put("scheduledDate", dt);
    	}
    	else {
    		long dt = 0;
    		try {
    			// A value that cannot be parsed becomes 0 and is therefore clamped to now plus
    			// 180.
    			dt = Long.parseLong(payload.get("scheduledDate").toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
    		
    		long current = System.currentTimeMillis() / 1000L;
    		current += 180;
    		if (dt < current) dt = current;
    		payload.put("scheduledDate", dt);
    	}
    	
    	if (!payload.containsKey("message")) {
    		Object dm = "";
    		if (defaults!=null && defaults.containsKey("defaultBirthdayMessage")) {
    			dm = defaults.get("defaultBirthdayMessage");
    		}
    		payload.put("message", dm);
    	}

    	if (!payload.containsKey("enabledActionIds")) {
    		List<Object> enas = new ArrayList<Object>();
    		// The task's action is used, after being chosen by default if it is 0, as the only
    		// enabled action.
    		if (task.taskAction == 0)
    			task.taskAction = FacebookBirthdayActivity.getDefaultAction(task);
    		enas.add(task.taskAction);
    		payload.put("enabledActionIds", enas);
    	}
    }

    private void fillCalendarDefaults(Task task) {
    	// Each cal* key is filled from a source payload key only when the cal* key is absent and
    	// the source exists.
    	HashMap<String, Object> payload = task.payload;
    	if (!payload.containsKey("calTitle")) {
    		Object obj = payload.get("name");
    		if (obj != null) {
	    		String dm = obj + " (added by SyteVia)";
	    		payload.put("calTitle", dm);
    		}
    	}
    	
    	if (!payload.containsKey("calStartTime")) {
    		Object obj = payload.get("start_time");
    		if (obj != null) {
	    		payload.put("calStartTime", obj);
    		}
		}

    	if (!payload.containsKey("calEndTime")) {
    		Object obj = payload.get("end_time");
    		if (obj != null) {
	    		payload.put("calEndTime", obj);
    		}
		}
    	
    	if (!payload.containsKey("calNotes")) {
    		Object objtype = payload.get("type");
			String notes = "";
			if (objtype!= null) {
				notes = objtype + "";
			}
			// For example type public, event_url u and description d give "public invitation: u
			// d"; with none of them the text is " invitation: ".
			notes += " invitation: ";
			
    		Object obj = payload.get("event_url");
    		if (obj != null) {
    			notes += obj;
    		}
    		
    		Object objDesc = payload.get("description");
    		if (objDesc != null)
    			notes += " " + objDesc;
    		
    		payload.put("calNotes", notes);
    	}
    	
    	if (!payload.containsKey("calLocation")) {
    		Object obj = payload.get("location");
    		if (obj != null) {
    			payload.put("calLocation", obj);
    		}
    	}
    	
    	if (!payload.containsKey("eventId")) {
    		Object obj = payload.get("eid");
    		if (obj != null) {
    			payload.put("eventId", obj);
    		}
    	}

    	if (!payload.containsKey("comment")) {
			payload.put("comment", "");
    	}
    	
    }
    
    private void fillTaskDefaults(Task task) {
    	// Only task types 101 and 100 receive defaults; other payloads are left as they are.
    	if (task.taskType == 101) {
    		fillCalendarDefaults(task);
    	}
    	else if (task.taskType == 100) {
    		fillFacebookBirthdayDefaults(task);
    	}
    }

    //-------------------------------------------------------
    
    EdoAjaxCallback executeCallback = new EdoAjaxCallback() {

        @Override
        public void callback(String url, String result, AjaxStatus status) {
        	handleExecuteResponse(url, result, status);
        }
        
        // errorCode stays -1 unless a 200 response parses and passes the code check, or a network
        // code is seen.
        public void handleExecuteResponse(String url, String result, AjaxStatus status) {
        	
        	int errorCode = -1;
        	String message = "";
        	String detail = status.getMessage();
			int error = status.getCode();
			if (error == 200) {
				try {
					boolean success = true;
	
					JSONObject resultObj = new JSONObject(result);
					// The result object is checked first, then error; code 0 or any code from 200
					// to 299 counts as success, so 201 passes and 404 fails, and a missing code
					// reads as 0.
					JSONObject ec = resultObj.optJSONObject("result");
					if (ec == null)
						ec = resultObj.optJSONObject("error");
					if (ec != null) {
						int ret = ec.optInt("code");
						if (ret != 0 && (ret < 200 || ret >= 300)) {
							success = false;
							message = ec.optString("message");
						}
					}
					
					if (success) {
						// The task is completed only on success, which still respects
						// dontCompleteTask.
						completeTask();
						errorCode = 0;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (error == -101 || 
					error == -102 || 
					error == -103) {
				// Status codes -101, -102 and -103 become -4, one of the values DummyWebHost
				// forwards.
				errorCode = -4;
			}
			else {
				EdoLog.e(TAG, "Error:" + status.getError() + ";result=" + result);
				// Only non-200, non-network answers revert the snapshot; a 200 answer with a
				// failure code does not.
				for (EdoBaseAction action : clientActionArray){
					action.revert();
				}
			}
			
			// The server message rides as the Message obj, and is empty unless a failure code came
			// with one.
			webHost.sendMessage(Message.obtain(null, 1002, errorCode, 0, message));
        }
    };


    EdoAjaxCallback cancelCallback = new EdoAjaxCallback() {
        @Override
        public void callback(String url, String result, AjaxStatus status) {
        	handleCancelResponse(url, result, status);
        }
        
        public void handleCancelResponse(String url, String result, AjaxStatus status) {
        	// Success needs a 200 status and a non-empty body that parses as JSON with no error
        	// key; anything else keeps -1, except network codes.
        	int errorCode = -1;
        	String detail = status.getMessage();
        	String message = "";
			int error = status.getCode();
			if (error == 200) {
				boolean success = false;
				if (result != null && result.length() > 0) {
    				try {
						JSONObject resultJson = new JSONObject(result);
						if (resultJson.has("error")) {
	    					success = false;
	    					JSONObject err = resultJson.optJSONObject("error");
	    					if (err != null)
	    						message = err.optString("message");
						}
						else
							success = true;
					} catch (Exception e) {
					}
				}
				
				if (success) {
					errorCode = 0;
				}
				
			}
			else if (error == -101 || 
					error == -102 || 
					error == -103) {
				errorCode = -4;
			}
			
			// Cancellation results always use 1204, separate from the 1002 used for execution.
			webHost.sendMessage(Message.obtain(null, 1204, errorCode, 0, message));
        }
    };
    
}
