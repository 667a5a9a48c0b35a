/*
 * Runs a one-slot request and response protocol over JSON text messages exchanged with a peer. get
 * records a pending operation with a fresh id. onReceive parses each incoming message: it matches
 * a response against that pending operation and fires its callback, or it turns an incoming
 * request into a message posted to the Handler given at construction. Both paths share the single
 * operation field, so an incoming request replaces any pending outgoing one.
 */
package com.sytevia.serviceb;

import android.os.Handler;
import android.os.Message;

import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.WeakHashMap;

public class EdoHttpService {
	
	public static class EdoProtocolData {
		public int op;
		public int id;
		public String result;
		public String type;
		public String data;
	}
	
	
	public static class EdoOperation {
		public int op;
		public int id;
		public IEdoServiceBCallback callback;
		public String result;
		public String type;
		public String data;
		public String filepath;
	}
	
	/**
	 * Values of the op field. A message whose op is missing or unparsable is treated as OP_IND and
	 * ignored.
	 */
	public static final int OP_IND = 0;
	public static final int OP_GET = 1;
	public static final int OP_RSP = 2;
	
	static String HTTP_TAG = "EdoServiceB-H";

	/**
	 * Static, so ids start at 0 and increase across all instances.
	 */
	private static int nextId = 0;
	private Handler handler = null;
	private WeakHashMap<IEdoServiceBCallback,Integer> callbackMap = null;

	private EdoOperation operation = null;
	
	public EdoHttpService(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Only records the operation. Each call replaces any earlier pending operation and its
	 * callback.
	 */
	public void get(String type, String data, IEdoServiceBCallback callback) {
		operation = new EdoOperation();
		operation.op = OP_GET;
		operation.id = nextId++;
		operation.type = type;
		operation.data = data;
		operation.callback = callback;
	}
	
	/**
	 * Returns true for responses and requests, and false for indications, unparsable text and
	 * unknown op values. Example: {"op":"2","id":"5","data":"x"} calls handleResponse(5, values).
	 */
	public boolean onReceive(String data) {
		boolean bProcessed = false;
		ObjectMapper mapper = EdoUtilities.jsonMapper();
		int op = OP_IND;
		int id = 0;
		HashMap<String,String> values = null;
		
		try {
			JsonNode node = mapper.readTree(data);
			TypeReference<HashMap<String,String>> typeRef = new TypeReference<HashMap<String, String>>() {};
    		values = mapper.convertValue(node, typeRef);
    		// Values arrive as strings and are parsed here. A parse failure jumps to the catch,
    		// leaving any fields not yet read at their defaults.
    		String s = values.get("op");
    		if ( s != null ) {
    			op = Integer.parseInt(s);
    		}
    		
    		s = values.get("id");
    		if ( s != null ) {
    			id = Integer.parseInt(s);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if ( op != OP_IND ) {
			if ( op == OP_RSP ) {
				handleResponse(id, values);
				bProcessed = true;
			} else if ( op == OP_GET ) {
				// The request is stored as an OP_RSP with the peer's id and a null callback, so
				// handleResponse ignores later responses until get sets a new operation.
				operation = new EdoOperation();
				operation.op = OP_RSP;
				operation.id = id;
				operation.type = "";
				operation.data = values.get("data");
				operation.callback = null;
				
				// forward the peer's request to the handler
				Message msg = Message.obtain();
				// The handler receives what 2, with the peer's id in arg1 and the request's data
				// string in obj.
				msg.what = 2;
				msg.arg1 = id;
				msg.obj = operation.data;
				handler.sendMessage(msg);
				
				bProcessed = true;
			}
		}
		return bProcessed;
	}
	

	/**
	 * When the ids match, reports OP_SUCCESS with the response data to the pending callback;
	 * otherwise it reports OP_ERROR, always with cookie 0. The operation is not cleared, so a
	 * repeated response fires the callback again.
	 */
	private boolean handleResponse(int id, HashMap<String,String> values) {
		if ( operation == null || operation.callback == null ) {
			return false;
		}
		if ( operation.id == id ) {
			String data = values.get("data");
			operation.callback.callback(0, IEdoServiceBCallback.OP_SUCCESS, data, null);
		} else {
			operation.callback.callback(0, IEdoServiceBCallback.OP_ERROR, null, null);
		}
		return true;
	}

}
