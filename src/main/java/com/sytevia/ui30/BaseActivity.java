/*
 * Base activity that names its log tag after the concrete subclass and picks a dialog or normal
 * theme from the intent's "dialog" extra. It also reports start and stop to EdoApplication and
 * records whether it was destroyed, so late asynchronous callbacks can check isActivityDestoryed.
 */
package com.sytevia.ui30;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;

public class BaseActivity extends FragmentActivity {

	public String TAG="BaseActivity";
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the default so logs and reports carry the subclass name, such as
		// AttachmentsActivity.
		TAG=this.getClass().getSimpleName();
		destroyed=false;
		
	}

	@Override
	public void setTheme(int name) {
		Bundle bd=getIntent().getExtras();
		// A missing bundle or extra means the normal AppTheme.
		boolean dialog=(bd!=null&&bd.containsKey("dialog"))?bd.getBoolean("dialog"):false;
		super.setTheme(dialog?R.style.loading_dialog:R.style.AppTheme);
	}


	@Override
	protected void onStart() {
		EdoApplication.foreground(this, TAG);
		EdoApplication.resetTaskIdOnView();
		super.onStart();
	}

	@Override
	protected void onStop() {
		EdoApplication.background(this, TAG);
		super.onStop();
	}
	
	@Override
	public void onLowMemory () {
		super.onLowMemory();
		EdoLog.w(TAG, "onLowMemory");
		EdoReporting.logEvent(TAG+".onLowMemory");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed=true;
	}
	boolean destroyed;
	public boolean isActivityDestoryed(){
		return destroyed;
	}
}
