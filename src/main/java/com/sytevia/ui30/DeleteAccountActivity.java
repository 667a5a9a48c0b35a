/*
 * Deletes the signed-in user's account on the server after collecting feedback text and a
 * confirmation. The data service is requested in onCreate, and callback enables the delete button
 * only once the service is available. A confirmed tap stores the access token, shows a loading
 * dialog and calls deleteMyAccount. That method sends the token and feedback as a JSON body in an
 * HTTP DELETE. handleResult dismisses the dialog, then either logs out and opens the first-time
 * screen or reports the error.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;

public class DeleteAccountActivity extends BaseActivity implements View.OnClickListener,IEdoDataCallback{

	IEdoDataService 				dataService;
	private EditText 				feedbackInput;
	private EdoLoadingDialogFragment loadingDialog;
	private String 					accessToken;
	public final String 			TAG = "DeleteAccountActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_account);
		EdoReporting.logEvent("S_DeleteAccount");
		
		feedbackInput = (EditText)findViewById(R.id.activity_del_acct_edit_input);
		loadingDialog = EdoDialogHelper.loading();
		EdoApplication.getDataService(this);
	}

	
	@Override
	public void callback(int what,final Object object) {
		if (destroyed) {
			return;
		}else {
			dataService = (IEdoDataService) object;
			// The button is enabled only here because a successful response calls
			// dataService.logoutUser.
			findViewById(R.id.activity_delete_account_btn).setOnClickListener(this);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back presses are ignored while the request is in progress.
		if( loadingDialog.isVisible() ) {
			return;
		}
		finish();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if ( id == R.id.activity_delete_account_btn ) {
			
			// Empty or whitespace-only feedback is rejected, with an error shown on the input
			// field.
			if (TextUtils.isEmpty(feedbackInput.getText().toString().trim())) {// no value
				feedbackInput.setError("Required");
				return;
			}
			
			EdoDialogHelper.confirm(this, "Are you sure to delete your account?",new SimpleFragmentDialogCallback(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// The token is read when the user confirms and is sent as the "userName"
						// field.
						accessToken = UserManager.getInstance().getEdoAccessToken();
						loadingDialog.show(getSupportFragmentManager(), "loading");
						deleteMyAccount();
					}
				}
				
			});
		}
	}
	
	EdoAjaxCallback ajaxCallback = new EdoAjaxCallback(){
		@Override
		public void callback(String url, Object json, AjaxStatus status) {
			handleResult(url,(String)json, status);
		}
		
		public void handleResult(String url, String json, AjaxStatus status) {
			
			// A response that arrives after the activity is destroyed is ignored.
			if (destroyed)
				return;
			
			loadingDialog.dismiss();
			int code = status.getCode();
			EdoLog.d(TAG, code + " " + status.getMessage() + " " + json);
			// On HTTP 200, the user is logged out, the account backup preference is deleted, and
			// the first-time screen is brought to the top.
			if ( code == 200) {
				dataService.logoutUser(false,null);
				EdoUtilities.delAcctBackupPref(null);
				Intent intent = new Intent(DeleteAccountActivity.this, FirstTimeStaticActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else if( code == AjaxStatus.NETWORK_ERROR ) {
				EdoDialogHelper.toast(R.string.network_error);
			} else {
				EdoDialogHelper.alert(DeleteAccountActivity.this, "Unable to delete account!");
			}
		}
	};
	
	public void deleteMyAccount() {
		String urlStr = EdoEnvironment.getServerUrl()+ "/persistence/deletemydata/deleteMyAccount";
		EdoLog.w( TAG,  "deleteMyAccount: " + urlStr );
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put( "userName", accessToken );
		params.put( "feedback", feedbackInput.getText().toString().trim() );
		
		StringEntity se = null;
		try {
			// If serialization fails, the method returns and no request is sent.
			String json = EdoUtilities.objToJsonString(params);
			se = new StringEntity(json, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The params map is replaced so that its only entry, "%entity", carries the JSON body as
		// the request entity.
		params = new HashMap<String, Object>();
		params.put( "%entity", se );
		((AjaxCallback) ((AjaxCallback) ((AjaxCallback) ((AjaxCallback) ajaxCallback.url(urlStr)).type(String.class)).uiCallback(true)).params(params)).method(AQuery.METHOD_DELETE);
		// The request is set up as a DELETE with a String result and callbacks on the UI thread;
		// async sends it.
		ajaxCallback.async(this);
		
	}
}
