/*
 * Provides app-level helpers. init reports the first install to a server once and counts app
 * launches in preferences. exit and reLogin restart the app at SplashActivity with an extra that
 * tells it to shut down or to sign in again. exit uses the static counter exiting as a two-press
 * confirmation: the first call shows a toast and keeps the counter armed for three seconds, and a
 * second call within that window, or a forced call, starts the shutdown.
 */
package com.sytevia.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.ui30.SplashActivity;

public class EdoAppHelper {
	final static String logTag = EdoAppHelper.class.getSimpleName();
	/**
	 * 0 means idle; 1 means a confirmation is pending or the exit has been launched.
	 */
	public static int exiting = 0;
	
	public static final void init(){
		// The flag is stored only after a 200 response, so a failed report is sent again on the
		// next init.
		if(TextUtils.isEmpty(EdoUtilities.getPref("appInstalled"))){
			String url = EdoEnvironment.getReportAppInstallURL();
			
			EdoLog.i(logTag, "appInstalled url:" + url);
			
			EdoAjaxCallback cb = new EdoAjaxCallback(){
				@Override
				public void callback(String url, Object json, AjaxStatus status) {
					onAjaxDone(url, (String)json, status);
				}
				
				public void onAjaxDone(String url, String json, AjaxStatus status){
					if(status.getCode() == 200){
						EdoUtilities.setPref("appInstalled", "1");
					}
				}
			};
			cb.method(1);	
			cb.url(url).type(String.class).uiCallback(true);
			// The request runs asynchronously, and its callback is delivered on the UI thread.
			cb.async(AQUtility.getContext());
		}
		
		String runCount = EdoUtilities.getPref("run_count");
		
		if(TextUtils.isEmpty(runCount)){
			EdoUtilities.setPref("run_count", "1");
			EdoReporting.logUniqueEvent("U_AppOpened1stTime");
		}else{
			// A stored value that is not a number makes parseInt throw; a stored "4" becomes "5".
			int count = Integer.parseInt(runCount) + 1; 
			EdoUtilities.setPref("run_count", ""+ count);
		}
		
		String log = "U_AppOpened:" + EdoUtilities.getPref("run_count") + " time(s)";
		EdoLog.i(logTag, log);
	}
	
	@SuppressLint("InlinedApi")
	public static final boolean exit(Activity activity, boolean force){
		boolean isExiting = false;
		
		if(exiting == 1 || force){
			Intent i = new Intent(activity, SplashActivity.class);
			// Above API 10, CLEAR_TASK clears the whole back stack; older versions fall back to
			// CLEAR_TOP with SINGLE_TOP.
			if(android.os.Build.VERSION.SDK_INT > 10) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}else{
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}

			i.putExtra("shutdown", true);
			activity.startActivity(i);
			activity.overridePendingTransition(0, 0);
			
			exiting = 1;
			isExiting = true;
		}else if(exiting == 0){
			// first back press: ask for confirmation and reset after a short delay
			exiting++;	
			EdoDialogHelper.toast(R.string.exit_app_confirm);
			// After 3000 ms the counter resets, so a later press asks for confirmation again.
			AQUtility.postDelayed(new Runnable(){
				@Override
				public void run(){
					exiting = 0;
				}
			}, 3000);
		}
		
		return isExiting;
	}
	
	@SuppressLint("InlinedApi")
	public static final void reLogin(Activity activity){
		Intent i = new Intent(activity, SplashActivity.class);
		if(android.os.Build.VERSION.SDK_INT > 10) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}else{
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		i.putExtra("re_login", true);
		activity.startActivity(i);
		// Unlike exit, reLogin also finishes the calling activity.
		activity.finish();
		activity.overridePendingTransition(0, 0);
	}
}
