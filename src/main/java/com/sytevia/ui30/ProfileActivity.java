/*
 * Shows the signed-in user's profile (first and last name, phone, email, home and work address)
 * for editing, and offers sign-out and account deletion. Setup waits on the data service: onCreate
 * asks for it, and callback stores it and runs initViews, which loads each value into a working
 * field and a saved copy before refreshViews draws them. Focus changes switch the title bar
 * between Back and Save/Cancel and copy trimmed text into the working fields. Leaving an address
 * field with new text starts a lookup through EdoGoogleApiHelper, and AddressVerifyCallback asks
 * the user to confirm the result. Save sends only values that differ from the saved copies, and
 * Cancel restores the working values from them.
 */
package com.sytevia.ui30;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAQuery;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoEditView;
import com.sytevia.customcontrols.EdoEditViewExt;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.op.EdoGoogleApiHelper;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps two copies of every profile value: the working value the user edits, and the saved value
 * from the last load or save. saveProfile compares the two to decide what to send. The class
 * implements IEdoDataCallback so the data service can hand itself back through callback.
 */
public class ProfileActivity extends BaseActivity implements
        View.OnClickListener, View.OnFocusChangeListener, IEdoDataCallback {

    // UI variables

    IEdoDataService dataService;
    /**
     * One loading dialog shared by sign-out and address lookups; each of their callbacks dismisses
     * it.
     */
    EdoLoadingDialogFragment loadingDialog;
    EdoEditView firstNameView;
    EdoEditView lastNameView;
    EdoEditView phoneView;
    EdoEditView emailView;
    /**
     * Address fields also take clicks, and onClick answers a click by calling setMode(1) on the
     * clicked view.
     */
    EdoEditViewExt homeAddressView;
    EdoEditViewExt workAddressView;

    /**
     * The profile field that has focus, or null when no field does; the address callbacks read it
     * to learn whether editing ended while a lookup was running.
     */
    View focusedView;

    /**
     * All three parts of the title route clicks to onClick. While a field has focus, the right
     * text serves as Save and the left text as Cancel.
     */
    CommonTitle titleBar;

    // Data variables

    private String firstName;
    /**
     * saveProfile calls equals on each saved copy, so the saved copies must not be null when Save
     * runs; Cancel copies them back into the working fields.
     */
    private String savedFirstName;

    private String lastName;
    private String savedLastName;

    private String phone;
    private String savedPhone;

    private String email;
    private String savedEmail;

    private String homeAddress;
    private String savedHomeAddress;
    /**
     * The details map from a confirmed lookup. saveProfile sends this map under "homeAddr" rather
     * than the text, and the map is set to null when the field is emptied.
     */
    private HashMap<String, Object> homeAddressDetails;

    private String workAddress;
    private String savedWorkAddress;
    private HashMap<String, Object> workAddressDetails;

    // Geo Lookup related

    private boolean lookupCancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Only requests the service here. The result comes back through callback, which binds the
        // views, so no field handler exists before the service is there.
        EdoApplication.getDataService(this);

        // Created once and reused for every later wait.
        loadingDialog = EdoDialogHelper.loading();
    }

    @Override
    public void callback(int result, Object object) {
        // The service can answer after the activity is destroyed; in that case the views are left
        // alone.
        if (destroyed) {
            return;
        }
        // initViews reads user info from dataService, so this assignment must come first.
        dataService = (IEdoDataService) object;

        initViews();
    }

    void initViews() {

        // With no stored image URL the layout's own image stays. Otherwise the image loads with
        // emptyprofilepic as its fallback drawable.
        String imageUrl = EdoUtilities.getPref("UserImageUrl");
        if (!TextUtils.isEmpty(imageUrl))
            new EdoAQuery(this)
                    .id(R.id.activity_profile_profile_img)
                    .image(imageUrl, true, true, 0, R.drawable.emptyprofilepic);

        // Common title

        titleBar = (CommonTitle) findViewById(R.id.activity_profile_common_title);
        // The three title parts are told apart in onClick by view id.
        titleBar.setLeftTextCallback(this);
        titleBar.setRightTextCallback(this);
        titleBar.setLeftImgCallback(this);

        // Backend data

        firstNameView = (EdoEditView) findViewById(R.id.activity_profile_first_name_txt);
        // Each text field reports here. onFocusChange updates the working value and then hands the
        // event on to the view's own onFocusChange.
        firstNameView.setOnFocusChangeListener(this);

        firstName = dataService.getUserInfo(1);
        // The working and saved copies start out equal, so nothing counts as changed until the
        // user edits.
        savedFirstName = firstName;

        lastNameView = (EdoEditView) findViewById(R.id.activity_profile_last_name_txt);
        lastNameView.setOnFocusChangeListener(this);

        lastName = dataService.getUserInfo(2);
        savedLastName = lastName;

        phoneView = (EdoEditView) findViewById(R.id.activity_profile_phone_txt);
        phoneView.setOnFocusChangeListener(this);
        phone = dataService.getUserInfo(3);
        savedPhone = phone;

        emailView = (EdoEditView) findViewById(R.id.activity_profile_email_txt);
        emailView.setOnFocusChangeListener(this);
        // The view uses this check itself, and onFocusChange runs the same checkEmail test again
        // before accepting text.
        emailView.setRegexCallback(new EdoEditViewExt.IsValidCallback() {
            @Override
            public boolean isValid(String s) {
                return EdoUtilities.checkEmail(s);
            }

        });

        // Invoke email verify when user clicks "Done" from soft keyboard

        emailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done on the keyboard clicks the title's right text, so it takes exactly the
                    // Save path in onClick, focus move and validation included.
                    findViewById(R.id.common_title_right_txt).performClick();
                    handled = true;
                }
                return handled;
            }
        });
        email = dataService.getUserInfo(4);
        savedEmail = email;

        homeAddressView = (EdoEditViewExt) findViewById(R.id.activity_profile_home_addr_txt);
        // Unlike the text fields, address fields commit only when they lose focus; see
        // onFocusChange.
        homeAddressView.setOnClickListener(this);
        homeAddressView.setOnFocusChangeListener(this);

        homeAddress = dataService
                .getUserInfo(5);
        savedHomeAddress = homeAddress;

        workAddressView = (EdoEditViewExt) findViewById(R.id.activity_profile_work_addr_txt);
        workAddressView.setOnClickListener(this);
        workAddressView.setOnFocusChangeListener(this);

        workAddress = dataService
                .getUserInfo(6);

        savedWorkAddress = workAddress;

        // Sign out button

        if (UserManager.getInstance().isTemporaryAccount()) {
            // For temporary accounts the sign-out button becomes the delete button, and the
            // separate delete button is hidden. onClick checks the same condition to open
            // DeleteAccountActivity.
            Button btn = (Button) findViewById(R.id.activity_profile_sign_out_btn);
            btn.setText("Delete My Account");
            btn.setOnClickListener(this);
            findViewById(R.id.activity_profile_delete_my_account_btn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.activity_profile_sign_out_btn).setOnClickListener(this);
            findViewById(R.id.activity_profile_delete_my_account_btn).setOnClickListener(this);
        }
        // Runs after all six values are loaded, so every view shows its working value and the
        // matching icon.
        refreshViews();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Gaining focus shows Save/Cancel and records the view. Losing focus brings back the back
        // arrow and clears focusedView.
        if (hasFocus) {
            titleBar.setRightText("Save");
            titleBar.setLeftText("Cancel");
            focusedView = v;
        } else {
            titleBar.setRightText("");
            titleBar.setLeftImg(R.drawable.backarrow, R.string.back);
            focusedView = null;
        }

        int id = v.getId();

        // Name, phone and email fields commit on both gaining and losing focus. If the trimmed
        // text differs from the working value, it becomes the new working value; for example, "
        // Ann " is stored as "Ann".
        if (id == R.id.activity_profile_first_name_txt) {
            String name = firstNameView.getText().toString().trim();
            if (!name.equals(firstName)) {
                firstName = name;
                showAddress(firstNameView, firstName);
            }

            // Runs after the working value is updated, whether or not the text changed.
            firstNameView.onFocusChange(v, hasFocus);
        } else if (id == R.id.activity_profile_last_name_txt) {
            String name = lastNameView.getText().toString().trim();

            if (!name.equals(lastName)) {
                lastName = name;

                showAddress(lastNameView, lastName);
            }

            lastNameView.onFocusChange(v, hasFocus);
        } else if (id == R.id.activity_profile_phone_txt) {
            String phoneTemp = phoneView.getText().toString().trim();
            if (!phoneTemp.equals(phone)) {
                phone = phoneTemp;
                // Writes the trimmed text back and switches the icon: empty phone shows
                // edo_phone_button, any other value shows phone_small_down.
                phoneView.setText(phone);
                if (TextUtils.isEmpty(phone)) {
                    phoneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edo_phone_button, 0, 0, 0);
                } else {
                    phoneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_small_down, 0, 0, 0);
                }
            }
            phoneView.onFocusChange(v, hasFocus);
        } else if (id == R.id.activity_profile_email_txt) {
            String emailAddr = emailView.getText().toString().trim();
            if (!emailAddr.equals(email)) {
                // An empty email is accepted and clears the value. Non-empty text must pass
                // checkEmail, or an alert appears and the field goes back to the last accepted
                // email, so the working email never holds a failing non-empty string.
                if (!EdoUtilities.checkEmail(emailAddr)
                        && !TextUtils.isEmpty(emailAddr)) {
                    EdoDialogHelper.alert(this, "Invalid Email", "Oops! It seems like you have entered an invalid email. Please check again.");
                    emailView.setText(email);
                } else {
                    email = emailAddr;
                    emailView.setText(email);
                    if (TextUtils.isEmpty(email)) {
                        emailView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edo_email_button, 0, 0, 0);
                    } else {
                        emailView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_small_down, 0, 0, 0);
                    }
                }
            }
            emailView.onFocusChange(v, hasFocus);
        } else if (!hasFocus){

            // When losing the focus, detect whether the value has been changed.

            if (id == R.id.activity_profile_home_addr_txt) {
                // The working address stays unchanged until a lookup is confirmed. Empty text
                // clears the text and the details at once, with no lookup. New non-empty text
                // starts verifyAddress, and text equal to the working value does nothing.
                String address = homeAddressView.getText().trim();

                if (TextUtils.isEmpty(address)) {
                    homeAddress = "";
                    homeAddressDetails = null;

                    showAddress(homeAddressView, homeAddress);
                } else if (!address.equals(homeAddress)) {
                    // Request type 5 goes through the lookup and comes back to
                    // AddressVerifyCallback, which then uses the home message and the home field.
                    verifyAddress(5, address);
                }
            } else if (id == R.id.activity_profile_work_addr_txt) {
                String address = workAddressView.getText().trim();

                if (TextUtils.isEmpty(address)) {
                    workAddress = "";
                    workAddressDetails = null;

                    showAddress(workAddressView, workAddress);
                } else if (!address.equals(workAddress)) {
                    // Request type 6 selects the work message and field in the callback.
                    verifyAddress(6, address);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back arrow closes the screen without saving.
        if (id == R.id.common_title_left_img) {
            finish();

        } else if (id == R.id.activity_profile_sign_out_btn) {
            // Same temporary-account test as initViews: for these accounts this button opens the
            // delete screen.
            if (UserManager.getInstance().isTemporaryAccount()) {
                startActivity(new Intent(this, DeleteAccountActivity.class));
            } else {
                EdoDialogHelper.confirm(this, R.string.are_you_sure_to_logout,
                        new SimpleFragmentDialogCallback() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {

                                    EdoReporting.logEvent("S_MyProfile_SignOut");

                                    EdoLog.v(TAG, "logoutUser");

                                    // logoutCallback dismisses this dialog when logoutUser
                                    // answers.
                                    loadingDialog.show(getSupportFragmentManager(), "loading...");
                                    dataService.logoutUser(true, logoutCallback);
                                }
                            }
                        });
            }
        } else if (id == R.id.activity_profile_delete_my_account_btn) {
            // Access types 1 and 2 get an explanation dialog instead of the delete screen, with
            // Premium text for 1 and Business text for 2. Every other type goes straight to
            // DeleteAccountActivity.
            int accessType = UserManager.getInstance().getAccessType();
            if (accessType == 1
                    || accessType == 2) {
                String title,message;
                if(accessType == 1){
                    title= "Premium Account";
                    message="You must first cancel your Premium subscription "+
                            "through Google Wallet before you can delete your account. " +
                            "To cancel, go to the My subscriptions page in Google Wallet "+
                            "and use the Cancel subscription button. Once cancelled, "+
                            "contact our support team who will delete your account.";
                }else{
                    title= "Business Account";
                    message="You must first cancel your Business subscription "+
                            "through Google Wallet before you can delete your account. " +
                            "To cancel, go to the My subscriptions page in Google Wallet "+
                            "and use the Cancel subscription button. Once cancelled, "+
                            "contact our support team who will delete your account.";
                }
                EdoDialogHelper.confirm(this,
                        title, message, "Cancel Request", "OK",
                        new SimpleFragmentDialogCallback() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative button, labelled "Cancel Request", opens the
                                // subscription help page in a browser; OK only closes the dialog.
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://support.google.com/googleplay/answer/2476088?hl=en"));
                                    startActivity(viewIntent);
                                }
                            }
                        });
            } else {
                startActivity(new Intent(this, DeleteAccountActivity.class));
            }
        } else if (id == R.id.common_title_right_txt) {

            // To make the profile image get focus first and neutralize the text edit

            findViewById(R.id.activity_profile_profile_img).requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard by using the clicked view's window token.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // Save the profile here

            if (!TextUtils.isEmpty(savedFirstName)
                    && TextUtils.isEmpty(firstName)) {
                // A name that had a saved value cannot be cleared. For example, savedFirstName
                // "Ann" with firstName "" shows an alert, refocuses the field and saves nothing. A
                // name that was already empty may stay empty.
                EdoDialogHelper.alert(this, "Please input the first name");
                firstNameView.requestFocus();
            } else if (!TextUtils.isEmpty(savedLastName)
                    && TextUtils.isEmpty(lastName)) {
                EdoDialogHelper.alert(this, "Please input the last name");

                lastNameView.requestFocus();
            } else {
                // Works from the working values the focus move above has just committed. The saved
                // copies are then updated whether or not anything was sent, so the next Save sends
                // only newer edits.
                saveProfile();
                savedFirstName = firstName;
                savedLastName = lastName;
                savedPhone = phone;
                savedEmail = email;
                savedHomeAddress = homeAddress;
                savedWorkAddress = workAddress;
            }

        } else if (id == R.id.common_title_left_txt) {

            // To make the profile image get focus first and neutralize the text edit

            findViewById(R.id.activity_profile_profile_img).requestFocus();
            // The focus change above may have started a lookup for the discarded text.
            lookupCancelled = true;

            // Puts the title back in Back mode straight away, as a focus loss would.
            titleBar.setRightText("");
            titleBar.setLeftImg(R.drawable.backarrow, R.string.back);

            // Working values go back to the last saved state. The address details maps are not
            // touched here.
            firstName = savedFirstName;
            lastName = savedLastName;
            phone = savedPhone;
            email = savedEmail;
            homeAddress = savedHomeAddress;
            workAddress = savedWorkAddress;

            // Redraws every field so the discarded text is replaced.
            refreshViews();

            InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm1.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } else if (id == R.id.activity_profile_work_addr_txt) {
            // A click on an address field switches that view with setMode(1).
            workAddressView.setMode(1);
        } else if (id == R.id.activity_profile_home_addr_txt) {
            homeAddressView.setMode(1);
        }
    }

    // Commit the change

    private boolean saveProfile() {
        // Builds a map of only the changed fields, under the keys "firstName", "lastName",
        // "phone", "email", "homeAddr" and "workAddr". It returns whether anything was sent, and
        // the callers ignore that result.
        boolean changed = false;

        Map<String, Object> map = new HashMap<String, Object>();

        // Names are sent only when non-empty, so a cleared name is never sent. Phone and email are
        // sent even when empty; for example, saved "555" with working "" puts phone "".
        if (!savedFirstName.equals(firstName)
                && !TextUtils.isEmpty(firstName)) {
            changed = true;
            map.put("firstName", firstName);
        }

        if (!savedLastName.equals(lastName) && !TextUtils.isEmpty(lastName)) {
            changed = true;
            map.put("lastName", lastName);
        }
        if (!savedPhone.equals(phone)) {
            changed = true;
            map.put("phone", phone);
        }

        if (!savedEmail.equals(email)) {
            changed = true;
            map.put("email", email);
        }

        if (!savedHomeAddress.equals(homeAddress)) {
            changed = true;

            // Sends the details map, not the text; the map is null after the field was emptied.
            map.put("homeAddr", homeAddressDetails);
        }

        if (!savedWorkAddress.equals(workAddress)) {
            changed = true;
            map.put("workAddr", workAddressDetails);
        }

        // No service call is made when no value differs.
        if (changed) {
            dataService.setUserInfo(map);
        }

        return changed;
    }

    /**
     * Writes all six working values into their views with icons picked by emptiness, using the
     * same rules as onFocusChange.
     */
    private void refreshViews() {

        // Backend data

        firstNameView.setText(firstName);
        lastNameView.setText(lastName);
        phoneView.setText(phone);
        if (TextUtils.isEmpty(phone)) {
            phoneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edo_phone_button, 0, 0, 0);
        } else {
            phoneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_small_down, 0, 0, 0);
        }

        emailView.setText(email);
        if (TextUtils.isEmpty(email)) {
            emailView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edo_email_button, 0, 0, 0);
        } else {
            emailView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_small_down, 0, 0, 0);
        }
        // Addresses go through showAddress, which also clears any error shown on the field.
        showAddress(homeAddressView, homeAddress);

        showAddress(workAddressView, workAddress);
    }

    void showAddress(View view, String address) {

        // Acts only on the two address views; any other view passed in is left as it is.
        int id = view.getId();

        if (id == R.id.activity_profile_home_addr_txt) {
            EdoEditViewExt v = (EdoEditViewExt) view;
            v.setText(address);
            // Clears any error the view was showing.
            v.setError(null);

            if (TextUtils.isEmpty(address)) {
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edo_home_button, 0, 0, 0);
            } else {
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_small_down, 0, 0, 0);
            }

        } else if (id == R.id.activity_profile_work_addr_txt) {
            EdoEditViewExt v = (EdoEditViewExt) view;
            v.setText(address);
            v.setError(null);

            if (TextUtils.isEmpty(address)) {
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edo_work_button, 0, 0, 0);
            } else {
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.work_small_down, 0, 0, 0);
            }
        }
    }

    // Address related

    private void verifyAddress(int requestType, String text) {
        // Each lookup gets a new callback and helper. The helper passes requestType back to the
        // callback as request.
        AddressVerifyCallback callback = new AddressVerifyCallback();

        EdoGoogleApiHelper helper = new EdoGoogleApiHelper(requestType,
                callback);

        // Clears the flag so that only a Cancel after this point discards this lookup's result.
        lookupCancelled = false;
        loadingDialog.show(getSupportFragmentManager(), "loading");
        helper.execute(text);
    }

    /**
     * Runs when logoutUser finishes. errorCode is not read, so navigation happens on every answer.
     */
    private IEdoDataCallback logoutCallback = new IEdoDataCallback() {

        @Override
        public void callback(int errorCode, Object object) {
            loadingDialog.dismiss();

            String loginType = EdoUtilities
                    .getAcctBackupPref("loginType");

            // A missing or "0" loginType leads to FirstTimeStaticActivity. Any other value opens
            // LoginActivity and passes the value as the "loginType" extra; both use
            // FLAG_ACTIVITY_CLEAR_TOP.
            if (loginType == null || "0".equals(loginType)) {
                Intent intent = new Intent(ProfileActivity.this,
                        FirstTimeStaticActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Intent intent = new Intent(ProfileActivity.this,
                        LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("loginType", loginType);
                startActivity(intent);
            }
            // Finishes this screen first, then tells the peer about the logout.
            finish();
            notifyPeerLogout();
        }
    };

    private void notifyPeerLogout() {
        EdoLog.i(TAG, "logout and notify peer");
        // Sends "logout" only when a provider service exists; when it is null the step is skipped.
        if (EdoApplication.getProviderService() != null) {
            EdoApplication.getProviderService().indicatePeer(
                    "logout");
        }
    }

    /**
     * Gets each lookup's result: request is 5 or 6 from verifyAddress, result selects the dialog,
     * resultOjbject is the text shown, and extras carries the details, including an "address"
     * entry.
     */
    class AddressVerifyCallback implements EdoOpHelperCallback {
        @Override
        public void callback(final int request, int result, String resultOjbject, final HashMap<String, Object> extras) {
            // Stops before touching the dialog or views of a destroyed activity.
            if (destroyed) {
                return;
            }

            // Dismisses the dialog before the cancel check, so it closes even when the result is
            // thrown away.
            loadingDialog.dismiss();

            // Set by Cancel in onClick; a result that arrives afterwards is dropped.
            if (lookupCancelled) {
                return;
            }

            // Code 0 asks the user to confirm the address text that was returned.
            if (result == 0) {
                String msg = "";
                if (request == 5) {
                    msg = "Confirm that your home address is " + resultOjbject
                            + "?";
                } else if (request == 6) {
                    msg = "Confirm that your work address is " + resultOjbject
                            + "?";
                }

                EdoDialogHelper.confirm(
                        ProfileActivity.this,
                        getString(R.string.confirm_address),
                        msg,
                        new SimpleFragmentDialogCallback() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    if (request == 5) {
                                        // On confirm, extras become the details, and its "address"
                                        // entry, turned into a string by concatenation, becomes
                                        // the working address shown in the field.
                                        homeAddressDetails = extras;
                                        if (homeAddressDetails != null) {
                                            homeAddress = ""
                                                    + homeAddressDetails.get("address");
                                            showAddress(homeAddressView, homeAddress);
                                        }
                                    } else {
                                        workAddressDetails = extras;
                                        if (workAddressDetails != null) {
                                            workAddress = ""
                                                    + workAddressDetails.get("address");
                                            showAddress(workAddressView, workAddress);
                                        }
                                    }
                                    // Reaching here with no field focused means the edit ended
                                    // through Save, and Save has already run before this
                                    // result arrived. Save again now and update the address saved
                                    // copies, or this change would be lost.
                                    if (focusedView == null) {
                                        saveProfile();
                                        savedHomeAddress = homeAddress;
                                        savedWorkAddress = workAddress;
                                    }
                                } else {
                                    // Declining puts the last accepted address back. For example,
                                    // working "1 Main St" with typed "2 Oak" declined leaves the
                                    // field showing "1 Main St".
                                    if (request == 5) {
                                        homeAddressView.setText(homeAddress);
                                    } else {
                                        workAddressView.setText(workAddress);
                                    }
                                }
                            }

                        });
            } else if (result == -4) {
                // Code -4 only shows a toast; the field text and the working values stay as they
                // are.
                EdoDialogHelper.toast(R.string.unable_verify_address);
            } else {

                // Any other code shows an error dialog, with invalid_address formatted with "home"
                // or "work".
                String msg = "";
                if (request == 5) {
                    String type = "home";
                    msg = String.format(getString(R.string.invalid_address),
                            type);
                } else if (request == 6) {
                    String type = "work";
                    msg = String.format(getString(R.string.invalid_address),
                            type);
                }

                EdoDialogHelper.confirm(ProfileActivity.this,
                        "Error", msg, new SimpleFragmentDialogCallback() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (request == 5) {
                                // Accepting takes the extras the same way as the confirm path,
                                // then refocuses the address field so it can be edited again.
                                homeAddressDetails = extras;
                                if (homeAddressDetails != null) {
                                    homeAddress = ""
                                            + homeAddressDetails
                                            .get("address");
                                    showAddress(homeAddressView,
                                            homeAddress);
                                }
                                homeAddressView.requestFocus();
                            } else {
                                workAddressDetails = extras;
                                if (workAddressDetails != null) {
                                    workAddress = ""
                                            + workAddressDetails
                                            .get("address");
                                    showAddress(workAddressView,
                                            workAddress);
                                }
                                workAddressView.requestFocus();
                            }

                            // The same save step as the confirm path, for edits that ended through
                            // Save.
                            if (focusedView == null) {
                                saveProfile();
                                savedHomeAddress = homeAddress;
                                savedWorkAddress = workAddress;
                            }
                        } else {
                            // Declining puts the last accepted address back into the field.
                            if (request == 5) {
                                homeAddressView.setText(homeAddress);
                            } else {
                                workAddressView.setText(workAddress);
                            }
                        }

                    }
                });
            }
        }
    }
}
