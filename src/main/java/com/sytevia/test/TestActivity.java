/*
 * A developer test screen whose buttons each run one standalone experiment: toggling image
 * effects, dumping a system CA certificate's fields and fingerprints, reading calendars and their
 * events within a time window, and logging event data as JSON. onCreate wires the buttons and the
 * title's right image to this activity, and onClick routes each view id to its handler. The
 * handlers share no instance state; the one value carried between presses is the static
 * lookupDays, which onBtn7 widens each time. Static helpers build a sample contact task and push a
 * JSON file into a web view.
 */
package com.sytevia.test;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.sytevia.calendar.EdoCalendar;
import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.calendar.EdoEvent;
import com.sytevia.calendar.EdoStoreBirthdayEvent;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoImageView2;
import com.sytevia.customcontrols.dialog.EdoBaseDialogFragment;
import com.sytevia.customcontrols.dialog.EdoInputDialogFragment;
import com.sytevia.gear.R;
import com.sytevia.task.Task;
import com.sytevia.ui30.BaseActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.ui30.fragment.EdoDateTimePickerFragment;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoWebView;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class TestActivity extends BaseActivity implements View.OnClickListener, EdoBaseDialogFragment.IFragmentDialogCallback{
    public static final String TAG = TestActivity.class.getSimpleName();

    int firstValue = 0;
	int secondValue = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        findViewById(R.id.button1).setOnClickListener(this);
        findViewById(R.id.button2).setOnClickListener(this);
        findViewById(R.id.button3).setOnClickListener(this);
        findViewById(R.id.button4).setOnClickListener(this);

        findViewById(R.id.button5).setOnClickListener(this);
        findViewById(R.id.button6).setOnClickListener(this);
        findViewById(R.id.button7).setOnClickListener(this);
        findViewById(R.id.button8).setOnClickListener(this);

        // The title's right image reports its clicks to this listener too; onClick matches its id
        // common_title_right_img and opens SmartTaskActivity.
        CommonTitle title = (CommonTitle)findViewById(R.id.activity_test_title);
        title.setRightImgCallback(this);
    }

    @Override
    public void onClick(View v) {
        // Ids are matched in an if-else chain; an id that matches no branch is ignored.
        int id = v.getId();
        if(id == R.id.button1){
            onBtn1(v);
        }else if(id == R.id.button2){
            onBtn2(v);
        } else if(id == R.id.button3){
            onBtn3(v);
        } else if(id == R.id.button4){
            onBtn4(v);
        } else if(id == R.id.common_title_right_img){
            startActivity(new Intent(this, SmartTaskActivity.class));
        } else if(id == R.id.button5){
            onBtn5(v);
        } else if(id == R.id.button6){
            onBtn6(v);
        }else if(id == R.id.button7){
            onBtn7(v);
        }else if(id == R.id.button8){
            onBtn8(v);
        }
    }

    public void onBtn1(View v){
        // Corner rounding is turned off first, then the black-white flag is inverted, so each
        // press flips the first image's flag.
        EdoImageView2 imageView2 = (EdoImageView2)findViewById(R.id.activity_test_image1);
        imageView2.enableRadius(false);
        imageView2.setBlackWhite(!imageView2.getBlackWhite());
    }

    public void onBtn2(View v){
        EdoImageView2 imageView2 = (EdoImageView2)findViewById(R.id.activity_test_image2);
        imageView2.setBlackWhite(!imageView2.getBlackWhite());
    }

    /**
     * Scans the Android system CA store for certificates whose subject DN contains the searched
     * name and logs their identity, key, signature and fingerprints. The loop sits inside the try,
     * so any exception is printed and the remaining aliases are skipped.
     */
    public void onBtn3(View v){
        try {
            KeyStore jks = KeyStore.getInstance("AndroidCAStore");
            if (jks != null) {
                // An AndroidCAStore KeyStore must be loaded before aliases() can be read; it takes
                // no stream or password, hence the two nulls.
                jks.load(null, null);
                Enumeration aliases = jks.aliases();
                while (aliases.hasMoreElements()) {
                    String val = (String) aliases.nextElement();
                    Certificate cert = jks.getCertificate(val);
                    // Entries of this store are read as X.509 certificates so the DN, key and
                    // signature getters below can be used.
                    X509Certificate x509 = (X509Certificate)cert;

                    // GeoTrust Global CA
                    if(x509.getSubjectDN().toString().contains("GeoTrust Global CA")){
                        EdoLog.d("CERT", "getSubjectDN:" + x509.getSubjectDN().getName());
                        EdoLog.d("CERT", "getPublicKey:" + x509.getPublicKey());
                        EdoLog.d("CERT", "getIssuerDN:" + x509.getIssuerDN().getName());
                        EdoLog.d("CERT", "getSerialNumber:" + x509.getSerialNumber());
                        EdoLog.d("CERT", "getSubjectX500Principal:" + x509.getSubjectX500Principal().getName());
                        EdoLog.d("CERT", "X500 ISSUER KEY:" + EdoUtilities.bytes2HexString(x509.getIssuerX500Principal().getEncoded()));
                        EdoLog.d("CERT", "X500 SUBJECT KEY:" + EdoUtilities.bytes2HexString(x509.getSubjectX500Principal().getEncoded()));
                        EdoLog.d("CERT", "PUBLIC Format:" + x509.getPublicKey().getFormat());
                        EdoLog.d("CERT", "PUBLIC KEY:" + EdoUtilities.bytes2HexString(x509.getPublicKey().getEncoded()));
                        EdoLog.d("CERT", "Signature:" + EdoUtilities.bytes2HexString(x509.getSignature()));
                        EdoLog.d("CERT", "SigAlgParams:" + EdoUtilities.bytes2HexString(x509.getSigAlgParams()));

                        // Fingerprints are digests of the full DER encoding from getEncoded();
                        // digest() resets the instance, and a fresh MD5 instance is made for the
                        // second hash.
                        MessageDigest md = MessageDigest.getInstance("SHA-1");
                        md.update(x509.getEncoded());
                        EdoLog.d("CERT", "SHA-1:" + EdoUtilities.bytes2HexString(md.digest()));

                        md = MessageDigest.getInstance("MD5");
                        md.update(x509.getEncoded());
                        EdoLog.d("CERT", "MD5:" + EdoUtilities.bytes2HexString(md.digest()));

                        EdoLog.d("CERT", "==============================");
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }

    public void onBtn4(View v){


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the returned intent; a result that carries no data is ignored.
        if(data != null){
            EdoLog.i(TAG, data.toString());
        }
    }

    /**
     * Builds a completed sample task whose payload maps "contacts" to ten contact maps, idx 0 to
     * 9, named A0 to A9 in both name fields, each with the same note, address, phone map and email
     * map. The list is put into the payload before it is filled; the payload holds that same list
     * object, so the later adds show up in it.
     */
    public static final Task createTask(){
        Task task = new Task();
        task.title = "Contact Test";
        task.state = Task.TaskCompletedState;
        task.payload = new HashMap<>();
        List<HashMap<String, Object>> contacts = new ArrayList<>();
        task.payload.put("contacts", contacts);
        for(int idx = 0; idx < 10; idx++){
            HashMap<String, Object> contact = new HashMap<>();
            contact.put("firstName", "A"+idx);
            contact.put("lastName", "A"+idx);
            contact.put("note", "This is Sample Street");
            contact.put("address", "Sample Street");

            HashMap<String, String> phones = new HashMap<>();
            phones.put("home", "123456");
            phones.put("work", "9999");
            contact.put("phones", phones);

            HashMap<String, String> emails = new HashMap<>();
            emails.put("home", "tester.home@mail.example");
            emails.put("work", "tester.work@mail.example");
            contact.put("emails", emails);

            contacts.add(contact);
        }

        return task;
    }

    public void loadCalendarEvent(){

    }

    @Override
    public void cancel() {
        EdoLog.d(TAG, "cancel");
    }

    @Override
    public void dismiss() {
        EdoLog.d(TAG, "dismiss");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button is handled; for an input dialog the entered text is logged.
        if(which == DialogInterface.BUTTON_POSITIVE){
            if(dialog instanceof EdoInputDialogFragment){
                EdoLog.d(TAG, ((EdoInputDialogFragment) dialog).getInputString());
            }else if(dialog instanceof EdoDateTimePickerFragment){

            }
        }
    }

    /**
     * Orders events by ascending id. It compares with > and == rather than subtracting, so ids far
     * apart cannot wrap into a wrong sign; equal ids give 0.
     */
    public static class EdoEventComparator implements Comparator<EdoEvent>{
        @Override
        public int compare(EdoEvent lhs, EdoEvent rhs) {
            return lhs.id > rhs.id? 1 : (lhs.id == rhs.id? 0 : -1);
        }
    }

    /**
     * Builds the event time window, then keeps the listed calendars that are not on the
     * excluded-account list, storing owner account, account name and type in three parallel lists
     * where one index is one calendar.
     */
    public void onBtn5(View v){
        // The window starts 15 minutes before now: 15 * 60 * 1000 = 900000 ms.
        long currentTimeInMillis = System.currentTimeMillis() - 15 * 60 * 1000;
        // calLookAheadInterval() is scaled by 60 * 60 * 1000, so it is read as hours; for example
        // 24 gives 86400000 ms.
        long calLookAheadLimit = EdoConfig.getInstance().calLookAheadInterval()* 60 * 60 * 1000;
        long endTime = currentTimeInMillis + calLookAheadLimit;
        List<ContentValues> calContentValues = EdoCalendarHelper.listCalendars(false);

        String[] excludedCals = EdoCalendarHelper.getExcludedAccount();
        // When no account is excluded the filtering is skipped and the lists are never built.
        if(excludedCals != null && excludedCals.length > 0){
            List<String> ownerAccounts = new ArrayList<>();
            List<String> accountNames = new ArrayList<>();
            List<String> accountTypes = new ArrayList<>();
            for(ContentValues item : calContentValues){
                String ownerAccount = item.getAsString(EdoCalendarHelper.KEY_OWNERACCOUNT);
                String account = item.getAsString(EdoCalendarHelper.KEY_ACCOUNT_NAME);
                String type = item.getAsString(EdoCalendarHelper.KEY_ACCOUNT_TYPE);

                boolean exclude = false;
                if(excludedCals != null){
                    for(int idx = 0; idx < excludedCals.length; idx++){
                        // An excluded entry must equal the three fields joined with no separator,
                        // e.g. owner "a", account "b", type "c" match only "abc"; a null field
                        // joins as the text null.
                        if(excludedCals[idx].equals(ownerAccount + account + type)){
                            exclude = true;
                            break;
                        }
                    }
                }

                if(!exclude){
                    ownerAccounts.add(ownerAccount);
                    accountNames.add(account);
                    accountTypes.add(type);
                }
            }
        }
    }

    /**
     * Gathers the ids of every included calendar, fetches their events in the same window as
     * onBtn5, sorts them by id and logs each one.
     */
    public void onBtn6(View v){
        long currentTimeInMillis = System.currentTimeMillis() - 15 * 60 * 1000;
        long calLookAheadLimit = EdoConfig.getInstance().calLookAheadInterval()* 60 * 60 * 1000;
        long endTime = currentTimeInMillis + calLookAheadLimit;
        List<Long> calendarIdFilter = new ArrayList<>();
        List<EdoCalendar> calendars = EdoCalendarHelper.getIncludedCalendar();
        for (EdoCalendar calendar : calendars) {
            calendarIdFilter.add(calendar.id);
        }
        List<EdoEvent> events = EdoCalendarHelper.getCalendarEvents(calendarIdFilter, currentTimeInMillis, endTime);
        Collections.sort(events, new EdoEventComparator());
        for(EdoEvent event : events){
            EdoLog.d(TAG, event.toString());
        }
    }

    /**
     * Static, so it outlives this activity instance and keeps growing for as long as the process
     * lives.
     */
    private static long lookupDays = 60;
    public void onBtn7(View v){
        long currentTimeInMillis = System.currentTimeMillis() - 15 * 60 * 1000;
        // lookupDays is a long, so the day-to-millisecond product is done in long arithmetic; 60
        // days gives 5184000000 ms, more than an int can hold.
        long endTime = currentTimeInMillis + lookupDays * 24 * 60 * 60 * 1000;
        EdoLog.w(TAG, "Lookup days = " + lookupDays);
        // Each press widens the next window by one day: 60, then 61, then 62.
        lookupDays ++;

        List<EdoCalendar> calendars = EdoCalendarHelper.listCalendars2(false);

        List<Long> ids = new ArrayList<>();
        for(EdoCalendar cal : calendars){
            // Keeps only calendars whose owner account and name both contain the fixed substrings;
            // both checks are case-sensitive.
            if(cal.ownerAccount.contains("facebook") && cal.name.contains("birthday")) {
                ids.add(cal.id);
            }
        }

        // With no matching calendar an error is logged and no event query is run.
        if(ids.size() == 0){
            EdoLog.e(TAG, "No facebook birthday events");
        }else {
            List<EdoEvent> calendarEvents = EdoCalendarHelper.getCalendarEvents(ids, currentTimeInMillis, endTime);
            Collections.sort(calendarEvents, new EdoEventComparator());
            for (EdoEvent event : calendarEvents) {
                Map<String, Object> entity = new HashMap<>();
                entity.put("instId", event.id);
                entity.put("eventId", event.eventId);
                // A missing title becomes an empty string, while notes and eventIdentifier are
                // left out of the map when null.
                if(event.title != null)
                    entity.put("eventTitle", event.title);
                else
                    entity.put("eventTitle", "");
                if(event.notes != null)
                    entity.put("notes", event.notes);
                if(event.eventIdentifier != null)
                    entity.put("eventIdentifier", event.eventIdentifier);
                entity.put("calName", event.calName);

                StringBuilder builder = new StringBuilder();
                // calSourceName joins owner name, calendar name and account type with a bar, e.g.
                // owner|cal|type.
                builder.append(event.ownerName).append("|").append(event.calName).append("|").append(event.accountType);
                entity.put("calSourceName", builder.toString());

                entity.put("dueDate", event.dueDate);
                entity.put("endDate", event.endDate);
                entity.put("dtStart", event.dtStart);
                entity.put("dtEnd", event.dtEnd);
                entity.put("timeZone", event.timeZone);
                entity.put("host", event.host);

                // %08X pads the color to eight hex digits and substring(2) drops the top byte;
                // e.g. 0xFF336699 formats as FF336699 and becomes #336699.
                String colorStr = String.format("%08X", event.eventColor).substring(2);
                entity.put("calColor", "#"+colorStr);
                entity.put("lastModifiedDate", event.lastModifiedDate);
                entity.put("creationDate", event.creationDate);

                EdoLog.d(TAG, EdoUtilities.objToJsonString(entity));
            }
        }
    }

    public void onBtn8(View v){
        new EdoStoreBirthdayEvent(null).execute();
    }

    /**
     * Reads a JSON card list from a fixed path on external storage and passes it to the page's
     * edo.loadCardList with 0 as the second argument. Parsing only logs the element count when the
     * text is a JSON array; the script is sent whether or not it is one. Any read, parse or send
     * exception lands in the catch, so a parse failure also skips the send.
     */
    public static void loadTasksForBlankFeed(EdoWebView webView){
        try {
            String json = EdoIOUtilities.readTextFile("/sdcard/tasks/blank-feed.json");
            if(!TextUtils.isEmpty(json)){
                JsonNode node = EdoUtilities.jsonMapper().readTree(json);
                if(node.isArray()){
                    int size = node.size();
                    EdoLog.d(TAG, "edo.loadCardList = " + size);
                }
            }
            // escapeEcmaScript escapes quotes, backslashes and line breaks so the file text stays
            // inside the single-quoted JavaScript string; unescaped, a quote in the file would end
            // the literal early.
            webView.sendJavascript(String.format("edo.loadCardList('%s', 0);",
                    StringEscapeUtils.escapeEcmaScript(json)));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
