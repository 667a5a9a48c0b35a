/*
 * Runs on the phone as an accessory-SDK agent that accepts a connection from a paired peer,
 * exchanges JSON text with it on channel 538, and carries out the peer's task requests against the
 * app's data service. Incoming channel data goes first to EdoHttpService and otherwise to the
 * registered listener. Requests reach handleRequest as MSG_REQUEST messages on the main-looper
 * handler that onCreate hands to EdoHttpService, so onCreate must run before any request can be
 * processed. handleRequest dispatches to the view, do, delete and launch helpers, and every reply
 * is wrapped in an EdoProtocolData envelope and written through the shared connection field.
 */
package com.sytevia.serviceb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.gear.EdoApplication;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.services.IEdoServiceCallback;
import com.sytevia.task.Task;
import com.sytevia.ui30.ActivityUtils;
import com.sytevia.ui30.EdoWebActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.ui30.SplashActivity;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoDoHelper;
import com.sytevia.webengine40.EdoWebHost;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class EdoDataServiceB extends SAAgent implements IEdoDataServiceB,IEdoSockConnection {

	/**
	 * These are the msg.what values MessageHandler switches on: MSG_SEND_RSP carries an
	 * EdoOperation for sendOperation, and MSG_REQUEST carries request text in obj with the request
	 * id in arg1.
	 */
	public static final int MSG_SEND_RSP = 1;
	public static final int MSG_REQUEST = 2;

	/**
	 * MSG_REQ_DOIT has the same value as MSG_REQUEST but is a separate code: it is the op stamped
	 * on every reply envelope that handleRequest and its helpers send.
	 */
	public static final int MSG_REQ_DOIT = 2;
	public static final int MSG_REQ_SMARTLIST = 3;

	static String TAG = "EdoServiceB-S";

	/**
	 * Set only when a connection response reports result 0 and cleared in onServiceConnectionLost;
	 * every send path checks it for null before writing.
	 */
	EdoProviderConnection connection = null;
	/**
	 * Holds a single receiver: listen replaces any earlier one and disconnect clears it, whatever
	 * callback is passed.
	 */
	IEdoServiceBCallback listener;

	private final IBinder binder = new LocalBinder();
	/**
	 * Built on the main looper, so request handling and response forwarding run one message at a
	 * time on the main thread.
	 */
	private Handler handler = null;
	private EdoHttpService httpService = null;


	/**
	 * Result holder filled by the task helpers; handleRequest forwards its status with either
	 * message or data to the peer, and every setResult call in this class passes 0 as code.
	 */
	public static class OpResult {
		public int code;
		public String status;
		public String message;
		public HashMap<String,String> data;

		public void setResult(int code, String status, String message) {
			this.code = code;
			this.status = status;
			this.message = message;
		}

		/**
		 * Unlike the three-argument form, which leaves an earlier data map in place, this form
		 * also replaces data.
		 */
		public void setResult(int code, String status, String message, HashMap<String,String> data) {
			this.code = code;
			this.status = status;
			this.message = message;
			this.data = data;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// For example code 0, status "OK", message "Done" and no data give "0, OK, Done,
			// null".
			sb.append(code).append(", ").append(status).append(", ").append(message).append(", ").append(data);
			return sb.toString();
		}
	}

	class MessageHandler extends Handler{

		public MessageHandler(Looper looper){
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Object obj;
			switch(msg.what)
			{
				case MSG_SEND_RSP:
                    obj = msg.obj;
					sendOperation(obj);
					break;
				case MSG_REQUEST:
					String input = msg.obj==null?null:msg.obj.toString();
					handleRequest(msg.arg1, input);
					break;
			}
		}
	}

	/**
	 * Returned from onBind so in-process clients can reach this service through the
	 * IEdoDataServiceB interface.
	 */
	public class LocalBinder extends Binder {
		public IEdoDataServiceB getService() {
			return EdoDataServiceB.this;
		}
	}

    public class DummyWebHost extends EdoWebHost
    {

        public DummyWebHost(FragmentActivity parentActivity) {
            super(parentActivity);
        }
    }

	public EdoDataServiceB() {
		// The agent is registered under TAG with EdoProviderConnection as its socket class, which
		// is why the connection-response callbacks can cast the socket to that type.
		super(TAG, EdoProviderConnection.class);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The SDK is initialised before the handler and HTTP bridge exist; when handleSsdkError
		// returns true, onCreate returns here and neither of them is created.
		SA mAccessory = new SA();
		try {
			mAccessory.initialize(this);
		} catch (SsdkUnsupportedException e) {
			// try to handle SsdkUnsupportedException
			if (handleSsdkError(e) == true) {
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			// the Samsung Accessory SDK can not be used, so stop the service
			stopSelf();
		}
		// EdoHttpService is given this handler, so the handler has to be created first.
		handler = new MessageHandler(Looper.getMainLooper());
		httpService = new EdoHttpService(handler);
		EdoTaskB.loadMarkup();
	}

	@Override
	protected void onFindPeerAgentResponse(SAPeerAgent arg0, int arg1) {
	}

	@Override
	protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
		// Any non-null peer is accepted without further checks; a null peer is ignored.
		if (peerAgent != null) {
			acceptServiceConnectionRequest(peerAgent);
		}
	}

	@Override
	protected void onServiceConnectionResponse(SASocket socket, int result) {
		// Result 0 stores the socket and passes this service to it through setAgency; any other
		// result only shows a toast and keeps the previous connection.
		if (result != 0) {
			Toast.makeText(getBaseContext(), "Service Connection Failed, Result " + result, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getBaseContext(), "Connection with SyteVia Consumer", Toast.LENGTH_SHORT).show();
			connection = (EdoProviderConnection) socket;
			connection.setAgency(EdoDataServiceB.this);
		}
	}

	@Override
	protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
		// Same as the older overload, except that result 1029 is passed over silently and keeps
		// whatever connection is already stored.
		if (result == 0) {
			Toast.makeText(getBaseContext(), "Connection with SyteVia Consumer", Toast.LENGTH_SHORT).show();
			connection = (EdoProviderConnection) socket;
			connection.setAgency(EdoDataServiceB.this);
		} else if (result == 1029) {
			// duplicate connection, nothing to report
		} else {
			Toast.makeText(getBaseContext(), "Service Connection Failed, Result " + result, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Types 0 and 1 call stopSelf but still return true; types 2, 3 and unknown types return true
	 * with no action. Only type 4 returns false, and in that case onCreate goes on to build the
	 * handler.
	 */
	private boolean handleSsdkError(SsdkUnsupportedException e) {
		final int errType = e.getType();

		boolean keepService = true;

		switch (errType) {

			case 0:
			case 1:
				stopSelf();
				break;

			case 2:
			case 3:

				break;

			case 4:
				keepService = false;
				break;

			default:
				break;
		}
		return keepService;
	}

	@Override
	public void listen(IEdoServiceBCallback receiver, int type) {
		// The type argument is not used; only the receiver is kept.
		listener = receiver;
	}

	@Override
	public void disconnect(IEdoServiceBCallback callback, int type)
	{
        listener = null;
	}

	@Override
	public void onError(int channelId, String errorMessage, int errorCode)
	{
	}

	@Override
	public void onReceive(int channelId, byte[] data) {
		// Data on any channel other than 538 is dropped. The bytes are decoded with the platform
		// default charset, which matches the getBytes calls on the send side.
		if(channelId==538)
		{
			String str = new String(data);
			// EdoHttpService gets the first look; the listener is called with action and code 0
			// and the raw text only when that call returns false and a listener is registered.
			if (!httpService.onReceive(str) && listener != null)
				listener.callback(0, 0, str, null);
		}
	}

	@Override
	public void onServiceConnectionLost(int reason)
	{
		// After this, send shows a toast and returns false, and notifyPeerResult returns false,
		// until a new connection response arrives.
		connection = null;
	}

    @Override
    public void onSendFile(int transactionId, String fileName) {
    }

    @Override
    public void onReceiveComplete(int transactionId, String filePath, int result) {
        if(result == 0) {
            Log.i(TAG,"Transaction: " + transactionId + "is successfully completed");
        } else {
            Log.e(TAG,"Error in transaction: " + transactionId + " Error: " + result);
        }
    }

    @Override
    public void onSendComplete(int transactionId, String filePath, int result) {
        Log.i(TAG,"onSendComplete: " + transactionId + "is successfully completed");
    }

    @Override
    public void onFileProgress(int transactionId, long progress) {
        Log.v(TAG,"onFileProgress: id=" + transactionId + " progress=" + progress);
    }


    @Override
	public boolean send(String message) {
		// Without a connection, a long toast is shown and nothing is written.
		if(connection==null)
			Toast.makeText(getBaseContext(), "Connection with SyteVia not established", Toast.LENGTH_LONG).show();
		else {
			try {
				connection.send(538, message.getBytes());
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Returns false when there is no connection or the write failed.
		return false;
	}

	/**
	 * sends the result of an operation to the peer
	 * @param data
	 */
	private boolean sendOperation(Object data) {
		// Handles MSG_SEND_RSP by copying op, id, result and data from an EdoOperation into a
		// reply envelope. If the object is not an EdoOperation, the cast throws, and the catch
		// sends an ERROR envelope with op MSG_REQ_DOIT and id 0. Returns false only when there is
		// no connection; a failed write is only logged.
		EdoHttpService.EdoProtocolData obj;
		String str;
		try {
			EdoHttpService.EdoOperation operation = (EdoHttpService.EdoOperation)data;
			obj = new EdoHttpService.EdoProtocolData();
			obj.op = operation.op;
			obj.id = operation.id;
			obj.result = operation.result;
			obj.data = operation.data;
			obj.type = "text/plain";
			str = EdoUtilities.objToJsonString(obj);
		} catch (Exception e) {
			e.printStackTrace();
			obj = new EdoHttpService.EdoProtocolData();
			obj.op = MSG_REQ_DOIT;
			obj.id = 0;
			obj.result = "ERROR";
			obj.type = "text/plain";
			str = EdoUtilities.objToJsonString(obj);
		}
		try {
			if(connection==null)
				return false;
			connection.send(538, str.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * will notify peer with the result
	 * @param requestId
	 * @param op
	 * @param result
	 */
	public boolean notifyPeerResult(int requestId, int op, String result)
	{
		// The message is derived from result: "OK" in any letter case gives "Success" and anything
		// else gives "Failed". A null result throws at equalsIgnoreCase.
		return notifyPeerResult(requestId,op,result, result.equalsIgnoreCase("OK")?"Success":"Failed");
	}

	/**
	 * will notify peer with the result
	 * @param requestId
	 * @param op
	 * @param result
	 * @param message
	 */
	public boolean notifyPeerResult(int requestId, int op, String result, String message)
	{
		// A null message produces an empty map rather than null data, so the peer still receives a
		// data field.
		HashMap<String,String> data = new HashMap<String, String>();
		if(message!=null)
		{
			data.put("message",message);
		}
		return notifyPeerResult(requestId,op,result,data);
	}
	/**
	 * will notify peer with the result
	 * @param requestId
	 * @param op
	 * @param result
	 * @param data
	 */
	public boolean notifyPeerResult(int requestId, int op, String result, HashMap<String,String> data)
	{
		// The data map is first turned into a JSON string and stored as the envelope's data text,
		// so the peer decodes the envelope and then the data string inside it. A null map gives an
		// empty string.
		EdoHttpService.EdoProtocolData obj = new EdoHttpService.EdoProtocolData();
		String content = data!=null?EdoUtilities.objToJsonString(data):"";
		obj.op = op;
		obj.id = requestId;
		obj.result = result;
		obj.data = content;
		obj.type = "text/plain";
		String str = EdoUtilities.objToJsonString(obj);
		try
		{
			if(connection!=null)
			{
				// Returns true only after a successful write; it returns false when there is no
				// connection or the write throws.
				connection.send(538, str.getBytes());
				return true;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}



	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	protected void onError(String errorMessage, int errorCode)
	{
	}

	@Override
	public void onDestroy()
	{
		// The socket is closed before the SDK agent's own teardown in super.onDestroy.
		if(connection!=null)
			connection.close();
		super.onDestroy();
	}

	@Override
	public void get(String type, String data, IEdoServiceCallback callback) {
	}

	@Override
	public void indicatePeer(String smartListData)
	{
		// Sends an unsolicited message with request id -1 and op 0, carrying the smart-list text
		// as the result. Its message is "Success" only if that text equals "OK" ignoring case, and
		// "Failed" otherwise.
		notifyPeerResult(-1,0,smartListData);
	}



	/**
	 * Processes one MSG_REQUEST. Every reply uses op MSG_REQ_DOIT and the caller's requestId. The
	 * doit and smartlist branches may reply later from callbacks. Returns false only when doTask
	 * returned null, meaning its reply is still pending.
	 */
	private boolean handleRequest(final int requestId, String content) {
		boolean result = true;
		ObjectMapper mapper = EdoUtilities.jsonMapper();
		IEdoDataService dataService = null;
		try
		{
			// The data service is checked before the content is parsed, so an unavailable service
			// is answered with ERROR even for a malformed request.
			dataService = EdoApplication.getDataService();
		}catch (Exception e)
		{
			EdoLog.e(TAG,"Failed to get DataService while delete");
		}
		if(dataService==null)
		{
			notifyPeerResult(requestId, MSG_REQ_DOIT, "ERROR","Failed. Please check it on phone");
			return true;
		}
		HashMap<String, String> map = null;
		try {
			// Any parse or conversion failure leaves map null and is answered with ERROR
			// "Communication Error".
			JsonNode root = mapper.readTree(content);
			TypeReference<HashMap<String, String>> t = new TypeReference<HashMap<String, String>>() {};
			map = mapper.convertValue(root, t);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(map==null)
		{
			notifyPeerResult(requestId, MSG_REQ_DOIT, "ERROR","Communication Error");
			return true;
		}
		String request = map.get("request");
		// Request names are compared ignoring case; a missing or unknown request falls through to
		// the final "Action not supported" reply.
		if ("viewit".equalsIgnoreCase(request)) {
			OpResult opResult = viewTask(map.get("taskId"), map.get("taskType"));
			notifyPeerResult(requestId,MSG_REQ_DOIT, opResult.status, opResult.message);
		}
		else if ("doit".equalsIgnoreCase(request)) {
			// doTask returns an OpResult only when a precheck fails, and that result is sent at
			// once. Otherwise it returns null and this callback sends the final outcome later,
			// using the result's data map rather than its message.
			OpResult opResult = doTask(map.get("taskId"), map.get("taskType"), map.get("options"), new IEdoServiceBCallback() {
				@Override
				public void callback(int action, int resCode, String resMsg, Object context) {
					OpResult result = (OpResult)context;
					notifyPeerResult(requestId,MSG_REQ_DOIT, result.status, result.data);
				}
			});
			if(opResult!=null) {
				notifyPeerResult(requestId,MSG_REQ_DOIT, opResult.status, opResult.message);
			}
			else
			{
				result = false;
			}
		}
		else if ("delete".equalsIgnoreCase(request)) {
			OpResult opResult = deleteTask(map.get("taskId"), map.get("taskType"));
			notifyPeerResult(requestId,MSG_REQ_DOIT, opResult.status, opResult.message);
		}
		else if("launch".equalsIgnoreCase(request))
		{
			// Launch always reports OK; only the message from launchApp varies.
			notifyPeerResult(requestId,MSG_REQ_DOIT, "OK", launchApp());
		}
		else if("info".equalsIgnoreCase(request))
		{
			HashMap<String, String> data = new HashMap<String, String>();
			// Logged out sends only status "0"; logged in sends counts with no status key. For
			// example read 3 and unread 2 send "3", "2" and total "5".
			if(!dataService.isLogin())
			{
				data.put("status","0");
			}
			else
			{
				int read = dataService.getReadSmartTaskCount();
				int unread = dataService.getUnreadSmartTaskCount();
				data.put("read",String.valueOf(read));
				data.put("unread",String.valueOf(unread));
				data.put("total",String.valueOf(read+unread));
			}
			notifyPeerResult(requestId,MSG_REQ_DOIT, "OK", data);

		}
		else if("smartlist".equalsIgnoreCase(request))
		{
			final HashMap<String, String> data = new HashMap<String, String>();
			// Logged out replies with status "0" and "[]"; the showForceEmailConn preference set
			// to 1 replies with status "1" and "[]". Only in the remaining case is the list
			// fetched asynchronously, for the version named in the request.
			if(!dataService.isLogin())
			{
				data.put("status","0");
				data.put("smartlist","[]");
				notifyPeerResult(requestId,MSG_REQ_DOIT, "OK", data);
				return true;
			}

			if(EdoUtilities.getPrefInt("showForceEmailConn")==1) {
				data.put("status", "1");
				data.put("smartlist", "[]");
				notifyPeerResult(requestId, MSG_REQ_DOIT, "OK", data);
				return true;
			}
			dataService.getSmartTaskForB(map.get("version"), new IEdoDataCallback() {
				@Override
				public void callback(int code, Object data) {
					// Code 0 treats the data as the list text. Any other code still replies OK
					// with status "1" and "[]", so this request never reaches the peer as an
					// error.
					if(code==0)
					{
						HashMap<String, String> map = new HashMap<String, String>();
						String smartList = (String)data;
						map.put("status","1");
						map.put("smartlist",smartList);
						notifyPeerResult(requestId,MSG_REQ_DOIT, "OK", map);
					}
					else {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("status","1");
						map.put("smartlist","[]");
						notifyPeerResult(requestId,MSG_REQ_DOIT, "OK", map);

					}

				}
			});
		}
		else if ("openurl".equalsIgnoreCase(request)) {
			OpResult opResult = viewTaskInWeb(map.get("taskId"), map.get("taskType"),map.get("url"));
			notifyPeerResult(requestId, MSG_REQ_DOIT, opResult.status, opResult.message);
		}
		else {
			OpResult opResult = new OpResult();
			opResult.setResult(0, "ERROR", "Action not supported");
			notifyPeerResult(requestId,MSG_REQ_DOIT, opResult.status, opResult.message);
		}
		return result;
	}

	/**
	 * opens the task on the phone and returns the result for the peer
	 * @param taskId
	 * @param type
	 */
	private OpResult viewTask(String taskId, String type)
	{
		// Checks run in a fixed order. Malformed arguments and type mismatches return status "OK"
		// with "Communication Error", while completed or rejected tasks return "ERROR", so the
		// peer must read the message as well as the status.
		OpResult results = new OpResult();
		if(taskId==null || type==null)
		{
			results.setResult(0,"OK", "Communication Error");
			return results;
		}
		int taskType = -1;
		try {
			// A parse failure leaves -1, so a literal "-1" type is rejected in the same way as a
			// non-numeric one.
			taskType = Integer.parseInt(type);
		}catch (Exception e)
		{
			EdoLog.e(TAG,"Invalid taskType for ViewIt:" + type);
		}
		if(taskType==-1)
		{
			results.setResult(0,"OK", "Communication Error");
			return results;
		}
		IEdoDataService dataService = null;
		try
		{
			dataService = EdoApplication.getDataService();
		}catch(Exception e){}
		if(dataService==null)
		{
			results.setResult(0,"ERROR", "Unable to complete the task. Please check it on phone");
			return results;
		}
		Task task = dataService.getTaskById(taskId);
		Context context = getApplication().getApplicationContext();
		if(task==null)
		{
			EdoLog.v(TAG,"Not found the task:" + taskId + " Launch smartlist instead");
			results.setResult(0,"OK", "Task not found.");
			return results;
		}
		// The type sent by the peer must equal the stored task's type, which guards against acting
		// on a task id that now refers to a different kind of task.
		if(taskType!=task.taskType)
		{
			EdoLog.v(TAG,"Task type not match. task.taskType=" + task.taskType + " type" + type);
			results.setResult(0,"OK", "Communication Error");
			return results;
		}
		if(task.state==Task.TaskCompletedState)
		{
			results.setResult(0,"ERROR", "Task is already completed");
			return results;
		}
		if(task.state==Task.TaskRejectedState)
		{
			results.setResult(0,"ERROR", "Task is already deleted");
			return results;
		}

		// When ActivityUtils gives no intent, nothing is started and the peer is asked to view the
		// task on the phone.
		Intent intent = ActivityUtils.getIntent(context,task);
		if(intent!=null) {
			intent.putExtra("backToSmartList", true);
			startActivity(intent);
			// The screen is woken after the activity starts, so the user sees the task without
			// unlocking the phone first.
			acquireWakeLock();
			results.setResult(0,"OK", "Showing the task on Phone");
		}
		else
		{
			results.setResult(0,"OK", "Please view it on Phone");
		}

		return results;
	}

	/**
	 * opens the url of the task on the phone and returns the result for the peer
	 * @param taskId
	 * @param type
	 * @param url
	 */
	private OpResult viewTaskInWeb(String taskId, String type,String url)
	{
		// Applies the same checks as viewTask and also requires a url; an empty url passes the
		// checks but only gets "Please view it on Phone".
		OpResult results = new OpResult();
		if(taskId==null || type==null || url==null)
		{
			results.setResult(0,"OK", "Communication Error");
			return results;
		}
		int taskType = -1;
		try {
			taskType = Integer.parseInt(type);
		}catch (Exception e)
		{
			EdoLog.e(TAG,"Invalid taskType for ViewIt:" + type);
		}
		if(taskType==-1)
		{
			results.setResult(0,"OK", "Communication Error");
			return results;
		}
		IEdoDataService dataService = null;
		try
		{
			dataService = EdoApplication.getDataService();
		}catch(Exception e){}
		if(dataService==null)
		{
			results.setResult(0,"ERROR", "Unable to complete the task. Please check it on phone");
			return results;
		}
		Task task = dataService.getTaskById(taskId);
		Context context = getApplication().getApplicationContext();
		if(task==null)
		{
			results.setResult(0,"OK", "Task not found.");
			return results;
		}
		if(taskType!=task.taskType)
		{
			results.setResult(0,"OK", "Communication Error");
			return results;
		}
		if(task.state==Task.TaskCompletedState)
		{
			results.setResult(0,"ERROR", "Task is already completed");
			return results;
		}
		if(task.state==Task.TaskRejectedState)
		{
			results.setResult(0,"ERROR", "Task is already deleted");
			return results;
		}

		if(url.length()>0)
		{
			Intent intent = new Intent(context, EdoWebActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("backToSmartList", true);
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
			// rather than an activity; CLEAR_TOP reuses an existing EdoWebActivity in the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TASK_TYPE", task.taskType);
			intent.putExtra("TASK_ID", task.taskId);
			startActivity(intent);
			acquireWakeLock();

			results.setResult(0, "OK", "Showing it on Phone");
		}
		else
		{
			results.setResult(0,"OK", "Please view it on Phone");
		}

		return results;
	}

	/**
	 * Runs the same prechecks as viewTask and also rejects scheduled tasks, returning an OpResult
	 * for any failure. Once every check passes, it starts EdoDoHelper and returns null, and the
	 * outcome arrives later through callback.
	 */
	private OpResult doTask(final String taskId, String type,String options, final IEdoServiceBCallback callback)
	{
		OpResult result = new OpResult();
		if(taskId==null || type==null)
		{
			result.setResult(0,"OK", "Communication Error");
			return result;
		}
		int taskType = -1;
		try {
			taskType = Integer.parseInt(type);
		}catch (Exception e)
		{
			EdoLog.e(TAG,"Invalid taskType for DoIt:" + type);
		}
		if(taskType==-1)
		{
			result.setResult(0, "OK", "Communication Error");
			return result;
		}
		IEdoDataService dataService = null;
		try
		{
			dataService = EdoApplication.getDataService();
		}catch(Exception e)
		{
			EdoLog.e(TAG,"Failed to get dataService");
		}
		if(dataService==null)
		{
			result.setResult(0,"ERROR", "Unable to complete the task. Please check it on phone");
			return result;
		}
		Task task = dataService.getTaskById(taskId);
		if(task==null)
		{
			result.setResult(0, "OK", "Task not found, Re-Launch on Gear instead.");
			return result;
		}
		if(taskType!=task.taskType)
		{
			result.setResult(0, "OK", "Communication Error");
			return result;
		}
		if(task.state==Task.TaskCompletedState)
		{
			result.setResult(0, "ERROR", "Task is already completed");
			return result;
		}
		if(task.state==Task.TaskRejectedState)
		{
			result.setResult(0, "ERROR", "Task is already deleted");
			return result;
		}
		if(task.state==Task.TaskScheduledState)
		{
			result.setResult(0, "ERROR", "Task is already scheduled");
			return result;
		}
		// Tasks of type 100 need their payload completed by prepareBirthdayTask first; a false
		// return or any exception there ends with ERROR "Please do it on phone".
		if(task.taskType==100) {
			boolean prepared = false;
			try
			{
				prepared = prepareBirthdayTask(task);
			}catch (Exception e){}
			if (!prepared) {
				result.setResult(0, "ERROR", "Please do it on phone");
				return result;
			}
		}
		// The same OpResult instance is filled inside the helper callback and passed back as the
		// context object, which handleRequest casts to OpResult.
		final OpResult resultRef = result;
		EdoDoHelper doHelper = new EdoDoHelper(null, task,options,new EdoOpHelperCallback() {
			@Override
			public void callback(int what, int code, String msg, HashMap<String, Object> context) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("taskId",taskId);
				// Every outcome map carries taskId and a message. Code 0 and the unmatched codes
				// also send the phone back to the smart list if it is showing this task; codes
				// -10, -11 and -4 leave the phone as it is.
				if (code == 0) {
					map.put("message", "Done");
					resultRef.setResult(0,"OK", "Done", map);
					openTaskDetail(taskId);
				} else if (code == -10) {
					map.put("message", "Permission required. Please complete the task on phone");
					resultRef.setResult(0,"ERROR", "Permission required. Please complete the task on phone", map);
				} else if (code == -11) {
					map.put("message", "Interaction required. Please complete the task on phone");
					resultRef.setResult(0,"ERROR", "Interaction required. Please complete the task on phone", map);
				} else if (code == -4) {
					map.put("message", "Please make sure your data connection is working and try again.");
					resultRef.setResult(0,"ERROR", "Interaction required. Please complete the task on phone", map);
				} else {
					map.put("message", "Unable to complete the task. Please check the task on phone");
					resultRef.setResult(0,"ERROR", "Unable to complete the task. Please check the task on phone", map);
					openTaskDetail(taskId);
				}
				// Action, code and msg are fixed at 0, 0 and null; the caller reads everything
				// from the OpResult context.
				callback.callback(0, 0, null, resultRef);
			}
		});
		doHelper.doItWithoutUI();
		return null;
	}

	/**
	 * rejects the task and returns the result for the peer
	 * @param taskId
	 * @param type
	 */
	private OpResult deleteTask(String taskId, String type)
	{
		// Applies the same checks as viewTask. It then rejects the task through taskReject, and on
		// success also leaves the task's detail screen if it is open.
		OpResult results = new OpResult();
		if(taskId==null || type==null)
		{
			results.setResult(0,"OK", "Communication Error");
			return results;
		}
		int taskType = -1;
		try {
			taskType = Integer.parseInt(type);
		}catch (Exception e)
		{
			EdoLog.e(TAG,"Invalid taskType for delete:" + type);
		}
		if(taskType==-1)
		{
			results.setResult(0,"OK", "Communication Error");
			return results;
		}
		IEdoDataService dataService = null;
		try
		{
			dataService = EdoApplication.getDataService();
		}catch (Exception e)
		{
			EdoLog.e(TAG,"Failed to get DataService while delete");
		}
		if(dataService==null)
		{
			results.setResult(0,"ERROR", "Unable to complete the task. Please check it on phone");
			return results;
		}
		Task task = dataService.getTaskById(taskId);
		if(task==null)
		{
			results.setResult(0,"OK", "Task not found.");
			return results;
		}
		if(taskType!=task.taskType)
		{
			results.setResult(0,"OK", "Communication Error");
			return results;
		}
		if(task.state==Task.TaskCompletedState)
		{
			results.setResult(0,"ERROR", "Task is already completed");
			return results;
		}
		if(task.state==Task.TaskRejectedState)
		{
			results.setResult(0,"ERROR", "Task is already deleted");
			return results;
		}
		if(dataService.taskReject(task, true))
		{
			results.setResult(0,"OK", "Done");
			openTaskDetail(taskId);
		}
		else
		{
			results.setResult(0,"ERROR", "Failed to delete task.");
		}
		return results;
	}

	/**
	 * With a foreground activity and a logged-in user, the smart list is brought forward. With a
	 * foreground activity and no login, nothing is started and only the message is returned.
	 * Without a foreground activity, the splash screen is started as a launcher entry and the
	 * screen is woken.
	 */
	private String launchApp(){
		String result;
		if(EdoApplication.forgeground()!=null) {
			if(EdoUtilities.isLogined())
			{
				Context context = getApplication().getApplicationContext();
				Intent intent = new Intent(context, SmartTaskActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				EdoLog.w(TAG, "startActivity SmartTaskActivity1");
				result = "Showing Smartlist on Phone";
			}
			else
			{
				result = "Launched SyteVia on Phone";
			}

		}
		else
		{
			Context context = getApplicationContext();
			Intent intent = new Intent(context, SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(intent);
			acquireWakeLock();
			result = EdoUtilities.isLogined()?"Showing Smartlist on Phone":"Launched SyteVia on Phone";
		}
		return result;
	}

	/**
	 * sends the phone back to the smartlist if the detail of this task is showing
	 * @param taskId
	 */
	private int openTaskDetail(String taskId)
	{
		// Returns -1 when the user is logged out or the detail screen for this task is not
		// showing. Returns 0 after starting SmartTaskActivity with CLEAR_TOP, which moves the
		// phone off that detail screen.
		int result = -1;
		if(!EdoUtilities.isLogined())
			return result;
		if(EdoApplication.isOnTaskDetail(taskId))
		{
			Context context = getApplication().getApplicationContext();
			Intent intent = new Intent(context, SmartTaskActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			result = 0;
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("Wakelock")
	private void acquireWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on. The timed acquire releases the lock by itself
		// after 8000 ms, so no release call is needed.
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Sytevia");
		wakeLock.acquire(8000);
	}

	@Override
	public void testForDeviceB(String message) {
		// The message argument is ignored. obtainMessage leaves arg1 at 0, so the reply to this
		// fixed smartlist request goes out with request id 0.
		String sendMsg = "{\"request\":\"smartlist\", \"version\": \"1.0.0\"}";
		Message msg = handler.obtainMessage(MSG_REQUEST);
		msg.obj = sendMsg;
		handler.sendMessage(msg);
	}

	/**
	 * Fills in missing payload fields in place before a type-100 task is run. Returns false when
	 * the sender details for the chosen action cannot be found. A non-numeric taskAction or
	 * another exception propagates to doTask, which treats it like a false return.
	 */
	private boolean prepareBirthdayTask(Task task) throws Exception {
		//set enabledActionIds
		List<String> enabledActionIds = new ArrayList<String>();
		// Without a taskAction, the action defaults to 55 and enabledActionIds becomes ["55"];
		// otherwise the value is used as is and must parse as an int.
		int actionId = 55;
		Object obj = task.payload.get("taskAction");
		String enabledActionId = null;
		if (obj == null) {
			enabledActionId = String.valueOf(55);
		} else {
			enabledActionId = obj.toString();
			actionId = Integer.parseInt(enabledActionId);
		}
		enabledActionIds.add(enabledActionId);
		task.payload.put("enabledActionIds", enabledActionIds);

		//set message
		obj = task.payload.get("message");
		// A missing or empty message is replaced by the defaultBirthdayMessage preference for this
		// task type, or by "Happy Birthday!" when there is no preference.
		if(obj==null || obj.toString().length()==0) {
			UserPreference preference = UserManager.getInstance().getPreference(task.taskType);
			HashMap<String, Object> prefs = preference != null ? preference.doSettings : null;
			String message = prefs != null && prefs.containsKey("defaultBirthdayMessage") ? prefs.get("defaultBirthdayMessage").toString() : "Happy Birthday!";
			task.payload.put("message", message);
		}
		//set scheduledDate
		if(!task.payload.containsKey("scheduledDate"))
		{
			UserPreference preference = UserManager.getInstance().getPreference(task.taskType);
			HashMap<String, Object> prefs = preference!=null?preference.doSettings:null;
			String timeStr = prefs!=null && prefs.containsKey("defaultBirthdayTime")?prefs.get("defaultBirthdayTime").toString():null;
			// Times are in epoch seconds. A missing or invalid birthday falls back to now. A
			// defaultBirthdayTime keeps the birthday's local date but takes its hour and minute: a
			// birthday at local midnight with a setting whose local time is 09:30 gives the same
			// day at 09:30, that is birthday plus 34200.
			long birthday =0;
			try
			{
				birthday = Long.parseLong(task.payload.get("birthday").toString());
			}catch (Exception e)
			{
				birthday = System.currentTimeMillis()/1000;
				e.printStackTrace();
			}
			if(!TextUtils.isEmpty(timeStr))
			{
				try {
					long timestamp = Long.parseLong(timeStr);

					Calendar calSetting = Calendar.getInstance();
					calSetting.setTimeInMillis(timestamp * 1000);
					Calendar calBirthday = Calendar.getInstance();
					calBirthday.setTimeInMillis(birthday * 1000);
					calBirthday.set(Calendar.HOUR_OF_DAY, calSetting.get(Calendar.HOUR_OF_DAY));
					calBirthday.set(Calendar.MINUTE, calSetting.get(Calendar.MINUTE));
					birthday = calBirthday.getTimeInMillis() / 1000;
				} catch (Exception e) {
					e.printStackTrace();
					birthday = System.currentTimeMillis()/1000;
				}
			}
			// Written only when the key is absent, so an existing scheduledDate is never
			// overwritten.
			task.payload.put("scheduledDate", birthday);
		}
		//set senderId / fbAccessToken / senderEmail
		if (actionId == 55) {
			obj = task.payload.get("senderId");
			if (obj == null || obj.toString().length()==0) {
				String senderId = UserManager.getInstance().getAccountId(2, null);
				String accessToken = UserManager.getInstance().getAccessToken(2, null);
				if(TextUtils.isEmpty(senderId) || TextUtils.isEmpty(accessToken))
					return false;
				task.payload.put("senderId", senderId);
				task.payload.put("fbAccessToken", accessToken);
			}
		} else if (actionId == 56) {
			obj = task.payload.get("senderEmail");
			if (obj == null || obj.toString().length()==0) {
				String email = UserManager.getInstance().getUserInfo(4);
				if(TextUtils.isEmpty(email))
					return false;
				task.payload.put("senderEmail",email);
			}
		}

		//set attributionImageUrl
		obj = task.payload.get("attributionImageUrl");
		if(obj==null || obj.toString().length()==0)
		{
			// A missing or empty attribution image falls back to the first entry of
			// EdoConfig.GIFT_IMAGES_REMOTE.
			String image = EdoConfig.GIFT_IMAGES_REMOTE[0];
			task.payload.put("attributionImageUrl", image);
		}
		return true;
	}

}
