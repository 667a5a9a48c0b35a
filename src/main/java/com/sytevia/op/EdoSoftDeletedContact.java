/*
 * Sends a JSON-RPC 2.0 "softDeleteContacts" request carrying the given contact maps to the contact
 * service and reports the outcome to the op callback with tag 0. execute builds and posts the
 * request, and the anonymous callback receives the response on the UI thread. The callback reports
 * 0 for success and -1 for any failure.
 */
package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class EdoSoftDeletedContact {

	List<Map<String, Object>> contacts;
	
	EdoOpHelperCallback opCallback;
	
	public EdoSoftDeletedContact(List<Map<String, Object>> contacts,EdoOpHelperCallback opCallback) {
		this.contacts = contacts;
		this.opCallback = opCallback;
	}

	
	EdoAjaxCallback ajaxCallback = new EdoAjaxCallback()
	{
		@Override
		public void callback(String arg0, Object arg1, AjaxStatus arg2) {
			handleResult(arg0,(String)arg1,arg2);
		}
		
		public void handleResult(String url,String resultObject, AjaxStatus status){
			
			// Success needs both HTTP 200 and a "code" of 200 inside the body's "result" object. A
			// missing "result" makes resultObj null, the next call throws, and the catch reports
			// -1.
			if(status.getCode() == 200 && resultObject != null){
				try{
					JSONObject json = new JSONObject(resultObject);
					JSONObject resultObj = json.optJSONObject("result");
					int code = resultObj.optInt("code");
					if(code == 200){
						opCallback.callback(0 /* tag */, 0 /* result */, null, null);
					}else{
						opCallback.callback(0 /* tag */, -1 /* result */, null, null);
					}
				}catch(Exception ex){
					ex.printStackTrace();
					opCallback.callback(0 /* tag */, -1 /* result */, null, null);
				}
			}else{
				opCallback.callback(0 /* tag */, -1 /* result */, null, null);
			}
		}
	};
	
	public void execute(){
		String apiEndpoint = EdoEnvironment.getContactUrl();
		String url = apiEndpoint + "/storage/contact";
		
		HashMap<String,Object> body = new HashMap<>();
		
		body.put("contacts", contacts);
		
		// build the request body json string
		HashMap<String,Object> post = new HashMap<>();
		post.put("id", 1);
		post.put("jsonrpc", "2.0");
		post.put("method", "softDeleteContacts");
		post.put("params", body);
		
		// Serialized here, before "%entity" is added to body, so the entity never appears inside
		// the JSON.
		String postJsonString = EdoUtilities.objToJsonString(post);
		
		try {
			
			StringEntity entity = new StringEntity(postJsonString,"UTF-8");
			
			// the same map is also used as the request params
			body.put("%entity", entity);
			
			// async call
			ajaxCallback.url(url).type(String.class).uiCallback(true).params(body);
			// AQuery sends the "%entity" value as the raw POST body.
			ajaxCallback.async(AQUtility.getContext());
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
}
