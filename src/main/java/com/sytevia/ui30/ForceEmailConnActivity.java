/*
 * Shows a list of email providers during onboarding and connects the one the user picks. A tap is
 * debounced, stored in selectedProvider, and passed to PermissionManager, whose result comes back
 * through permissionCallback. On success the callback clears the showForceEmailConn preference,
 * enables notifications and opens SmartTaskActivity. On failure it shows any error message the
 * manager returned. Every step is logged through logEvent with an enforced flag set to true.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.common.EdoConstants;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.notification.EdoNotification;
import com.sytevia.utils.EdoAppHelper;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.Locale;

public class ForceEmailConnActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_email_conn);

        ListView listView = (ListView) this.findViewById(R.id.activity_force_email_list);
        listView.setAdapter(new EmailProviderAdapter());
        listView.setOnItemClickListener(this);

        /**
         * Track the event in Analytics
         */
        logEvent("OnboardingEmailConnectionViewed", null);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Choosing to do it later just closes this screen; it does not change the
        // showForceEmailConn preference.
        if(id == R.id.activity_force_email_do_it_later_btn) {
            finish();
        }
    }

    /**
     * Ignores item clicks that come within 500 ms of the previous one.
     */
    private long lastClickTime = 0;
    /**
     * Written on each accepted item click and read later by permissionCallback, so the callback's
     * toast and analytics refer to the last provider tapped.
     */
    private String selectedProvider;
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long currentTime = System.currentTimeMillis();
        // Example: taps at 1000 ms and 1300 ms mean only the first one connects; a tap at 1600 ms
        // is accepted because 600 ms have passed since the last accepted tap.
        if ( currentTime-lastClickTime < 500 ) {
            return;
        }
        lastClickTime = currentTime;

        // The list position indexes EMAIL_PROVIDERS directly, which matches the adapter because
        // both use the same array in the same order.
        selectedProvider = EdoConstants.EMAIL_PROVIDERS[position];
        EdoLog.d("ForceEmailConnActivity", "Item " +selectedProvider +" is clicked");
        connectProvider(selectedProvider);

        /**
         * Track the event in Analytics
         */
        logEvent("OnboardingEmailConnectionConnect", selectedProvider);
    }

    class EmailProviderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return EdoConstants.EMAIL_PROVIDERS.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, so the image and text must be set every time
            // below.
            if ( convertView==null ) {
                convertView = getLayoutInflater().inflate(R.layout.item_email_account_required, null);
            }

            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.item_email_account_required_icon);
            TextView text = (TextView) convertView.findViewById(R.id.item_email_account_required_name);

            String providerName = EdoConstants.EMAIL_PROVIDERS[position];
            // The drawable name comes from the provider name, for example "IMAP" becomes
            // "imap_connection".
            String iconName = providerName.toLowerCase(Locale.US) +"_connection";
            int iconRes;
            // Caches the resource-id lookup for each icon name, so the by-name lookup runs only
            // once per provider while this adapter exists.
            if ( iconCache.containsKey(iconName) ) {
                iconRes = iconCache.get(iconName);
            } else {
                iconRes = EdoUtilities.getResId(iconName, ForceEmailConnActivity.this, R.drawable.class);
                iconCache.put(iconName, iconRes);
            }

            Object tag = imgIcon.getTag();
            // The tag records which icon a recycled row already shows, so the bitmap is decoded
            // again only when the row moves to a different provider.
            if ( tag==null || !iconName.equals(tag.toString()) ) {
                imgIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), iconRes));
                imgIcon.setTag(iconName);
            }

            text.setText(providerName);
            return convertView;
        }

        HashMap<String, Integer> iconCache = new HashMap<String,Integer>();
    }

    /*************************************************
     ***************** Permission ********************
     *************************************************/

    EdoPermissionCallback permissionCallback = new EdoPermissionCallback() {
        @Override
        public void callback(int result, HashMap<String, Object> extras) {
            if (result == 0) {
                // Exchange and IMAP take "an" and every other provider takes "a", to keep the
                // toast grammatical.
                String info = "Exchange".equals(selectedProvider) || "IMAP".equals(selectedProvider)
                        ? "You have connected an " + selectedProvider +" email."
                        : "You have connected a " + selectedProvider + " email.";
                EdoDialogHelper.toast(info);

                // Setting this preference to 0 and enabling notifications both happen before
                // SmartTaskActivity opens, and the fromForceEmailConn extra tells that activity
                // where the user came from.
                EdoUtilities.setPrefInt("showForceEmailConn", 0);
                EdoNotification.setEnable(true);

                Intent intent = new Intent(ForceEmailConnActivity.this, SmartTaskActivity.class);
                intent.putExtra("fromForceEmailConn", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                /**
                 * Track the event in Analytics
                 */
                logEvent("OnboardingEmailConnectionConnected", selectedProvider);
            }
            else {
                // A failure that has no errorMessage, such as a plain cancel, shows no toast and
                // is only logged.
                if ( extras != null && extras.containsKey("errorMessage") ) {
                    EdoDialogHelper.toast("" + extras.get("errorMessage"));
                }

                /**
                 * Track the event in Analytics
                 */
                logEvent("OnboardingEmailConnectionFailedOrCanceled", selectedProvider);
            }
        }
    };

    private void connectProvider(String provider) {
        PermissionManager.getInstance().connect(provider, this, permissionCallback);
    }

    /**
     * Helper on reporting
     */
    private void logEvent(String event, String param) {
        /**
         * Track the event in Analytics
         */
        HashMap<String, String> eventParams = new HashMap<String, String>();
        // Every event from this screen carries enforced=true; the email parameter is added only
        // when a provider is known.
        eventParams.put("enforced", String.valueOf(true));
        if ( param != null ) eventParams.put("email", param);
        EdoReporting.logEventWithParams(event, eventParams);
    }

    /*************************************************
     **************** Common Methods *****************
     *************************************************/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed and exits the app, so the user cannot skip this screen by going
            // back.
            EdoAppHelper.exit(this, false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
