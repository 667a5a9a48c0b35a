/*
 * Runs the login screen, whose controls depend on the "loginType" extra: "2" shows only the
 * Facebook button, "21" only the Google button, and any other value shows the email and password
 * form. Each sign-in path reports to loginCallback. On success, loginCallback passes the token and
 * user details to the data service and opens SmartTaskActivity. On failure it either resets local
 * state or shows an error. The data service arrives through callback and must be present before
 * the login button is enabled. A layout listener also hides the footer while the screen shrinks.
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
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.sytevia.account.SignupOrLoginWithFb;
import com.sytevia.account.SignupWithGoogle;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.EdoEditView;
import com.sytevia.customcontrols.EdoEditViewExt;
import com.sytevia.customcontrols.ScaleExImageView;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.dal.EdoDatabaseHelper;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements TextWatcher,View.OnClickListener,IEdoDataCallback
{
	public final static String TAG = LoginActivity.class.getSimpleName();
	EdoEditView usernameEdit, passwordEdit;
	SignupOrLoginWithFb facebookSignup;
	SignupWithGoogle googleSignup=null;
	int lastParentHeight;
	EdoLoadingDialogFragment loadingDialog;
	IEdoDataService     dataService = null;

	/**
	 * This default is kept when the launching intent has no "loginType" extra.
	 */
	private String loginType = "2";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("loginType"))
			loginType = extras.getString("loginType");

		((ScaleExImageView)findViewById(R.id.activity_login_background_img)).setImageResource(R.drawable.edo_blurry_bg);

		findViewById(R.id.activity_login_back_btn).setOnClickListener(this);
		findViewById(R.id.activity_login_privacy_btn).setOnClickListener(this);
		findViewById(R.id.activity_login_terms_and_conditions_btn).setOnClickListener(this);
		findViewById(R.id.activity_login_forget_password_btn).setOnClickListener(this);

		// Only the sign-in control that stays visible gets a click listener. usernameEdit and
		// passwordEdit are assigned only in the final branch, so code that touches them must run
		// only in email mode.
		if("2".equals(loginType)){

			findViewById(R.id.activity_login_facebook_btn).setOnClickListener(this);
			findViewById(R.id.activity_login_google_btn).setVisibility(View.GONE);
			findViewById(R.id.activity_login_sytevia_account_container).setVisibility(View.GONE);
		}
		else if("21".equals(loginType)){

			findViewById(R.id.activity_login_google_btn).setOnClickListener(this);
			findViewById(R.id.activity_login_facebook_btn).setVisibility(View.GONE);
			findViewById(R.id.activity_login_tip_text).setVisibility(View.GONE);
			findViewById(R.id.activity_login_sytevia_account_container).setVisibility(View.GONE);
		}
		else{

			findViewById(R.id.activity_login_login_btn).setOnClickListener(this);
			findViewById(R.id.activity_login_facebook_btn).setVisibility(View.GONE);
			findViewById(R.id.activity_login_google_btn).setVisibility(View.GONE);
			findViewById(R.id.activity_login_tip_text).setVisibility(View.GONE);

			// The button stays disabled until afterTextChanged finds the service ready and both
			// fields non-empty.
			findViewById(R.id.activity_login_login_btn).setEnabled(false);

			usernameEdit = (EdoEditView)findViewById(R.id.activity_login_username_edit);
			usernameEdit.setRegexCallback(new EdoEditViewExt.IsValidCallback() {

				@Override
				public boolean isValid(String content) {

					if(EdoUtilities.checkEmail(content)){
						return true;
					}
					else{
						return false;
					}
				}
			});
			usernameEdit.addTextChangedListener(this);

			passwordEdit = (EdoEditView)findViewById(R.id.activity_login_password_edit);

			passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

					boolean consumed = false;
					// The keyboard's Done action on the password field acts like tapping login, so
					// the same validation in onClick runs.
					if(actionId == EditorInfo.IME_ACTION_DONE) {

						findViewById(R.id.activity_login_login_btn).performClick();
						consumed = true;
					}

					return consumed;
				}
			});

			passwordEdit.setRegexCallback(new EdoEditViewExt.IsValidCallback() {

				@Override
				public boolean isValid(String content) {

					// A password is valid with more than five characters after trimming: "abcde "
					// trims to 5 characters and fails, while "abcdef" passes.
					if(content.trim().length() > 5){
						return true;
					}
					else{
						return false;
					}
				}
			});
			passwordEdit.addTextChangedListener(this);

			// The saved user name is pre-filled with the cursor at its end. Because the text
			// listener is already attached, setText fires afterTextChanged here.
			String username = EdoUtilities.getAcctBackupPref("userName");
			usernameEdit.setText(username);
			usernameEdit.setSelection(usernameEdit.getText().length());

			findViewById(R.id.activity_login_login_btn).setEnabled(false);
		}

		String firstName = EdoUtilities.getAcctBackupPref("firstName");
		// The greeting is replaced only when a saved first name exists.
		if(!TextUtils.isEmpty(firstName)){
			String welcome = String.format("Welcome back, %s!", firstName);
			((TextView)findViewById(R.id.activity_login_welcome_text)).setText(welcome);
		}

		EdoApplication.getDataService(this);

		// One dialog is built here. onClick shows it before an email login, and loginCallback
		// dismisses it.
		loadingDialog = EdoDialogHelper.loading();

		setupFooterVisibility();
	}

	@Override
	public void callback(int status, Object data) {

		// The login button is not re-evaluated here, so its state changes only on the next text
		// edit.
		dataService = (IEdoDataService) data;
	}

	@Override
	public void onBackPressed() {
		// Back goes to FirstTimeStaticActivity with CLEAR_TOP instead of calling super, the same
		// as the on-screen back button.
		Intent intent = new Intent(LoginActivity.this, FirstTimeStaticActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {

		if(R.id.activity_login_back_btn == v.getId()){
			Intent intent = new Intent(LoginActivity.this, FirstTimeStaticActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}
		else if(R.id.activity_login_google_btn == v.getId()){
			startGoogleSignup();
			return;
		}
		else if(R.id.activity_login_facebook_btn == v.getId()){
			startFacebookSignup();
			return;
		}
		else if(R.id.activity_login_privacy_btn == v.getId()){
			EdoReporting.logEvent("G_PrivacyPolicy_View");
			Intent intent = new Intent(LoginActivity.this, EdoWebActivity.class);
			intent.putExtra("url", EdoEnvironment.getWebAppUrl()+"/privacy.php");
			startActivity(intent);
			return;
		}
		else if(R.id.activity_login_forget_password_btn == v.getId()){

			Intent intent = new Intent(LoginActivity.this, EdoWebActivity.class);
			intent.putExtra("title", getString(R.string.reset_password));
			intent.putExtra("url",EdoEnvironment.getWebAppUrl()+"/reset/");
			startActivity(intent);
			return;
		}
		else if(R.id.activity_login_terms_and_conditions_btn == v.getId()){
			EdoReporting.logEvent("G_TermsOfService_View");
			Intent intent = new Intent(LoginActivity.this, EdoWebActivity.class);
			intent.putExtra("url",EdoEnvironment.getWebAppUrl()+"/tos.php");
			startActivity(intent);

			return;
		}
		else if(R.id.activity_login_login_btn == v.getId()){

			// Trimmed values are sent, while validity comes from each view's own isValid callback.
			String email = usernameEdit.getText().toString().trim();
			String password = passwordEdit.getText().toString().trim();

			// Fields are checked in order, so only the first invalid field shows an error.
			if(!usernameEdit.isValid()){
				usernameEdit.setError("Username is invalid.");
			}
			else if(!passwordEdit.isValid()){
				passwordEdit.setError("Password is invalid.");
			}
			else{

				loadingDialog.show(getSupportFragmentManager(),"loading");
				// The result is delivered to loginCallback.
				EdoUserAuthHelper.login(email, password, loginCallback, 17, null,true);
			}

			return;
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {

		boolean enable = false;
		// The service is required because a successful login calls dataService.newUserLogedin.
		if(dataService != null
				&& usernameEdit.getText().length() > 0
				&& passwordEdit.getText().length() > 0){
			enable = true;
		}

		findViewById(R.id.activity_login_login_btn).setEnabled(enable);
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

	}

	private EdoOpHelperCallback loginCallback = new EdoOpHelperCallback() {

		@Override
		public void callback(int token, int status, String retData, HashMap<String, Object> varList) {

			// Results that arrive after the activity is destroyed are dropped before touching the
			// dialog or views.
			if (destroyed)
				return;

			loadingDialog.dismiss();

			// On status 0, retData is the auth token and varList must contain "userName".
			if(status == 0){

				String authToken = retData.toString();
				String username = varList.get("userName").toString();

				dataService.newUserLogedin(username, authToken, true, varList);

				Intent intent = new Intent(LoginActivity.this, SmartTaskActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("fromLogin", true);
				startActivity(intent);
			}
			else{
				// Status 401 clears the user manager, the database and the preferences, then
				// restarts at SplashActivity with a failure toast.
				if(status == 401){

					UserManager.getInstance().reset();

					EdoDatabaseHelper.deleteAll();

					EdoUtilities.clearPref();

					Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					EdoDialogHelper.toast(R.string.login_failed);
					EdoReporting.logEvent("I_Login_2_Error");
				}
				else if(status == -2){
					EdoReporting.logEvent("I_Login_2_Cancel");
					EdoDialogHelper.toastForAuth(status);
				}
				else{
					EdoReporting.logEvent("I_Login_2_Error");

					// A server message, when present, is shown in an alert. When the alert is
					// dismissed in email mode, the password field is cleared if the message
					// mentions "password". The loginType check keeps this away from the other
					// modes, where passwordEdit is never assigned.
					if(varList != null && varList.containsKey("errorMessage")){
						final String message = varList.get("errorMessage").toString();
						EdoDialogHelper.alert(LoginActivity.this, message, null, new SimpleFragmentDialogCallback(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if(!"2".equals(loginType) && !"21".equals(loginType)){
									if(message.contains("password")){
										passwordEdit.setText("");
									}
								}
							}
						});
					}
					else{
						EdoDialogHelper.alertForAuth(LoginActivity.this,status);
					}
				}
			}
		}
	};

	private void startFacebookSignup(){

		// Each tap builds a new helper that reports to the shared loginCallback. The Google path
		// below does the same.
		facebookSignup = new SignupOrLoginWithFb(this, loginCallback);
		facebookSignup.signup();
	}

	private void startGoogleSignup(){

		googleSignup = new SignupWithGoogle(this, loginCallback);
		googleSignup.signup();
	}

	/**
	 * lastParentHeight holds the parent's last measured height, starting at 0. A
	 * shrink hides the footer. It only returns after a growth of more than 100 px: 1800 to 1100
	 * hides it, 1100 to 1150 keeps it hidden, and 1150 to 1800 shows it.
	 */
	private void setupFooterVisibility(){
		final View footer = findViewById(R.id.activity_login_footer);
		footer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {

				// hide the footer while the layout shrinks (e.g. keyboard shown)
				int height = ((View)footer.getParent()).getHeight();
				if(height < lastParentHeight)
					footer.setVisibility(View.GONE);
				else if(height > (lastParentHeight+100))
					footer.setVisibility(View.VISIBLE);

				lastParentHeight = height;
			}
		});
	}
}
