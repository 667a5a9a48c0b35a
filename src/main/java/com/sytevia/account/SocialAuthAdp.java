/*
 * Runs a SocialAuth login for one provider and returns the account data through a callback.
 * authorize checks the network, builds a SocialAuthManager from environment properties on first
 * use, clears web cookies and fetches the login URL on a background task while a loading dialog
 * shows, then opens a SocialAuthDialog. The dialog reports to AuthListener, whose onComplete
 * starts AccountInfoTask; that task loads the profile and access grant and packs them into a map
 * for the weakly held callback. The profile, accessGrant and accountInfo fields are written by the
 * tasks and read later on the UI thread, while the cancelled and finished flags decide whether a
 * result is still reported.
 */
package com.sytevia.account;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.utils.EdoLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.brickred.socialauth.AuthProvider;
import org.brickred.socialauth.Contact;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.SocialAuthConfig;
import org.brickred.socialauth.SocialAuthManager;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthDialog;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.Util;
import org.brickred.socialauth.util.AccessGrant;

public class SocialAuthAdp {
    public static final String TAG = "SocialAuthAdp";

    /**
     * Its toString() value is the provider id given to the manager, the environment properties
     * lookup and the connected-provider check.
     */
    private SocialAuthAdapter.Provider provider;

    /**
     * Created lazily by the first authorize call and then reused, so later calls skip loading the
     * configuration.
     */
    private SocialAuthManager authManager;
    /**
     * Set to null when the loading dialog is cancelled; authorize creates a new one before using
     * it.
     */
    private DialogListener listener;
    private Dialog authDialog;
    private FragmentActivity activity;
    private Profile profile;
    private List<Contact> contacts;
    private AccessGrant accessGrant;
    /**
     * Replaced by a new map on each AccountInfoTask completion, so a callback never sees entries
     * left over from an earlier login.
     */
    private HashMap<String,Object> accountInfo = new HashMap<>();

    /**
     * Shared by GetAuthUrlAsync and AccountInfoTask, which both show it under the tag
     * "loading_social" and dismiss it in onPostExecute.
     */
    EdoLoadingDialogFragment loadingDialog = null;

    /**
     * Held weakly, so this object does not keep the caller alive; once the callback is collected,
     * notifyCallback drops results without notice.
     */
    WeakReference<SocialAuthCallback> callbackRef = null;

    /**
     * The error codes sent from this class are 0 for success, -1 for failure or an empty result,
     * -2 for back or cancel and -4 for no network; account is non-null only with 0.
     */
    public interface SocialAuthCallback{
         void callback(int errorCode, HashMap<String,Object> account);
    }

    private Handler handler = new Handler();
    /**
     * Set when the user cancels the loading dialog and checked by both tasks in onPostExecute;
     * authorize clears it.
     */
    private boolean cancelled = false;

    /**
     * Set by onBack, onCancel and onError so that later listener events in the same authorize run
     * report nothing more; authorize clears it.
     */
    boolean finished;

    public SocialAuthAdp(SocialAuthAdapter.Provider provider, SocialAuthCallback callback, FragmentActivity context){

        this.provider = provider;
        listener = new AuthListener();
        activity = context;

        if(callback!=null)
            callbackRef = new WeakReference<>(callback);

        // The cancel callback marks the run cancelled, reports -2 through the listener (which sets
        // finished), dismisses the dialog and drops the listener.
        loadingDialog = EdoDialogHelper.loading(null, new SimpleFragmentDialogCallback() {
            @Override
            public void cancel() {
                cancelled = true;
                // Must run before listener is set to null below, or the call would throw a
                // NullPointerException.
                listener.onCancel();

                loadingDialog.dismiss();
                listener = null;
            }
        });
    }

    /**
     * Needs authManager, which exists only after authorize has run; called earlier with a provider
     * set, it throws a NullPointerException.
     */
    public AuthProvider getCurrentProvider() {
        if (provider != null)
            return authManager.getProvider(provider.toString());
        else
            return null;
    }

    /**
     * To change default dialog size.
     *
     * @param width
     *            dialog width; values below 0 or above 40 fall back to 40.
     * @param height
     *            dialog height; values below 0 or above 60 fall back to 60.
     */
    public void setDialogSize(float width, float height) {
        // These are static fields, so the size applies to every SocialAuthDialog opened
        // afterwards; for example setDialogSize(50, 30) gives width 40 and height 30.
        if (width < 0 || width > 40)
            SocialAuthDialog.width = 40;
        else
            SocialAuthDialog.width = width;
        if (height < 0 || height > 60)
            SocialAuthDialog.height = 60;
        else
            SocialAuthDialog.height = height;
    }

    /**
     * Resets both flags, so each call starts a fresh run that can report one outcome.
     */
    public void authorize() {

        finished = false;
        cancelled = false;
        if (listener == null)
            listener = new AuthListener();
        // The "NetworkError" message is what AuthListener.onError turns into code -4.
        if (!Util.isNetworkAvailable(activity)) {
            listener.onError(new SocialAuthError("NetworkError", new Exception("")));
            return;
        }

        Log.d(TAG, "Selected provider is " + provider);
        // A provider that is already connected skips the web dialog: onComplete is called
        // directly, which goes straight to AccountInfoTask.
        if (authManager != null
                && authManager.getConnectedProvidersIds().contains(
                provider.toString())) {
            Bundle b = new Bundle();
            b.putString("provider", provider.toString());
            listener.onComplete(b);
        } else {
            if (authManager == null) {
                try {
                    // The properties are looked up by the provider's string id; an IOException
                    // while loading them is reported as error -1.
                    Properties props = EdoEnvironment.getProperties(provider.toString());
                    authManager = new SocialAuthManager();
                    SocialAuthConfig socialAuthConfig = new SocialAuthConfig();
                    socialAuthConfig.load(props);
                    authManager.setSocialAuthConfig(socialAuthConfig);
                    // Inside the try, so an exception thrown while starting the task is reported
                    // as "Unknown error" and becomes code -1.
                    startAuthentication(activity, provider);
                } catch (IOException e) {
                    Log.d(TAG, "error1");
                    listener.onError(new SocialAuthError(
                            "Could not load configuration", e));
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    listener.onError(new SocialAuthError("Unknown error", e));
                }

            } else {
                // Reuses the existing manager and its configuration.
                startAuthentication(activity, provider);
            }
        }
    }

    private void startAuthentication(Context context,
                                     SocialAuthAdapter.Provider provider) {
        CookieSyncManager.createInstance(context);
        // Removes every stored web cookie, so the login page cannot reuse a session left by an
        // earlier login.
        CookieManager.getInstance().removeAllCookie();

        new GetAuthUrlAsync().execute();
    }



    /**
     * Fetches the login URL off the UI thread, then opens the login dialog or reports an error.
     */
    public class GetAuthUrlAsync extends AsyncTask<String, Integer, String> {
        private String authUrl;

        @Override
        protected void onPreExecute() {
            loadingDialog.show(activity.getSupportFragmentManager(), "loading_social");
        }

        @Override
        protected String doInBackground(String... params) {
            authUrl = null;
            try {
                Log.d(TAG, "Loading URL : ");
                // The two query parameters are appended to whatever URL the manager returns; if
                // the call throws, authUrl stays null and onPostExecute reports a URL error.
                authUrl = authManager.getAuthenticationUrl(provider.toString(),
                        provider.getCallBackUri())
                        + "&type=user_agent&display=touch";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return authUrl;
        }

        @Override
        protected void onPostExecute(String arg1) {

            loadingDialog.dismiss();
            // A cancel during loading takes priority over any URL obtained; listener may already
            // be null here because the cancel callback cleared it.
            if(cancelled){
                if (listener != null)
                    listener.onCancel();
            }else if (authUrl != null) {
                provider.getCallBackUri();
                // The dialog gets the listener and manager, so its outcome returns through
                // AuthListener.
                authDialog = new SocialAuthDialog(activity,authUrl,
                        provider, listener, authManager);
                authDialog.show();
            } else {
                Exception e = new Exception(
                        "Failed to get Authentication Url");
                listener.onError(new SocialAuthError(
                        "URL Authentication error", e));
            }
        }
    }

    /**
     * Requires authManager to exist and returns the manager's own result for disconnecting this
     * provider.
     */
    public boolean signOut() {
        return authManager.disconnectProvider(provider.toString());
    }

    /**
     * Posts the status on a new thread; a failure is reported through listener.onError, so the
     * callback is then invoked from that worker thread.
     */
    public void updateStatus(final String message) {
        final Runnable runnable = new Runnable() {
            public void run() {
                try {
                    getCurrentProvider().updateStatus(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(new SocialAuthError(
                            "Message Not Posted", e));
                }
                // The Handler was created with the looper of the thread that built this object, so
                // this log runs on that thread.
                handler.post(new Runnable() {
                    public void run() {
                        Log.d(TAG, "Message Posted");
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Does nothing when no callback was given or it has been garbage collected.
     */
    private void notifyCallback(final int errorCode, HashMap<String,Object> accountInfo) {
        if(callbackRef!=null) {
            SocialAuthCallback callback = callbackRef.get();
            if (callback != null)
                callback.callback(errorCode, accountInfo);
        }
    }

    // Receives the result of the authentication dialog
    private class AuthListener implements DialogListener {
        @Override
        public void onComplete(Bundle values) {
            // Does not set finished; AccountInfoTask decides and reports the result.
            if(!finished) {
                new AccountInfoTask().execute();
            }
        }

        @Override
        public void onBack() {
            if(!finished) {
                // Back and cancel both report -2.
                notifyCallback(-2, null);
                finished = true;
            }
        }

        @Override
        public void onCancel() {
            if(!finished) {
                notifyCallback(-2,null);
                finished = true;
            }
        }

        @Override
        public void onError(SocialAuthError arg0) {
            if(!finished) {

                // For example, authorize while offline creates SocialAuthError("NetworkError"),
                // which gives -4; any other message, such as "URL Authentication error", gives -1.
                if(arg0.getMessage().equals("NetworkError")){
                    notifyCallback(-4,null);
                }else{
                    notifyCallback(-1,null);
                }

                finished = true;
            }
        }
    }

    /**
     * Blocks the calling thread until ProfileTask finishes; if waiting is interrupted or the task
     * fails, the previously stored profile is returned.
     */
    public Profile getUserProfile() {
        try {
            profile = new ProfileTask().execute().get();
        }catch(InterruptedException e){
            e.printStackTrace();
        }catch(ExecutionException e){
            e.printStackTrace();
        }

        return profile;
    }

    /**
     * Blocks until ContactListTask finishes; on InterruptedException or ExecutionException the
     * earlier contacts value is returned.
     */
    public List<Contact> getContactList(){

        try {
            contacts =  new ContactListTask().execute().get();
        }catch(InterruptedException e){
            e.printStackTrace();
        }catch(ExecutionException e){
            e.printStackTrace();
        }

        return contacts;
    }

    /**
     * Blocks until AccessGrantTask finishes; on interruption or failure the earlier accessGrant
     * value is returned.
     */
    public AccessGrant getAccessGrant(){
        try {
            accessGrant = new AccessGrantTask().execute().get();
        }catch(InterruptedException e){
            e.printStackTrace();
        }catch(ExecutionException e){
            e.printStackTrace();
        }
        return accessGrant;
    }

    /**
     * Runs after a successful dialog or an already connected provider and turns the profile and
     * access grant into the account map.
     */
    private class AccountInfoTask extends AsyncTask<Void,Void,Void>{

        @Override
        protected void onPreExecute() {
            loadingDialog.show(activity.getSupportFragmentManager(), "loading_social");
        }

        @Override
        protected Void doInBackground(Void... params) {

            profile = null;
            try {
                // The two fetches are separate: if the profile fails, that field stays null and
                // the grant is still requested.
                profile = getCurrentProvider().getUserProfile();
                Log.d(TAG, "Received Profile Details");
            } catch (Exception e) {
                e.printStackTrace();
            }

            accessGrant = null;
            try {
                accessGrant = getCurrentProvider().getAccessGrant();
                Log.d(TAG, "Received Access Grant");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingDialog.dismiss();
            // After a cancel, the loading dialog's callback has usually already reported -2 and
            // set finished, so nothing more is sent.
            if(cancelled){
                if(!finished)
                    notifyCallback(-2, null);
            }
            else {
                //set accountInfo
                accountInfo = new HashMap<>();

                // Only non-null values are stored, so a missing key means the provider did not
                // return that attribute.
                if (accessGrant != null) {

                    String tokenKey = accessGrant.getKey();
                    String tokenSecret = accessGrant.getSecret();

                    // The expiry is read from "oauth_expires_in" or, failing that, from "expires",
                    // and is stored under "expires" in both cases.
                    Object oauth_expires_in = accessGrant.getAttribute("oauth_expires_in");
                    if(oauth_expires_in==null) {
                        oauth_expires_in = accessGrant.getAttribute("expires");
                    }
                    Object oauth_session_handle = accessGrant.getAttribute("oauth_session_handle");

                    Object refresh_token = accessGrant.getAttribute("refresh_token");
                    Object instance_url = accessGrant.getAttribute("instance_url");
                    // The cast throws a ClassCastException in onPostExecute if the scope attribute
                    // is not a String.
                    String scope = (String) accessGrant.getAttribute("scope");

                    if(scope!=null)
                        accountInfo.put("scope", scope);
                    if(tokenKey!=null)
                        accountInfo.put("tokenKey", tokenKey);
                    if(tokenSecret!=null)
                        accountInfo.put("tokenSecret",tokenSecret);

                    if(refresh_token!=null)
                        accountInfo.put("refreshToken",refresh_token);

                    if(oauth_session_handle!=null)
                        accountInfo.put("sessionHandle",oauth_session_handle);

                    if(oauth_expires_in!=null)
                        accountInfo.put("expires",oauth_expires_in);

                    if(instance_url!=null)
                        accountInfo.put("instance_url", instance_url);
                }

                if (profile != null) {
                    String validatedId = profile.getValidatedId();
                    String displayName = profile.getDisplayName();

                    // For yahoo, the name is rebuilt from first and last name: "Ann" and "Lee"
                    // give "Ann Lee's Yahoo email", "Ann" with an empty last name gives "Ann's
                    // Yahoo email", and two empty names keep the profile's display name with the
                    // same suffix.
                    if(provider.toString().equalsIgnoreCase("yahoo")){
                        // yahoo: build the display name from first and last name
                        if(displayName!=null)
                            displayName = displayName+"'s Yahoo email";
                        String firstName = profile.getFirstName();
                        String lastName = profile.getLastName();
                        if(!TextUtils.isEmpty(firstName)&&!TextUtils.isEmpty(lastName)){
                            displayName = firstName+" "+lastName + "'s Yahoo email";
                        }else if(!TextUtils.isEmpty(firstName)&&TextUtils.isEmpty(lastName)){
                            displayName = firstName + "'s Yahoo email";
                        }else if(TextUtils.isEmpty(firstName)&&!TextUtils.isEmpty(lastName)){
                            displayName = lastName + "'s Yahoo email";
                        }
                    }

                    // The fallback order is display name, then email, then validatedId; it stays
                    // null only when all three are null.
                    if(displayName==null)
                        displayName = profile.getEmail();

                    if(displayName==null)
                        displayName = validatedId;

                    // The "provider" key comes from the profile's provider id, not from the
                    // provider field.
                    String providerName = profile.getProviderId();

                    if (validatedId != null) {
                        accountInfo.put("validatedId", validatedId);
                    }

                    if (displayName != null) {
                        accountInfo.put("accountDisplayName", displayName);
                    }

                    if(providerName!=null)
                        accountInfo.put("provider", providerName);
                    if(profile.getEmail()!=null)
                        accountInfo.put("email", profile.getEmail());
                    if(profile.getFirstName()!=null)
                        accountInfo.put("firstName", profile.getFirstName());
                    if(profile.getLastName()!=null)
                        accountInfo.put("lastName",profile.getLastName());

                    if(profile.getGender()!=null)
                        accountInfo.put("gender",profile.getGender());

                    if(profile.getDob()!=null)
                        accountInfo.put("birthday",profile.getDob().toString());
                    if(profile.getProfileImageURL()!=null)
                        accountInfo.put("profileImageURL",profile.getProfileImageURL());

                    // For yahoo, an available email replaces the display name built above, so that
                    // name is kept only when the profile has no email.
                    if(provider.toString().equalsIgnoreCase("yahoo")){
                        if(profile.getEmail()!=null)
                            accountInfo.put("accountDisplayName",profile.getEmail());
                    }

                    //check no email support
                    if (provider.toString().equalsIgnoreCase("googleplus") || provider.toString().equalsIgnoreCase("google")) {
                        // check if have email or not
                        String email = profile.getEmail();
                        if (email != null) {
                            boolean noEmail;
                            // google plus linked with gmail account
                            if (email.endsWith("gmail.com")) {
                                noEmail = false;
                            } else {
                                noEmail = true;
                            }
                            if (noEmail) {
                                // a hosted domain account still supports email
                                Map<String, String> contactInfo;
                                contactInfo = profile.getContactInfo();
                                if (contactInfo != null && (contactInfo.containsKey("hd") || contactInfo.containsKey("domain"))) {
                                    noEmail = false;
                                }
                            }
                            if(noEmail)
                                accountInfo.put("noEmail", true);
                        }
                    }

                    EdoLog.d(TAG, "accountInfo  \t = " + accountInfo.keySet().toString());
                }
                // An empty map, for example when both the profile and the grant failed, is
                // reported as -1; finished is not set on either path.
                if(!accountInfo.isEmpty())
                    notifyCallback(0,accountInfo);
                else
                    notifyCallback(-1,null);
            }
        }
    }

    /**
     * Returns null if the profile request fails and reports the failure through the listener,
     * which sends -1 unless the run is already finished.
     */
    private class ProfileTask extends AsyncTask<Void,Void,Profile>{

        @Override
        protected Profile doInBackground(Void... params) {

            Profile profileMap = null;
            try {
                profileMap = getCurrentProvider().getUserProfile();
            }catch(Exception e){
                e.printStackTrace();
                listener.onError(new SocialAuthError("ProfileError", e));
            }

            return profileMap;
        }

    }

    /**
     * Returns null if the request fails, after reporting "Contact List not Received" through the
     * listener.
     */
    private class ContactListTask extends AsyncTask<Void,Void,List<Contact>> {

        @Override
        protected List<Contact> doInBackground(Void... params) {

            List<Contact> contactsList = null;
            try {
                contactsList = getCurrentProvider().getContactList();
                Log.d(TAG, "Received Contact list");
            } catch (Exception e) {
                e.printStackTrace();
                listener.onError(new SocialAuthError(
                        "Contact List not Received", e));
            }

            return contactsList;
        }
    }

    /**
     * Returns null if the request fails and reports the failure through the listener.
     */
    private class AccessGrantTask extends AsyncTask<Void,Void,AccessGrant>{

        @Override
        protected AccessGrant doInBackground(Void... params) {

            AccessGrant accessG = null;
            try {
                accessG = getCurrentProvider().getAccessGrant();
                Log.d(TAG, "Received Access Grant");
            } catch (Exception e) {
                e.printStackTrace();
                listener.onError(new SocialAuthError(
                        "Contact List not Received", e));
            }

            return accessG;
        }
    }
}
