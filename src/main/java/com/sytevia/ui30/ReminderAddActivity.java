/*
 * Lets the user enter a reminder title and pick a due time, then adds the reminder through the
 * data service. The time is kept in reminderTime as seconds since the epoch. It starts from a
 * default slot chosen by the hour of day and can be changed with the date-time picker. A title can
 * also come from a pen-input screen started for result, offered only when the pen SDK initialises.
 * All clicks share one guard held for a second, and the first successful add shows a success
 * dialog before closing.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.ui30.fragment.EdoDateTimePickerFragment;
import com.sytevia.utils.EdoUtilities;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReminderAddActivity extends BaseActivity implements View.OnClickListener, Runnable {
    private TextView whenText;
    private EditText titleEdit;
    /**
     * Seconds, not milliseconds: multiplied by 1000 before formatting or before it is given to the
     * picker.
     */
    private long reminderTime;
    /**
     * Set by any click and cleared by run() 1000 ms later.
     */
    private boolean addInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_add);

        findViewById(R.id.activity_reminder_when_btn).setOnClickListener(this);
        findViewById(R.id.activity_reminder_add_btn).setOnClickListener(this);
        whenText = (TextView) findViewById(R.id.activity_reminder_when_txt);
        titleEdit = (EditText) findViewById(R.id.activity_reminder_add_title_edit);

        reminderTime = defaultReminderTime();
        String dateString = formatTime(reminderTime);
        whenText.setText(dateString);


        CommonTitle commonTitle = (CommonTitle) findViewById(R.id.activity_reminder_add_title);
        // The left title text reports its click to onClick as common_title_left_txt, which closes
        // the screen without animation.
        commonTitle.setLeftTextCallback(this);

        // The pen button gets a listener only when Spen initialises; an unsupported device or any
        // other exception hides it.
        try {
            Spen spen = new Spen();
            spen.initialize(this);
            findViewById(R.id.activity_reminder_add_title_spen_btn).setOnClickListener(this);
        } catch (SsdkUnsupportedException e) {
            e.printStackTrace();
            findViewById(R.id.activity_reminder_add_title_spen_btn).setVisibility(View.GONE);
        } catch (Exception e1) {
            e1.printStackTrace();
            findViewById(R.id.activity_reminder_add_title_spen_btn).setVisibility(View.GONE);
        }
    }

    @Override
    public void run() {
        addInProgress = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the request code used for ReminderAddSpenActivity. The returned text is appended
        // after a space when a title exists, so "Buy" plus "milk" gives "Buy milk", and the cursor
        // then moves to the end.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("text")) {
                String text = data.getStringExtra("text");
                Editable originTitle = titleEdit.getText();
                if (originTitle.length() > 0 ) {
                    titleEdit.setText(originTitle + " " + text);
                } else {
                    titleEdit.setText(text);
                }
                titleEdit.setSelection(titleEdit.getText().length());
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(0, 0);//disable pop exit animation
    }

    @Override
    public void onClick(View v) {
        // Every button, including the picker and the title's left text, is ignored while a click
        // is within its 1000 ms window.
        if (addInProgress) {
            return;
        }

        addInProgress = true;
        AQUtility.postDelayed(this, 1000);

        int id = v.getId();
        if (id == R.id.activity_reminder_when_btn) {
            showDateTimePicker();
        } else if (id == R.id.activity_reminder_add_btn) {
            String title = titleEdit.getText().toString().trim();

            // An empty title shows a toast and returns; the guard stays set until run() clears it.
            if (TextUtils.isEmpty(title)) {
                EdoDialogHelper.toast("Oops!\nPlease enter a reminder name.");
                return;
            }

            boolean success = EdoApplication.getDataService().addReminder(reminderTime, title);

            if (success) {
                // The dialog is shown only when incrementValue returns 0, and it finishes the
                // activity when its button is clicked; with any other value, or if the add failed,
                // the screen closes at once.
                int firstAdd = EdoUtilities.incrementValue("firstAddReminder");
                if (firstAdd == 0) {
                    showSuccessDialog();
                    return;
                }
            }

            finish();
        } else if (id == R.id.activity_reminder_add_title_spen_btn) {
            Intent spenIntent = new Intent(this, ReminderAddSpenActivity.class);
            startActivityForResult(spenIntent, 1000);
        } else if (id == R.id.common_title_left_txt) {
            finish();
            overridePendingTransition(0,0);
        }
    }

    /**
     * Picks the next slot after the current hour: before 6 gives 9:00, 6 to 9 gives 13:00, 10 to
     * 12 gives 17:00, 13 to 16 gives 20:00, and 17 onward gives 9:00 the next day. At 14:35 the
     * result is 20:00 today, returned in seconds.
     */
    private long defaultReminderTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if ( 0 <= hour && hour < 6) {
            calendar.set(Calendar.HOUR_OF_DAY, 9);
        } else if (6 <= hour && hour < 10) {
            calendar.set(Calendar.HOUR_OF_DAY, 13);
        } else if (10 <= hour && hour < 13) {
            calendar.set(Calendar.HOUR_OF_DAY, 17);
        } else if (13 <= hour && hour < 17) {
            calendar.set(Calendar.HOUR_OF_DAY, 20);
        } else {
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 9);
        }

        // Minutes and seconds are zeroed, and the leftover milliseconds are dropped by the
        // division by 1000.
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        long time = calendar.getTimeInMillis() / 1000;
        Log.i(TAG, "defaultTime:" + time);
        return time;
    }


    private String formatTime(long reminderTime) {
        Date date = new Date(reminderTime * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat(EdoUtilities.getLongDateFormat(false), Locale.US);
        String dateStr = formatter.format(date);

        return dateStr;
    }

    private void showDateTimePicker() {
        long minTime = System.currentTimeMillis();

        long defaultValue = reminderTime * 1000;
        // The picker cannot open before now: with reminderTime at 20:00 and the clock at 20:05, it
        // opens at 20:05.
        if (defaultValue < minTime) {
            defaultValue = minTime;
        }

        EdoDateTimePickerFragment fragment = EdoDateTimePickerFragment
                .getInstance(this, 2,
                        minTime,
                        defaultValue,
                        "MM/dd/yyyy h:mm:ss a z",new EdoDateTimePickerFragment.OnDateTimePickerSelectedCallback() {
                            @Override
                            public void callback(int result, Date date) {
                                // Only result 0 updates reminderTime and the label; any other
                                // result leaves both unchanged.
                                if (result == 0) {
                                    reminderTime = date.getTime() / 1000;
                                    String timeString = formatTime(reminderTime);
                                    whenText.setText(timeString);
                                }
                            }
                        });
        fragment.show(getSupportFragmentManager(), "date_time_picker");
    }


    private void showSuccessDialog() {
        EdoDialogHelper.alert(this, "Success",
                "Success! You will be notified when this reminder is due. Check back here to view your reminders at any time.",
                new SimpleFragmentDialogCallback() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ReminderAddActivity.this.finish();
                    }
                });
    }
}
