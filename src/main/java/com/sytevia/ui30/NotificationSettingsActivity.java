/*
 * Lets the user choose the notification ringtone and edit per-recipe notification settings. The
 * ringtone is saved at once in the "ring" preference: an empty value means the system default, the
 * literal "null" means silent, and anything else is a URI string. Recipe settings load once the
 * data service arrives: callback asks the service, and recipeCallback fills the adapter.
 * saveAndExit writes them back only if dataChanged was called.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sytevia.common.MyLruCache;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.IconDrawable;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.adapter.RecipeNoticicationAdapter;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.List;
import java.util.Map;

public class NotificationSettingsActivity extends BaseActivity implements View.OnClickListener,IEdoDataCallback
{

	IEdoDataService dataService;
	TextView ringtoneValueText;
	ListView recipeList;
	boolean settingsChanged;
	List<Map<String, Object>> recipes;
	RecipeNoticicationAdapter recipeAdapter;
	MyLruCache<IconDrawable> iconCache;
	AQuery aq;
	/**
	 * Matches the picker's reply in onActivityResult.
	 */
	final int RINGTONE_REQUEST_CODE = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		EdoReporting.logEvent("S_NotificationSettings_View");

		setContentView(R.layout.activity_notification_settings);
		
		aq = new AQuery(this);
		
		iconCache = new MyLruCache<IconDrawable>(30);
		
		findViewById(R.id.activity_notifications_ring_btn).setOnClickListener(this);

		CommonTitle commonTitle = (CommonTitle)findViewById(R.id.activity_notification_title);
		commonTitle.setLeftImgCallback(this);
		
		ringtoneValueText = (TextView)findViewById(R.id.activity_notifications_ring_values_txt);
		
		try {
			
			// The preference is resolved as in onClick. Any exception is printed, and the label
			// keeps its layout text.
			String ringtonePrefValue = EdoUtilities.getPref("ring");
			Uri ring=null;
			
			if(TextUtils.isEmpty(ringtonePrefValue))
				ring= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			else if(!"null".equals(ringtonePrefValue)){
				ring=Uri.parse(ringtonePrefValue);
			}
			
			ringtoneValueText.setText(getRingtoneTitle(ring));
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		recipeAdapter = new RecipeNoticicationAdapter(this);
		recipeList = (ListView)findViewById(R.id.activity_notifications_list);
		recipeList.setAdapter(recipeAdapter);

		EdoApplication.getDataService(this);
		
	}
	
	IEdoDataCallback recipeCallback =new IEdoDataCallback() {

		@Override
		public void callback(int status, Object data) {

			if(!destroyed){
				
				// recipes is assigned even when null or empty, so saveAndExit may later pass that
				// value. In that case the adapter keeps its previous data.
				recipes = (List<Map<String, Object>>)data;

				if(recipes == null || recipes.size() == 0){
					EdoLog.e(TAG, "recipelist is empty");

				}else{
					
					recipeAdapter.setData(recipes);

				}
			}
		}
	};

	@Override
	public void callback(int status, Object data) {
		
		if(!destroyed){
			dataService = (IEdoDataService) data;
		
			// Recipe loading starts only once the service is known and the activity is alive.
			dataService.getRecipeNotifications(recipeCallback);
		}
		
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Keeps the visible row count plus two: with rows 10 to 17 visible, 17 - 10 + 2 = 9.
		recipeAdapter.clearCache(recipeList.getLastVisiblePosition()-recipeList.getFirstVisiblePosition()+2);
	}
	@Override
	public void onBackPressed() {
		saveAndExit();
	}

	@Override
	public void onClick(View v) {

		if(R.id.common_title_left_img == v.getId()){
			saveAndExit();
		}
		else if(R.id.activity_notifications_ring_btn == v.getId()){
		
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, true);
	        
	        String ringtonePrefValue = EdoUtilities.getPref("ring");
	        Uri ring=null;
	        
	        //disable/enable ring alert will base on the prefvalue as "null"
	        if(TextUtils.isEmpty(ringtonePrefValue))
				ring= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			else if(!"null".equals(ringtonePrefValue)){
				ring=Uri.parse(ringtonePrefValue);
			}
	        // The current choice is passed to the picker, as null when the stored value means
	        // silent.
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,ring);
	        
	        
	        //allow user to choose silent ringtone
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
	     
	        //set the title
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select A Ringtone");
	     
	        startActivityForResult(intent, RINGTONE_REQUEST_CODE);
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		try {
			
			if(requestCode == RINGTONE_REQUEST_CODE && resultCode== Activity.RESULT_OK){
				
				// Under RESULT_OK, data is assumed non-null. Any exception is caught below and the
				// preference is left unchanged.
				Uri tone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				//if selected Silent option, ringtone will be Null
				EdoUtilities.setPref("ring", tone==null? "null":tone.toString());
				ringtoneValueText.setText(getRingtoneTitle(tone));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Returns "Silent" for a null URI. For a URI that RingtoneManager cannot load, it returns
	 * "Default ringtone(Silent)" when the URI is the system default notification setting and
	 * "Silent" otherwise. For any other URI it returns the ringtone's own title.
	 */
	private final  String getRingtoneTitle(Uri tone){
		
		String title="Silent";
		
		if(tone != null){
			
			Ringtone ringTone = RingtoneManager.getRingtone(this, tone);
			
			if (ringTone==null) {
				if("content://settings/system/notification_sound".equals(tone.toString()))
					title="Default ringtone(Silent)";
			}
			else
				title=ringTone.getTitle(this);
		}
		
		return title;
	}

	private final void saveAndExit(){
		
		// Recipe settings are written only when the service is known and dataChanged has marked a
		// change. Otherwise the screen just closes.
		if(dataService != null && settingsChanged){
			
			dataService.saveRecipeNotifications(recipes);
		}

		finish();
	}

	/**
	 * Sets the flag that saveAndExit checks. Nothing in this class clears it.
	 */
	public void dataChanged(){

		settingsChanged = true;
	}
}
