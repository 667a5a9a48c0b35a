/*
 * Shows the user's total time saved and completed-task count, and lets them share it through one
 * of three social buttons. onCreate wires the buttons and views, then asks the application for the
 * data service. The service arrives in callback, which fills the summary list and the time
 * indicator and stores the aggregate in completedAggregate. A share click checks the account
 * connection through PermissionManager and connects first when needed. Only after that does it
 * call openShareEdit, which forwards the stored time and the share type to ShareInfoEditActivity.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sytevia.account.EdoCompletedSum;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.customcontrols.EdoCircleAnimateView;
import com.sytevia.customcontrols.EdoTimeSaved;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;
import java.util.List;

public class TimeSavedActivity extends BaseActivity implements View.OnClickListener,
		IEdoDataCallback {

	EdoTimeSaved timeSavedList;
	TextView taskCountTxt;
	View tipView;

	IEdoDataService dataService;
	EdoCircleAnimateView gradientView;
	EdoCompletedSum completedAggregate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_saved);
		findViewById(R.id.activity_time_saved_facebook_btn).setOnClickListener(
				this);
		findViewById(R.id.activity_time_saved_twitter_btn).setOnClickListener(
				this);
		findViewById(R.id.activity_time_saved_linkedin_btn).setOnClickListener(
				this);

		this.timeSavedList = (EdoTimeSaved) findViewById(R.id.activity_time_saved_list);
		this.taskCountTxt = (TextView) findViewById(R.id.activity_time_saved_task_count_txt);
		this.tipView = findViewById(R.id.activity_time_saved_tip);

		this.gradientView = (EdoCircleAnimateView) findViewById(R.id.activity_time_saved_time_saved_gradient);
		// Negates the view's current speed value, reversing the sign it was built with.
		this.gradientView.setSpeed(-gradientView.getSpped());

		// The activity passes itself as the IEdoDataCallback, and the screen stays unfilled until
		// callback runs with the service.
		EdoApplication.getDataService(this);
	}

	@Override
	public void callback(int returnCode, Object data) {

		// Expects data to be the IEdoDataService; any other object makes this cast throw
		// ClassCastException.
		dataService = (IEdoDataService) data;

		List<EdoCompletedSum> completedSummary = dataService
				.getCompletedSummary();

		// An empty or null summary hides the list rather than showing it empty.
		if (completedSummary != null && completedSummary.size() > 0) {
			this.timeSavedList.setVisibility(View.VISIBLE);
			this.timeSavedList.setData(completedSummary);
		} else {
			this.timeSavedList.setVisibility(View.GONE);
		}

		if (completedSummary != null
				&& completedSummary.size() >= Integer.MAX_VALUE) {
			this.tipView.setVisibility(View.GONE);
		} else {
			this.tipView.setVisibility(View.VISIBLE);
		}

		completedAggregate = dataService.getCompletedAggregate();
		EdoLog.e(TAG, "completedSum:" + completedAggregate);
		if (completedAggregate != null) {
			// timeSaved is split as seconds, using 86400 per day, 3600 per hour and 60 per minute.
			// For 93784 this gives day 1, hour 2, minute 3 and second 4.
			int day = completedAggregate.timeSaved / (60 * 60 * 24);
			int hour = (completedAggregate.timeSaved % (60 * 60 * 24)) / (60 * 60);
			int minute = (completedAggregate.timeSaved % (60 * 60)) / 60;
			int second = completedAggregate.timeSaved % 60;

			// Each part is padded to two digits, so 4 becomes "04", while a day count of 100 or
			// more keeps all its digits.
			String dayStr = (day < 10 ? "0" : "") + day;
			String hourStr = (hour < 10 ? "0" : "") + hour;
			String minuteStr = (minute < 10 ? "0" : "") + minute;
			String secondStr = (second < 10 ? "0" : "") + second;

			String timeSavedStr = null;
			String timeSavedTipsStr = null;

			// Only the two largest units are shown. 93784 shows "01 : 02" under DAY/HRS, and 3725
			// (0 days, 1 hour, 2 minutes, 5 seconds) shows "01 : 02" under HRS/MIN. Anything under
			// an hour shows minutes and seconds.
			if (day > 0) {
				timeSavedStr = dayStr + " : " + hourStr;
				timeSavedTipsStr = "DAY          HRS";
			} else if (hour > 0) {
				timeSavedStr = hourStr + " : " + minuteStr;
				timeSavedTipsStr = "HRS          MIN";
			} else {
				timeSavedStr = minuteStr + " : " + secondStr;
				timeSavedTipsStr = "MIN          SEC";
			}

			TextView timeSavedTxt = (TextView) findViewById(R.id.time_saved_indicator_time_saved_txt);
			TextView timeSavedTipsTxt = (TextView) findViewById(R.id.time_saved_indicator_time_saved_tips_txt);
			TextView taskCountTxt = (TextView) findViewById(R.id.activity_time_saved_task_count_txt);

			timeSavedTxt.setText(timeSavedStr);
			timeSavedTipsTxt.setText(timeSavedTipsStr);
			taskCountTxt.setText("" + completedAggregate.completedCount);
		}
	}

	@Override
	public void onClick(View v) {
		// type stays 0 for any other view, which skips the permission and share step below.
		int type = 0;
		String account = null;
		switch (v.getId()) {
		case R.id.activity_time_saved_facebook_btn:
			// These type codes are passed unchanged to ShareInfoEditActivity as the "type" extra.
			type = 2;
			account = "Facebook|publish_actions";
			break;
		case R.id.activity_time_saved_twitter_btn:
			type = 5;
			account = "Twitter";
			break;
		case R.id.activity_time_saved_linkedin_btn:
			type = 14;
			account = "LinkedIn";
			break;
		}

		if (type != 0) {
			final PermissionManager permissionManager = PermissionManager
					.getInstance();
			if (permissionManager.isConnected(account)) {
				openShareEdit(type);
			} else {
				// Copied into a final local so the anonymous callback can capture it.
				final int shareType = type;
				permissionManager.connect(account, TimeSavedActivity.this,
						new EdoPermissionCallback() {
							@Override
							public void callback(int error,
									HashMap<String, Object> map) {
								// 0: success, -2: user canceled
								if (error == 0) {
									openShareEdit(shareType);
								} else if (error != -2) {
									// Reached for any error other than 0 and -2, so a canceled
									// connection shows no alert.
									EdoDialogHelper.alert(
											TimeSavedActivity.this,
											"Failed to get permissions");
								}
							}
						});
			}
		}
	}

	private void openShareEdit(int type) {

		Intent intent = new Intent(TimeSavedActivity.this,
				ShareInfoEditActivity.class);
		// Before callback has stored the aggregate, the intent carries only the type and no "var1"
		// time value.
		if (completedAggregate != null) {
			intent.putExtra("var1",
					completedAggregate.timeSaved);
		}

		intent.putExtra("type", type);
		startActivity(intent);
	}
}
