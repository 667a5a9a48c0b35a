/*
 * A developer screen whose nine buttons dump, look up, insert or delete device contacts through
 * the contacts content provider and the contact helper classes. Five handlers, btn0 to btn3 and
 * btn8, each run an AsyncTask that disables the pressed button in onPreExecute, queries and logs
 * every row on a background thread, then re-enables the button in onPostExecute on the main
 * thread. The raw-id lookup, raw-id delete and delete-all run directly on the main thread, while
 * the batch insert runs on its own thread. The shared EditText supplies the raw id or the batch
 * count.
 */
package com.sytevia.test;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;

import com.sytevia.contact.EdoContactDuplicateHelper;
import com.sytevia.contact.EdoContactHelper;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.ui30.BaseActivity;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.List;
import java.util.Map;

public class TestContactActivity extends BaseActivity implements View.OnClickListener{
    public static final String TAG = TestContactActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_contact);
        findViewById(R.id.activity_test_contact_btn0).setOnClickListener(this);
        findViewById(R.id.activity_test_contact_btn1).setOnClickListener(this);
        findViewById(R.id.activity_test_contact_btn2).setOnClickListener(this);
        findViewById(R.id.activity_test_contact_btn3).setOnClickListener(this);
        findViewById(R.id.activity_test_contact_btn4).setOnClickListener(this);
        findViewById(R.id.activity_test_contact_btn5).setOnClickListener(this);
        findViewById(R.id.activity_test_contact_btn6).setOnClickListener(this);
        findViewById(R.id.activity_test_contact_btn7).setOnClickListener(this);
        findViewById(R.id.activity_test_contact_btn8).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The clicked view v is captured by the anonymous tasks below, so the same button is
        // disabled and later re-enabled; while disabled it takes no clicks, so a second task
        // cannot start.
        final int id = v.getId();
        if(id == R.id.activity_test_contact_btn0){
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected void onPreExecute() {
                    v.setEnabled(false);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    return queryContacts(params);
                }

                protected Void queryContacts(Void... params) {
                    // Null projection, selection and sort order return every column of every
                    // aggregated contact; each row is copied column by column into a ContentValues
                    // whose toString gives one log line per row.
                    Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                    int columnCount = cursor.getColumnCount();
                    while(cursor.moveToNext()){
                        ContentValues cv = new ContentValues();
                        for(int i = 0; i < columnCount; i++) {
                            cv.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                        EdoLog.i(TAG, cv.toString());
                    }
                    // The cursor is closed only after all rows have been logged.
                    cursor.close();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    restoreButton(aVoid);
                }

                protected void restoreButton(Void aVoid) {
                    v.setEnabled(true);
                }
            }.execute();
        }else if(id == R.id.activity_test_contact_btn1){
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected void onPreExecute() {
                    v.setEnabled(false);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    return queryRawContacts(params);
                }

                protected Void queryRawContacts(Void... params) {
                    // Same dump over the raw contacts table, which holds one row per account-level
                    // contact rather than per aggregate.
                    Cursor cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);
                    int columnCount = cursor.getColumnCount();
                    while(cursor.moveToNext()){
                        ContentValues cv = new ContentValues();
                        for(int i = 0; i < columnCount; i++) {
                            cv.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                        EdoLog.i(TAG, cv.toString());
                    }
                    cursor.close();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    restoreButton(aVoid);
                }

                protected void restoreButton(Void aVoid) {
                    v.setEnabled(true);
                }
            }.execute();
        } else if(id == R.id.activity_test_contact_btn2){
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected void onPreExecute() {
                    v.setEnabled(false);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    return queryRawContactsEntity(params);
                }

                protected Void queryRawContactsEntity(Void... params) {
                    // RawContactsEntity joins each raw contact with its data rows, so a contact
                    // with several data rows appears once per row.
                    Cursor cursor = getContentResolver().query(ContactsContract.RawContactsEntity.CONTENT_URI, null, null, null, null);
                    int columnCount = cursor.getColumnCount();
                    while(cursor.moveToNext()){
                        ContentValues cv = new ContentValues();
                        for(int i = 0; i < columnCount; i++) {
                            String columnName = cursor.getColumnName(i);
                            // the data15 column is left out of the dump
                            if(!ContactsContract.RawContactsEntity.DATA15.equals(columnName)) {
                                cv.put(columnName, cursor.getString(i));
                            }
                        }
                        EdoLog.i(TAG, cv.toString());
                    }
                    cursor.close();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    restoreButton(aVoid);
                }

                protected void restoreButton(Void aVoid) {
                    v.setEnabled(true);
                }
            }.execute();
        } else if(id == R.id.activity_test_contact_btn3){
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected void onPreExecute() {
                    v.setEnabled(false);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    return queryDeletedRawContacts(params);
                }

                protected Void queryDeletedRawContacts(Void... params) {
                    // The selection deleted=1 limits the dump to raw contacts flagged as deleted
                    // but not yet removed by their sync adapter.
                    Cursor cursor = getContentResolver().query(ContactsContract.RawContactsEntity.CONTENT_URI, null, "deleted=1", null, null);
                    int columnCount = cursor.getColumnCount();
                    while(cursor.moveToNext()){
                        ContentValues cv = new ContentValues();
                        for(int i = 0; i < columnCount; i++) {
                            // blob cells cannot be read as strings and are left out of the dump
                            if(cursor.getType(i) != Cursor.FIELD_TYPE_BLOB) {
                                cv.put(cursor.getColumnName(i), cursor.getString(i));
                            }
                        }
                        EdoLog.i(TAG, cv.toString());
                    }
                    cursor.close();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    restoreButton(aVoid);
                }

                protected void restoreButton(Void aVoid) {
                    v.setEnabled(true);
                }
            }.execute();
        } else if(id == R.id.activity_test_contact_btn4){
            try {
                EditText editText = (EditText)findViewById(R.id.activity_test_contact_edit);
                // The trimmed field text is passed as the raw contact id; any exception from the
                // lookup or the logging is only printed.
                String rawId = editText.getText().toString().trim();
                List<Map<String, Object>> list =
                        EdoContactHelper.getRawContactByRawId(rawId, false);
                // Each returned map is logged as one JSON string.
                for (Map<String, Object>item : list) {
                    EdoLog.i(TAG, EdoUtilities.objToJsonString(item));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } else if(id == R.id.activity_test_contact_btn5){
            try {
                EditText editText = (EditText)findViewById(R.id.activity_test_contact_edit);
                String rawId = editText.getText().toString().trim();
                // Logs the int the helper returns for deleting the raw contact with the typed id.
                int result = EdoContactHelper.deleteRawContactByRawId(rawId);
                EdoLog.i(TAG, "result:"+result);
            }catch (Exception e){
                e.printStackTrace();
            }
        } else if(id == R.id.activity_test_contact_btn6){
            runContactBatchTest(v);
        } else if(id == R.id.activity_test_contact_btn7){
            try {
                // Null selection and arguments match every row, so this asks the provider to
                // delete all raw contacts on the main thread; rows deleted without the
                // sync-adapter flag are only marked deleted, which is what btn3 then lists.
                getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
            }catch (Exception e){
                e.printStackTrace();
            }
        } else if(id == R.id.activity_test_contact_btn8){
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected void onPreExecute() {
                    v.setEnabled(false);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    return queryChangedContacts(params);
                }

                protected Void queryChangedContacts(Void... params) {
                    // Fetches the changed-contact list with Integer.MAX_VALUE as its second
                    // argument and logs each value in ascending key order, turned into text by
                    // concatenating an empty string.
                    SparseArray results = EdoContactHelper.getContactChangedList(
                            getApplicationContext(), Integer.MAX_VALUE);

                    for(int i = 0; i < results.size(); i++){
                        EdoLog.i(TAG, results.valueAt(i) + "");
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    restoreButton(aVoid);
                }

                protected void restoreButton(Void aVoid) {
                    v.setEnabled(true);
                }
            }.execute();
        }
    }

    /**
     * Inserts a batch of test contacts on a new thread and toasts the elapsed time. The button is
     * disabled on the calling thread before the worker starts and re-enabled through v.post once
     * the batch returns.
     */
    void runContactBatchTest(final View v){
        v.setEnabled(false);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                long startTime = System.nanoTime();
                // Default batch size when the field does not parse; parseInt throws on empty or
                // non-numeric text, the exception is printed and count stays 4.
                int count = 4;
                try {
                    EditText editText = (EditText)findViewById(R.id.activity_test_contact_edit);
                    String str = editText.getText().toString().trim();
                    count = Integer.parseInt(str);
                }catch (Exception e){
                    e.printStackTrace();
                }
                EdoContactDuplicateHelper.addContactForTestBatch(count);
                // The nanoTime difference divided by 1000 gives microseconds, e.g. 2500000 ns
                // shows as 2500; the second + is a unary plus, so the division happens before
                // concatenation.
                final String content = "Consumed time:" + +(System.nanoTime() - startTime) / 1000 ;
                EdoLog.e(TAG, content);
                // Toast and setEnabled must run on the main thread, so they are posted to the view
                // rather than called from the worker.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        EdoDialogHelper.toast(content);
                        v.setEnabled(true);
                    }
                });
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }
}
