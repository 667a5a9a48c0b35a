/*
 * Shows and edits app settings: temperature and distance units, a MobileIron toggle, linked and
 * default calendars, and a link to notification settings. onCreate only requests the data service.
 * Views are wired and the unit switches loaded in callback once the service arrives. Until then
 * savePreferences does nothing. Unit changes are kept in fields and written to the service on back
 * or on the title's left image. The default calendar and MobileIron flag are saved as soon as they
 * change.
 */
package com.sytevia.ui30;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoSwitch;
import com.sytevia.customcontrols.SwitchButton;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.fragment.EdoCalendarAccountFragment;
import com.sytevia.ui30.fragment.EdoCalendarAccountListFragment;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashSet;
import java.util.List;

public class PreferencesActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, EdoSwitch.OnSwitchChanged, IEdoDataCallback {
	static final String DEFAULT_CALENDAR_KEY = "default_calendar";
	
	private TextView calendarSelectionText;
	private TextView defaultCalendarText;
	private EdoSwitch temperatureSwitch;
	private EdoSwitch distanceSwitch;
	private SwitchButton mobileIronSwitch;
	
	private IEdoDataService dataService;
	private String temperatureUnit;
	private String distanceUnit;
	private String defaultCalendarId;
	
	/**
	 * Number of distinct account keys before exclusions. The calendar selection dialog's result is
	 * subtracted from it to get the shown count.
	 */
	private int linkedCalendarCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdoReporting.logEvent("S_Preference_View");
		
		setContentView(R.layout.activity_preferences);
		// The service is delivered later through callback, which builds the views.
		EdoApplication.getDataService(this);
	}
	
	@Override
	public void callback(int errCode, Object data) {
		// Nothing is touched if the service arrives after the activity has been destroyed.
		if( !destroyed ) {
			dataService = (IEdoDataService)data;
			initViews();
			
			temperatureUnit = dataService.getAppPreference("temperature");
			// Off means Celsius ("c"). Any other stored value, including none, shows the switch
			// on. Distance works the same way, with "mi" as off.
			if("c".equals(temperatureUnit)){
				temperatureSwitch.setState(false);
			}else{
				temperatureSwitch.setState(true);
			}
			
			distanceUnit = dataService.getAppPreference("distance");
			if("mi".equals(distanceUnit)){
				distanceSwitch.setState(false);
			}else{
				distanceSwitch.setState(true);
			}
		}
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The fields still hold the chosen units after super finishes the activity, so saving here
		// still works.
		savePreferences();
	}
	
	void initViews() {
		CommonTitle myTitle = (CommonTitle)findViewById(R.id.activity_preferences_title);
		myTitle.setLeftImgCallback(this);
		
		calendarSelectionText = (TextView)findViewById(R.id.activity_preferences_calendar_selection);
		defaultCalendarText = (TextView)findViewById(R.id.activity_preferences_default_calendar);
		temperatureSwitch = (EdoSwitch)findViewById(R.id.activity_preferences_temperature_value);
		distanceSwitch = (EdoSwitch)findViewById(R.id.activity_preferences_distance_value);
		
		View mobileIronBtn = findViewById(R.id.activity_preferences_mobileiron_btn);
		mobileIronBtn.setOnClickListener(this);
		mobileIronSwitch = (SwitchButton) findViewById(R.id.activity_preferences_mobileiron_value);
		mobileIronSwitch.setOnCheckedChangeListener(this);

		calendarSelectionText.setOnClickListener(this);
		defaultCalendarText.setOnClickListener(this);
		temperatureSwitch.setOnSwitchChangedCallback(this);
		distanceSwitch.setOnSwitchChangedCallback(this);
		
		findViewById(R.id.activity_preferences_ring_btn).setOnClickListener(this);
		
        try {
            List<ContentValues> dbCalendarList = EdoCalendarHelper.listCalendars(false);
			HashSet<String> linkedCalendarSet = new HashSet<String>();
			for( ContentValues calendar : dbCalendarList ) {
				// The key joins owner account, account name and account type with no separator.
				// Calendars under one account collapse into one entry, so the label counts
				// accounts: two calendars in the same account count once.
				String linkedCalendarName = String.format("%s%s%s",
						calendar.getAsString(EdoCalendarHelper.KEY_OWNERACCOUNT),
						calendar.getAsString(EdoCalendarHelper.KEY_ACCOUNT_NAME),
						calendar.getAsString(EdoCalendarHelper.KEY_ACCOUNT_TYPE));
				linkedCalendarSet.add(linkedCalendarName);
			}
			
			linkedCalendarCount = linkedCalendarSet.size();
			// Only excluded entries equal to a joined key lower the shown count.
			// linkedCalendarCount keeps the total from before the exclusions.
			String[] removeCalendars = EdoCalendarHelper.getExcludedAccount();
			for( String removeCalendarAccount : removeCalendars ) {
				linkedCalendarSet.remove(removeCalendarAccount);
			}
			
			String info = String.format("%s(%s)", getString(R.string.linked_calendars), linkedCalendarSet.size());
			calendarSelectionText.setText(info);
		
        } catch (Exception e) {
            // On failure the linked-calendar label keeps its layout text.
            e.printStackTrace();
        }

		String defaultCalendarInfo = null;
		
		// The pref is stored as "id;displayName". Only the first ';' separates the two, so the
		// name may itself contain ';'.
		String localDefault = EdoUtilities.getPref(DEFAULT_CALENDAR_KEY);
		if( TextUtils.isEmpty(localDefault) ) {
			// With no stored choice, the first calendar from listCalendars(true) is shown as the
			// default. An empty list leaves both the label and defaultCalendarId unset.
			List<ContentValues> defaultCalendars = EdoCalendarHelper.listCalendars(true);
			if( defaultCalendars.size() > 0 ) {
				ContentValues defaultCalendar = defaultCalendars.get(0);
				
				defaultCalendarId = defaultCalendar.getAsString("_id");
				String displayName = defaultCalendar.getAsString(EdoCalendarHelper.KEY_DISPLAY_NAME);
				defaultCalendarInfo = String.format("%s(%s)", getString(R.string.default_calendar), displayName);
				defaultCalendarText.setText(defaultCalendarInfo);
			}
			
		} else {
			String[] calendarInfo = localDefault.split(";", 2);
			// A stored value without ';' leaves the id and label unset.
			if( calendarInfo.length == 2 ) {
				defaultCalendarId = calendarInfo[0];
				defaultCalendarInfo = String.format("%s(%s)", getString(R.string.default_calendar), calendarInfo[1]);
				defaultCalendarText.setText(defaultCalendarInfo);
			}
		}
	}
	
	@Override
	public void onSwitch(View view, boolean isOn) {
		// The mapping is the reverse of callback: on is "f" or "km", off is "c" or "mi".
		if(view.getId() == R.id.activity_preferences_temperature_value){
			temperatureUnit = isOn?"f":"c";
		}
		if(view.getId() == R.id.activity_preferences_distance_value){
			distanceUnit = isOn?"km":"mi";
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking writes "true" only when access type is 2 and the package is installed.
		// Otherwise the switch shows checked but the preference is unchanged. Unchecking always
		// writes "false".
		if (isChecked) {
			boolean isinstalled = EdoUtilities.isAppinstalled("com.mobileiron");
			if (dataService.getAccessType() == 2 && isinstalled ) {
				dataService.setAppPreference("mobileiron", "true");
			}
		} else {
			dataService.setAppPreference("mobileiron", "false");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.common_title_left_img:
			{
				savePreferences();
				finish();
			}
			break;
			case R.id.activity_preferences_calendar_selection:
			{
				EdoCalendarAccountFragment calendarAccounts = new EdoCalendarAccountFragment();
				calendarAccounts.setCallback(new IEdoDataCallback() {
					@Override
					public void callback(int errCode, Object data) {
						if( errCode == 0 ) {
							int linkedSelectedCount = (Integer)data;
							// For example, with 5 accounts and a reported count of 2, the label
							// shows 3.
							String info = String.format("%s(%s)", getString(R.string.linked_calendars), linkedCalendarCount - linkedSelectedCount);
							calendarSelectionText.setText(info);
						}
					}
				});
				
				calendarAccounts.show(getSupportFragmentManager(), "calendar_accounts");
			}
			break;
			
			case R.id.activity_preferences_default_calendar:
			{
				Bundle bundle = new Bundle();
				// Passes the current default id to the list fragment under the same key used for
				// the stored preference.
				bundle.putString(DEFAULT_CALENDAR_KEY, defaultCalendarId);
				
				EdoCalendarAccountListFragment calendarAccountList = new EdoCalendarAccountListFragment();
				calendarAccountList.setArguments(bundle);
				calendarAccountList.setCancelable(true);
				calendarAccountList.setCallback(new IEdoDataCallback() {
					@Override
					public void callback(int errCode, Object data) {
						// Null data means the list closed without a choice. errCode is not checked
						// here.
						if( data != null ) {
							ContentValues calendar = (ContentValues)data;
							defaultCalendarId = calendar.getAsString("_id");
							
							String displayName = calendar.getAsString(EdoCalendarHelper.KEY_DISPLAY_NAME);
							// Stored as "id;displayName", the format initViews parses back with
							// split(";", 2).
							EdoUtilities.setPref(DEFAULT_CALENDAR_KEY, defaultCalendarId+";"+displayName);
							
							String displayValue = String.format("%s(%s)", getString(R.string.default_calendar), displayName);
							defaultCalendarText.setText(displayValue);
							
						} else {
							EdoLog.i(TAG, "canceled");
						}
					}
				});
				
				calendarAccountList.show(getSupportFragmentManager(), "default_calendar_account");
			}
			break;
			
			case R.id.activity_preferences_ring_btn:{	
				Intent intent = new Intent(PreferencesActivity.this,NotificationSettingsActivity.class);
				startActivity(intent);
			}
			break;
			case R.id.activity_preferences_mobileiron_btn:{
				// Tapping the row flips the switch's checked state.
				boolean isChecked = mobileIronSwitch.isChecked();
				mobileIronSwitch.setChecked(!isChecked);
			}
			break;
			default:
			break;
		}
	}
	
	/**
	 * Writes a unit only when it differs from the service's stored value. It returns at once if
	 * the service never arrived.
	 */
	void savePreferences(){
		if(null == dataService) return;
		
		String temperature = dataService.getAppPreference("temperature");
		if(!temperatureUnit.equals(temperature)){
			dataService.setAppPreference("temperature", temperatureUnit);
		}
		
		String distance = dataService.getAppPreference("distance");
		if(!distanceUnit.equals(distance)){
			dataService.setAppPreference("distance", distanceUnit);
		}
	}
}
