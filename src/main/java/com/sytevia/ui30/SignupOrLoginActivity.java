/*
 * Runs one screen in either sign-up or log-in mode, chosen from the saved state or the launching
 * intent, and inflates the matching form into a view stub. Every form field reports edits to this
 * activity, which enables the submit button only once the data service has arrived and the
 * required fields are non-empty. A click validates the fields in order, shows a loading dialog and
 * sends the request. The shared authCallback handles every result, whether from the email form or
 * from the Facebook and Google helpers: it moves on after success, resets local data on a 401
 * status, and shows dialogs for other errors. A global layout listener hides the footer while the
 * window shrinks.
 */
package com.sytevia.ui30;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevia.account.SignupOrLoginWithFb;
import com.sytevia.account.SignupWithGoogle;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.EdoEditView;
import com.sytevia.customcontrols.EdoEditViewExt;
import com.sytevia.customcontrols.IconDrawable;
import com.sytevia.customcontrols.ScaleExImageView;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.dal.EdoDatabaseHelper;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.notification.EdoNotification;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

/**
 * This activity is also the text watcher for all form fields, the click listener for most buttons,
 * and the receiver of the data service through callback.
 */
public class SignupOrLoginActivity extends BaseActivity implements TextWatcher, View.OnClickListener, IEdoDataCallback{
    public static final String TAG = SignupOrLoginActivity.class.getSimpleName();
    public static final String TYPE = "type";
    public static final int SIGN_UP = 1;
    public static final int LOGIN = 2;
    public static final String USERNAME = "username";
    public static final String NEED_BACK_TO_SOURCE = "need_back_to_source";
    /**
     * This is SIGN_UP or LOGIN in normal use. It picks the layout in onCreate, the button logic in
     * updateButtonStates and the error dialog in authCallback. It is saved and restored across
     * recreation.
     */
    int type = SIGN_UP;
    /**
     * This stays null until callback delivers the service. While it is null, updateButtonStates
     * keeps the submit button disabled.
     */
    IEdoDataService edoDataService;
    //Signup
    EdoEditView firstNameEdit;
    EdoEditView lastNameEdit;
    View signupButton;
    EdoEditView usernameEdit, passwordEdit, confirmPasswordEdit;
    //Login
    Button loginButton;
    EdoLoadingDialogFragment loadingDialog;
    IconDrawable emailIcon;
    TextView signupText;
    /**
     * This starts at 0. On the first layout, a parent taller than 100 px shows the footer, and a
     * height of 100 px or less leaves the footer unchanged.
     */
    int lastParentHeight;
    /**
     * When false, leaving this screen opens FirstTimeStaticActivity instead of just finishing. A
     * missing key defaults it to true.
     */
    boolean needBackToSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The prefilled email comes only from the intent on a fresh start. After recreation it
        // stays empty.
        String username = "";
        if(savedInstanceState != null){
            type = savedInstanceState.getInt(TYPE);
            needBackToSource = savedInstanceState.getBoolean(NEED_BACK_TO_SOURCE, true);
        }else{
            Bundle bundle = getIntent().getExtras();
            if(bundle != null){
                // If extras exist but lack TYPE, getInt returns 0. That is not SIGN_UP, so the
                // login layout is used. With no extras at all, type keeps its SIGN_UP default.
                type = bundle.getInt(TYPE);
                needBackToSource = bundle.getBoolean(NEED_BACK_TO_SOURCE, true);
                username = bundle.getString(USERNAME);
            }
        }
        setContentView(R.layout.activity_signup_or_login);
        ScaleExImageView background = (ScaleExImageView) findViewById(R.id.activity_signup_or_login_background_img);
        background.setImageResource(R.drawable.edo_blurry_bg);
        ViewStub viewStub = (ViewStub)findViewById(R.id.activity_signup_or_login_container);
        findViewById(R.id.activity_signup_or_login_google_btn).setOnClickListener(this);
        findViewById(R.id.activity_signup_or_login_privacy_btn).setOnClickListener(this);
        findViewById(R.id.activity_signup_or_login_terms_and_conditions_btn).setOnClickListener(this);
        findViewById(R.id.activity_signup_or_login_back_btn).setOnClickListener(this);
        String allowFBSignup = EdoConfig.getInstance().getConfigString("allowFBSignup");
        // In sign-up mode, the Facebook button and its tip are shown only when the config string
        // "allowFBSignup" equals "true", ignoring case. In login mode, the Facebook button is
        // always wired.
        if(type == SIGN_UP){
            if("true".equalsIgnoreCase(allowFBSignup)){
                findViewById(R.id.activity_signup_or_login_facebook_btn).setOnClickListener(this);
            }else{
                findViewById(R.id.activity_signup_or_login_facebook_btn).setVisibility(View.GONE);
                findViewById(R.id.activity_signup_or_login_tip_text).setVisibility(View.GONE);
            }
            viewStub.setLayoutResource(R.layout.fragment_signup_tab);
            // The stub must be inflated before the findViewById calls below, since the form fields
            // live in the inflated layout.
            viewStub.inflate();
            firstNameEdit = (EdoEditView) findViewById(R.id.fragment_signup_tab_username_first_edit);
            lastNameEdit = (EdoEditView) findViewById(R.id.fragment_signup_tab_username_last_edit);
            firstNameEdit.addTextChangedListener(this);
            firstNameEdit.setRegexCallback(nonEmptyValidator);
            lastNameEdit.addTextChangedListener(this);
            lastNameEdit.setRegexCallback(nonEmptyValidator);
            usernameEdit = (EdoEditView) findViewById(R.id.fragment_signup_tab_email_edit);
            if(!TextUtils.isEmpty(username)) {
                usernameEdit.setText(username);
                usernameEdit.setSelection(username.length());
            }
            ImageView emailImage = (ImageView) findViewById(R.id.fragment_signup_tab_icon_email);
            emailIcon = new IconDrawable(getResources(), R.drawable.email_small);
            emailIcon.setColor(0xffffffff);
            emailImage.setImageDrawable(emailIcon);
            signupText = (TextView) findViewById(R.id.fragment_signup_tab_signup_txt);
            // The sign-up text and the email icon start in the gray disabled color.
            // updateButtonStates switches them to white once the button is enabled.
            signupText.setTextColor(0xff777777);
            emailIcon.setColor(0xff777777);
            usernameEdit.addTextChangedListener(this);
            usernameEdit.setRegexCallback(emailValidator);
            signupButton = findViewById(R.id.fragment_signup_tab_signup_btn);
            signupButton.setOnClickListener(this);
            // The button starts disabled because the data service has not arrived yet and the
            // fields are empty.
            signupButton.setEnabled(false);
            passwordEdit = (EdoEditView) findViewById(R.id.fragment_signup_tab_password_edit);
            passwordEdit.addTextChangedListener(this);
            passwordEdit.setRegexCallback(passwordValidator);
            confirmPasswordEdit = (EdoEditView) findViewById(R.id.fragment_signup_tab_password_confirm_edit);
            // This keeps the existing label but sets the action to Done, so the keyboard's Done
            // key submits through the sign-up button's click handler.
            confirmPasswordEdit.setImeActionLabel(confirmPasswordEdit.getImeActionLabel(),EditorInfo.IME_ACTION_DONE);
            confirmPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean handled = false;
                    if(actionId == EditorInfo.IME_ACTION_DONE){
                        signupButton.performClick();
                        handled = true;
                    }
                    return handled;
                }
            });
            confirmPasswordEdit.addTextChangedListener(this);
            // The confirm field is valid only when its trimmed text equals the current trimmed
            // password. For example, "Abcdefg1 " matches "Abcdefg1".
            confirmPasswordEdit.setRegexCallback(new EdoEditViewExt.IsValidCallback() {
                @Override
                public boolean isValid(String text) {
                    String password = passwordEdit.getText().toString().trim();
                    return password.equals(text.trim());
                }
            });
            findViewById(R.id.fragment_signup_tab_goto_btn).setOnClickListener(this);
        }else{
            viewStub.setLayoutResource(R.layout.fragment_login_tab);
            viewStub.inflate();
            findViewById(R.id.activity_signup_or_login_facebook_btn).setOnClickListener(this);
            loginButton = (Button) findViewById(R.id.fragment_login_tab_login_btn);
            loginButton.setOnClickListener(this);
            loginButton.setEnabled(false);
            loginButton.setTextColor(0xff777777);
            findViewById(R.id.fragment_login_tab_forget_password_btn).setOnClickListener(this);
            usernameEdit = (EdoEditView) findViewById(R.id.fragment_login_tab_username_edit);
            if(!TextUtils.isEmpty(username)) {
                usernameEdit.setText(username);
                usernameEdit.setSelection(username.length());
            }
            usernameEdit.addTextChangedListener(this);
            usernameEdit.setRegexCallback(emailValidator);
            passwordEdit = (EdoEditView) findViewById(R.id.fragment_login_tab_password_edit);
            // This works like the confirm field in sign-up mode: Done on the password field clicks
            // the login button.
            passwordEdit.setImeActionLabel(passwordEdit.getImeActionLabel(),EditorInfo.IME_ACTION_DONE);
            passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean handled = false;
                    if(actionId == EditorInfo.IME_ACTION_DONE){
                        loginButton.performClick();
                        handled = true;
                    }
                    return handled;
                }
            });


            passwordEdit.addTextChangedListener(this);
            // Login uses a looser password rule than sign-up, checking only length, because the
            // password already exists on the server.
            passwordEdit.setRegexCallback(loginPasswordValidator);
            findViewById(R.id.fragment_login_tab_goto_btn).setOnClickListener(this);
        }
        // This activity is passed as the IEdoDataCallback. Its callback method stores the
        // delivered service. Buttons pick up the new state at the next text edit.
        EdoApplication.getDataService(this);
        loadingDialog = EdoDialogHelper.loading();
        setupFooterVisibility();
    }

    @Override
    public void callback(int i, Object o) {
        // The object is cast without a check, so the caller must deliver an IEdoDataService.
        edoDataService = (IEdoDataService) o;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TYPE, type);
        outState.putBoolean(NEED_BACK_TO_SOURCE, needBackToSource);
    }

    public IEdoDataService getEdoDataService(){
        return edoDataService;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.activity_signup_or_login_terms_and_conditions_btn){
            EdoReporting.logEvent("G_TermsOfService_View");
            Intent intent = new Intent(this,EdoWebActivity.class);
            intent.putExtra("url", EdoEnvironment.getWebAppUrl() + "/tos.php");
            startActivity(intent);
        }else if(id == R.id.activity_signup_or_login_privacy_btn){
            EdoReporting.logEvent("G_PrivacyPolicy_View");
            Intent intent = new Intent(this,EdoWebActivity.class);
            intent.putExtra("url", EdoEnvironment.getWebAppUrl() + "/privacy.php");
            startActivity(intent);
        }else if(id == R.id.fragment_signup_tab_goto_btn ||
                id == R.id.fragment_login_tab_goto_btn){
            Intent intent = new Intent(this,SignupOrLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // This swaps modes: SIGN_UP opens LOGIN, and LOGIN opens SIGN_UP. The trimmed email
            // carries over so the other form is prefilled. NEED_BACK_TO_SOURCE is not passed, so
            // the new instance defaults it to true. CLEAR_TOP reuses an existing instance in the
            // task if one is present.
            intent.putExtra(TYPE,type!=LOGIN?LOGIN:SIGN_UP);
            intent.putExtra(USERNAME, usernameEdit.getText().toString().trim());
            startActivity(intent);
        }else if(id == R.id.fragment_login_tab_forget_password_btn){
            Intent intent = new Intent(this,EdoWebActivity.class);
            intent.putExtra("title", getString(R.string.reset_password));
            intent.putExtra("url",EdoEnvironment.getWebAppUrl() + "/reset/");
            startActivity(intent);
        }else if(id == R.id.activity_signup_or_login_facebook_btn){
            signupWithFacebook();
        }else if(id == R.id.activity_signup_or_login_google_btn){
            signupWithGoogle();
        }else if(id == R.id.fragment_signup_tab_signup_btn){
            String firstName = firstNameEdit.getText().toString().trim();
            String lastName = lastNameEdit.getText().toString().trim();
            String username = usernameEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString().trim();
            String confirmPassword = confirmPasswordEdit.getText().toString().trim();
            // The checks run in order, first name, last name, email, password, then confirmation.
            // Only the first failing field gets an error, and the request is sent only when all
            // pass.
            if(!firstNameEdit.isValid()){
                firstNameEdit.setError("First name is required.");
            }else if(!lastNameEdit.isValid()){
                lastNameEdit.setError("Last name is required.");
            }else if(!usernameEdit.isValid()){
                usernameEdit.setError("User name is invalid.");
            }else {
                // This uses validatePassword directly, not the field's isValid, so the specific
                // message is shown. For example, "abcdefgh" gets the too-simple text.
                String error = validatePassword(password);
                if(!TextUtils.isEmpty(error)){
                    passwordEdit.setError(error);
                }else if(!password.equals(confirmPassword)){
                    confirmPasswordEdit.setError(getString(R.string.password_not_match));
                }else{
                    loadingDialog.show(getSupportFragmentManager(), "loading");
                    HashMap<String,Object> info = new HashMap<String, Object>();
                    info.put("firstName", firstName);
                    info.put("lastName", lastName);
                    info.put("email", username);
                    UserManager userManager = UserManager.getInstance();
                    // A temporary account is upgraded in place using its current access token.
                    // Otherwise a new account is created. Both report through authCallback.
                    if(userManager.isTemporaryAccount()){
                        EdoUserAuthHelper.upgrade(username, password, userManager.getEdoAccessToken(), info, authCallback, 17);
                    }else {
                        EdoUserAuthHelper.create(username, password, info, authCallback, 17);
                    }
                }
            }
        }else if(id == R.id.fragment_login_tab_login_btn){
            String username = usernameEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString().trim();
            // The email is checked with emailValidator, and the password with
            // loginPasswordValidator's length rule.
            if(!usernameEdit.isValid()){
                usernameEdit.setError("User name is invalid.");
            }else if(!passwordEdit.isValid()){
                passwordEdit.setError("Password is invalid.");
            }else{
                loadingDialog.show(getSupportFragmentManager(),"loading");
                EdoUserAuthHelper.login(username, password, authCallback, 17, null, true);
            }
        }else if(id == R.id.activity_signup_or_login_back_btn){
            exitSignup();
        }
    }

    /**
     * Handles the result of signup and login requests
     */
    private EdoOpHelperCallback authCallback = new EdoOpHelperCallback() {
        @Override
        public void callback(int reqId, int status, String edoAccessToken, HashMap<String, Object> extraInfo) {
            
           
            // When the destroyed flag is set, the result is ignored entirely: the dialog is not
            // dismissed and no navigation happens.
            if (!destroyed) {
                loadingDialog.dismiss();
                // Status 0 means success. The service is told about the new user using extraInfo's
                // "userName" and the token. Then the app routes to ForceEmailConnActivity or
                // SmartTaskActivity, and this activity always finishes.
                if (status == 0) {
                    String username = ""+extraInfo.get("userName");
                    edoDataService.newUserLogedin(username, edoAccessToken, true, extraInfo);
                    Object loginType = extraInfo.get("loginType");
                    Object stage = extraInfo.get("stage");
                    //force email connection
                    if("17".equals(loginType) && "create".equals(stage)){
                        Intent intent = new Intent(SignupOrLoginActivity.this,ForceEmailConnActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // This sets a preference flag and turns off notifications, in that order,
                        // when the force-email screen is opened.
                        EdoUtilities.setPrefInt("showForceEmailConn",1);
                        EdoNotification.setEnable(false);
                    }else {
                        Intent intent = new Intent(SignupOrLoginActivity.this,SmartTaskActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("fromLogin",true);
                        startActivity(intent);
                    }

                    SignupOrLoginActivity.this.finish();
                } else if (status == 401) {
                    // On 401, the user state, the database and all preferences are wiped before
                    // returning to SplashActivity. This activity is not finished here.
                    UserManager userManager = UserManager.getInstance();
                    userManager.reset();
                    EdoDatabaseHelper.deleteAll();
                    EdoUtilities.clearPref();
                    Intent intent = new Intent(SignupOrLoginActivity.this,SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    EdoDialogHelper.toast(R.string.login_failed);
                    EdoReporting.logEvent("I_Login_2_Error");
                }else if(status == -2){
                    //canceled
                    EdoReporting.logEvent("I_Login_2_Cancel");
                    EdoDialogHelper.toastForAuth(status);
                } else {
                    EdoReporting.logEvent("I_Login_2_Error");
                    if(extraInfo !=null && extraInfo.containsKey("errorMessage")) {
                        final String message = extraInfo.get("errorMessage").toString();
                        // The special dialog appears only in sign-up mode when the server message
                        // contains the exact text "already exists".
                        if(type == SIGN_UP && message.contains("already exists")){
                            EdoDialogHelper.confirm(SignupOrLoginActivity.this, "Oops!", message, "Log In", "OK", new SimpleFragmentDialogCallback() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The positive "Log In" button reopens this screen in LOGIN
                                    // mode with the email prefilled. Any other button clears the
                                    // email and both password fields and refocuses the email
                                    // field, so the user can retry.
                                    if(i==DialogInterface.BUTTON_POSITIVE){
                                        Intent intent = new Intent(SignupOrLoginActivity.this,SignupOrLoginActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra(TYPE,LOGIN);
                                        intent.putExtra(USERNAME,usernameEdit.getText().toString().trim());
                                        startActivity(intent);
                                    }else{
                                        //Retry the signup
                                        usernameEdit.setText("");
                                        passwordEdit.setText("");
                                        confirmPasswordEdit.setText("");
                                        usernameEdit.requestFocus();
                                    }
                                }
                            });
                        }else {
                            EdoDialogHelper.alert(SignupOrLoginActivity.this, "Oops!", message, new SimpleFragmentDialogCallback() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // After the alert is dismissed, the password field is cleared
                                    // when the message mentions "password". The check is
                                    // case-sensitive.
                                    if (message.contains("password")) {
                                        passwordEdit.setText("");
                                    }
                                }
                            });
                        }
                    }else {
                        // Without an errorMessage, the dialog text is chosen from the status
                        // alone.
                        EdoDialogHelper.alertForAuth(SignupOrLoginActivity.this,status);
                    }
                }
            }
        }
    };

    EdoEditViewExt.IsValidCallback emailValidator = new EdoEditViewExt.IsValidCallback() {
        @Override
        public boolean isValid(String s) {
            // This is used by the email field in both modes.
            return EdoUtilities.checkEmail(s);
        }
    };

    EdoEditViewExt.IsValidCallback passwordValidator = new EdoEditViewExt.IsValidCallback() {
        @Override
        public boolean isValid(String s) {
            String password = s.trim();
            // Validity here is the same as validatePassword returning null, so the field's check
            // and the click-time check cannot disagree.
            return validatePassword(password) == null;
        }
    };


    /**
     * This returns null when the password is acceptable, or a message otherwise. The rules are:
     * non-empty, at least 8 characters, with at least one uppercase letter and one digit. For
     * example, "Password1" gives null. "password1" has no uppercase and gets the too-simple text.
     * "Abc12" fails on length first.
     */
    private String validatePassword(String password){
        String error = null;
        if(TextUtils.isEmpty(password)){
            error = "Password is invalid";
        }else if(password.length() < 8){
            error = getString(R.string.password_too_simple);
        }else{
            boolean hasUpperCase = false;
            boolean hasDigit = false;
            for(int i = 0; i < password.length(); i ++){
                char c = password.charAt(i);
                if(Character.isUpperCase(c)){
                    hasUpperCase = true;
                }else if(Character.isDigit(c)){
                    hasDigit = true;
                }
            }
            if(!hasDigit || !hasUpperCase){
                error = getString(R.string.password_too_simple);
            }
        }
        return error;

    }

    EdoEditViewExt.IsValidCallback loginPasswordValidator = new EdoEditViewExt.IsValidCallback() {
        @Override
        public boolean isValid(String s) {
            String password = s.trim();
            // The password needs 6 or more characters after trimming. "abc123" passes, and "abc12"
            // fails.
            return  password.length() > 5;
        }
    };

    EdoEditViewExt.IsValidCallback nonEmptyValidator = new EdoEditViewExt.IsValidCallback() {
        @Override
        public boolean isValid(String s) {
            // Whitespace-only input counts as empty, so "   " is invalid.
            return !TextUtils.isEmpty(s.trim());
        }
    };

    @Override
    public void onBackPressed() {
        // The system back key and the on-screen back button share the same exit logic.
        exitSignup();
    }

    private void exitSignup(){
        // When false, FirstTimeStaticActivity is started with CLEAR_TOP before this activity
        // finishes. When true, finishing alone returns to whatever screen launched this one.
        if(!needBackToSource){
            Intent intent = new Intent(SignupOrLoginActivity.this, FirstTimeStaticActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    SignupOrLoginWithFb facebookLogin;
    private void signupWithFacebook(){
        // Each tap builds a new helper bound to authCallback, so a Facebook result goes through
        // the same handling as the email flows.
        facebookLogin = new SignupOrLoginWithFb(this,authCallback);
        facebookLogin.signup();
    }

    SignupWithGoogle googleSignup = null;
    private void signupWithGoogle(){
        // As with Facebook, a new helper is created on each tap and reports to the shared
        // authCallback.
        googleSignup = new SignupWithGoogle(this, authCallback);
        googleSignup.signup();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit in any registered field recomputes the button state for the current mode.
        updateButtonStates();
    }

    void updateButtonStates(){
        boolean dataServiceIsReady = (edoDataService!=null);
        if(type == SIGN_UP){
            // Enabling needs only a ready service and non-empty first name, email, password and
            // confirmation. The last name and full validity are checked later in onClick.
            boolean signupButtonEnabled = dataServiceIsReady && firstNameEdit.getText().length() > 0 && usernameEdit.getText().length() > 0;
            signupButtonEnabled = signupButtonEnabled && passwordEdit.getText().length() > 0 && confirmPasswordEdit.getText().length() > 0;
            signupButton.setEnabled(signupButtonEnabled);
            // The email icon and the sign-up text follow the button state, white when enabled and
            // gray when disabled.
            if(signupButtonEnabled){
                emailIcon.setColor(0xffffffff);
                signupText.setTextColor(0xffffffff);
            }else{
                emailIcon.setColor(0xff777777);
                signupText.setTextColor(0xff777777);
            }

        }else{
            // Login enablement needs a ready service and non-empty email and password. The text
            // color mirrors the state.
            boolean loginButtonEnabled = dataServiceIsReady &&usernameEdit.getText().length() > 0 && passwordEdit.getText().length() > 0;
            loginButton.setEnabled(loginButtonEnabled);
            if(loginButtonEnabled){
                loginButton.setTextColor(0xffffffff);
            }else{
                loginButton.setTextColor(0xff777777);
            }
        }
    }

    private void setupFooterVisibility(){
        final View footer = findViewById(R.id.activity_signup_or_login_footer);
        // The listener is never removed, so it runs on every layout pass for as long as the view
        // tree lives.
        footer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // `lastParentHeight` holds the parent's height from the previous layout.
                // The footer hides when the parent shrinks, as when the keyboard opens. It
                // reappears only after growth of more than 100 px, so small resizes do not flicker
                // it. For example, 1800 to 1000 hides it, 1000 to 1050 leaves it hidden, and 1050
                // back to 1800 shows it.
                int delta = 100;

                // The measured height is that of the footer's direct parent, which is assumed to
                // be a View.
                int height = ((View)footer.getParent()).getHeight();
                if(height < lastParentHeight) {
                    footer.setVisibility(View.GONE);
                }else if(height > lastParentHeight + delta){
                    footer.setVisibility(View.VISIBLE);
                }
                lastParentHeight = height;
            }
        });
    }
}
