/*
 * Lets the user pick a date, a time or both in an AlertDialog and returns the result as a Date
 * through OnDateTimePickerSelectedCallback. One getInstance variant parses a JSON string of mode,
 * format, default and minimumDate; the other takes those values directly. Both store the values in
 * the argument bundle, which onCreate reads back into the fields (or reads saved state after
 * recreation) along with a Calendar set to the default time. onCreateDialog shows only the pickers
 * the mode needs and seeds them from that Calendar. onClick copies the picker values back and
 * reports 0 with the Date unless it is more than a minute before minimumDate, in which case it
 * reports -2.
 */
package com.sytevia.ui30.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.sytevia.customcontrols.dialog.EdoBaseDialogFragment;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * This class use to let user select date/time
 * 
 */
public final class EdoDateTimePickerFragment extends EdoBaseDialogFragment implements OnClickListener {

	/**
	 * Mode for user select date only
	 */
	public static final int MODE_DATE = 1;

	/**
	 * Mode for user select time only
	 */
	public static final int MODE_TIME = 0;

	/**
	 * Mode for user select date and time
	 */
	public static final int MODE_BOTH = 2;

	static final String TAG = EdoDateTimePickerFragment.class.getSimpleName();

	TimePicker timePicker;

	/**
	 * Holds the default moment when the dialog opens and the picked moment after OK; fields
	 * outside the mode keep their default values, so MODE_DATE keeps the default's hour and
	 * minute.
	 */
	Calendar calendar;
	DatePicker datePicker;

	OnDateTimePickerSelectedCallback callback;
	int mode;
	/**
	 * Milliseconds since the epoch; 0 or less sets no limit on the date picker.
	 */
	long minimumDate = Long.MIN_VALUE;
	long defaultDate;
	String format;
	SimpleDateFormat dateFormat;

	/**
	 * Create a instance
	 */
	public static final EdoDateTimePickerFragment getInstance(FragmentActivity activity, String params,
			OnDateTimePickerSelectedCallback callback) {
		// Defaults used when params is empty; if building the JSONObject throws, all of these stay
		// as they are.
		int mode = MODE_BOTH;
		long minimumDate = 0;
		long defaultDate = 0;
		String format = "";
		try {
			if (!TextUtils.isEmpty(params)) {
				JSONObject jsonObject = new JSONObject(params);
				// optInt returns 0 when "mode" is absent, which is MODE_TIME, not the MODE_BOTH
				// used for empty params.
				mode = jsonObject.optInt("mode");
				// The same pattern parses the JSON dates here and, after onCreate, prints the
				// minimum date in the rejection toast.
				format = jsonObject.optString("format", "MM/dd/yyyy h:mm:ss a z");
				String date = jsonObject.optString("default");
				String date1 = jsonObject.optString("minimumDate");
				SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
				if (!TextUtils.isEmpty(date1)) {
					try {
						// Digits are seconds, formatted dates already give milliseconds
						if (TextUtils.isDigitsOnly(date1)) {
							// Example: "120" becomes 120000 ms.
							minimumDate = Long.parseLong(date1) * 1000;
						} else {
							minimumDate = dateFormat.parse(date1).getTime();
						}

					} catch (Exception e) {
						try {
							// When the first parse throws, the text is tried again with "UTC"
							// replaced by "GMT"; a second failure leaves the value at 0.
							minimumDate = dateFormat.parse(date1.replace("UTC", "GMT")).getTime();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					EdoLog.i(TAG, date1 + "=>" + minimumDate);
				}
				if (!TextUtils.isEmpty(date)) {
					try {
						// The default date follows the same rules as minimumDate: digits are
						// seconds, other text goes through the format, with the same UTC-to-GMT
						// retry.
						if (TextUtils.isDigitsOnly(date)) {
							defaultDate = Long.parseLong(date) * 1000;
						} else {
							defaultDate = dateFormat.parse(date).getTime();
						}
					} catch (Exception e) {
						try {
							defaultDate = dateFormat.parse(date.replace("UTC", "GMT")).getTime();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					EdoLog.i(TAG, date + "=>" + defaultDate);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		EdoDateTimePickerFragment fragment = new EdoDateTimePickerFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("mode", mode);
		bundle.putLong("minimumDate", minimumDate);
		bundle.putLong("defaultDate", defaultDate);
		bundle.putString("format", format);
		fragment.setArguments(bundle);
		// The callback lives only in the field and not in the bundle, so a recreated fragment has
		// none until setCallback is called again.
		fragment.callback = callback;
		return fragment;
	}

	/**
	 * Takes values already in milliseconds: a minimumDate of 0 means no limit, and a defaultDate
	 * of 0 opens at the current time.
	 */
	public static final EdoDateTimePickerFragment getInstance(FragmentActivity activity, int mode, long minimumDate,
			long defaultDate, String format, OnDateTimePickerSelectedCallback callback) {
		EdoDateTimePickerFragment fragment = new EdoDateTimePickerFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("mode", mode);
		bundle.putLong("minimumDate", minimumDate);
		bundle.putLong("defaultDate", defaultDate);
		bundle.putString("format", format);
		fragment.setArguments(bundle);
		fragment.callback = callback;
		return fragment;
	}

	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mode", mode);
		outState.putLong("minimumDate", minimumDate);
		outState.putLong("defaultDate", defaultDate);
		outState.putString("format", format);
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		calendar = Calendar.getInstance();
		// Bundles built by getInstance contain all four keys, so these fallback defaults only
		// apply to bundles that lack them.
		mode = savedInstanceState.getInt("mode", MODE_BOTH);
		minimumDate = savedInstanceState.getLong("minimumDate");
		defaultDate = savedInstanceState.getLong("defaultDate", System.currentTimeMillis());
		format = savedInstanceState.getString("format", "MM/dd/yyyy h:mm:ss a z");
		dateFormat = new SimpleDateFormat(format, Locale.US);
		// A default of 0 skips setTime, leaving the Calendar at the current time from
		// Calendar.getInstance().
		if (defaultDate > 0) {
			calendar.setTime(new Date(defaultDate));
		}

		setStyle(STYLE_NO_TITLE, R.style.edo_dialog_menu);
	}

	/** {@inheritDoc} */
	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.fragment_date_time_picker, null);
		timePicker = (TimePicker) view.findViewById(R.id.timePicker1);
		datePicker = (DatePicker) view.findViewById(R.id.datePicker1);
		// setMinDate is only called from Honeycomb onward and only for a positive limit, after
		// subtracting one second; for example a limit of 120000 ms becomes 119000.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && minimumDate > 0) {
			datePicker.setMinDate(minimumDate - 1000);
			datePicker.setCalendarViewShown(false);
		}
		timePicker.setVisibility(View.GONE);
		datePicker.setVisibility(View.GONE);
		if (mode == MODE_TIME || mode == MODE_BOTH) {
			timePicker.setVisibility(View.VISIBLE);
			// TIME_12_24 holds 12 or 24, and a missing setting reads as 24, so only an explicit
			// 12-hour setting gives the AM/PM view.
			int is24Hour = Settings.System.getInt(activity.getContentResolver(), Settings.System.TIME_12_24, 24);
			timePicker.setIs24HourView(is24Hour == 24);
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		}
		if (mode == MODE_DATE || mode == MODE_BOTH) {
			datePicker.setVisibility(View.VISIBLE);
			// Calendar.MONTH is zero-based like DatePicker's month, so it passes through
			// unchanged; no change listener is attached.
			datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), null);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, this);
		return builder.create();
	}

	/**
	 * Register callback, will callback when user select the date/time
	 */
	public void setCallback(OnDateTimePickerSelectedCallback callback) {
		this.callback = callback;
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (callback != null) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Clearing focus first makes the pickers commit any value still being edited
				// before it is read.
				datePicker.clearFocus();
				timePicker.clearFocus();
				if (mode == MODE_TIME || mode == MODE_BOTH) {
					calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
					calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				}
				if (mode == MODE_DATE || mode == MODE_BOTH) {
					calendar.set(Calendar.YEAR, datePicker.getYear());
					calendar.set(Calendar.MONTH, datePicker.getMonth());
					calendar.set(Calendar.DATE, datePicker.getDayOfMonth());
				}
				// This allows one minute below the minimum: with minimumDate 600000, a pick at
				// 570000 is accepted and one at 540000 is rejected.
				if (calendar.getTimeInMillis() > minimumDate - 60 * 1000) {
					Date date = calendar.getTime();
					callback.callback(0, date);
				} else {
					callback.callback(-2, null);
					if (dateFormat != null) {
						EdoDialogHelper.toast("Please select a date later than "
								+ dateFormat.format(new Date(minimumDate)));
					}
				}
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				callback.callback(-2, null);
			}

		}
	}

	/** {@inheritDoc} */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Back press or a touch outside the dialog reports the same -2 cancel as the Cancel
		// button.
		if (callback != null) {
			callback.callback(-2, null);
		}
	}

	/**
	 * 
	 * This interface use to callback when user selected date/time
	 * 
	 */
	public interface OnDateTimePickerSelectedCallback {

		/**
		 * Will be execute when user click OK/Cancel button or cancels the dialog
		 * 
		 * @param result
		 *            0 if user click OK button with a valid date; else -2
		 * @param data
		 *            selected date
		 */
		public void callback(int result, Date data);
	}
}
