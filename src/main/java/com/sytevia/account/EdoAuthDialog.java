/*
 * Collects and checks mail account credentials in a full-screen dialog, then reports the outcome
 * to a SocialAuthCallback. The provider name picks an account type (1 imap, 2 exchange, 3 Hotmail,
 * 4 anything else), which selects the layout, the extra fields and how the result is packed.
 * Tapping add account, or pressing Done on the server field, reads and checks the fields, shows a
 * progress dialog and calls EdoUserAuthHelper.validateAccount, which reports back through this
 * dialog's callback method. Success goes out as code 0 with a map of account data; backing out or
 * cancelling goes out as -2 with null.
 */
package com.sytevia.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoEditView;
import com.sytevia.customcontrols.EdoEditViewExt;
import com.sytevia.customcontrols.EdoProgressDialog;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.ui30.ActivityUtils;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.Locale;

import org.brickred.socialauth.android.Util;

public class EdoAuthDialog extends Dialog implements View.OnClickListener, EdoOpHelperCallback {
	public static final int BLUE = 0xff6D84B4;
	public static final int PADDING = 2;
	public static final int MARGIN = 4;

	private View contentView;
	private Dialog progressDialog;
	private EdoEditView emailView;
	private EdoEditView passwordView;
	private EdoEditView usernameView;
	private EdoEditView domainView;
	private EdoEditView portView;
	private EdoEditView serverView;
	private boolean cancelled = false;
	
	private String accountName = null;
	private String host = null;
	private String password = null;
	private String email = null;
	private String domainOrPort = null;
	private final String provider;
	private final SocialAuthAdp.SocialAuthCallback callback;
	private HashMap<String, Object> extras;
	/**
	 * Set once in the constructor and read by onCreate, onClick, callback and fillFields. The
	 * "Hotmail" match is case-sensitive, unlike the imap and exchange checks, so "hotmail" falls
	 * to 4.
	 */
	private int accountType;
	
	public EdoAuthDialog(Context context, String provider, String authorizationAPIKey, SocialAuthAdp.SocialAuthCallback callback, HashMap<String, Object> extras) {
		super(context);
		this.provider = provider;
		this.callback = callback;
		this.extras = extras;

		if (provider.equalsIgnoreCase("imap"))
			accountType = 1;
		else if (provider.equalsIgnoreCase("exchange"))
			accountType = 2;
		else if (provider.equals("Hotmail")) {
			accountType = 3;
		}
		else 
			accountType = 4;
		// The context must be an Activity, or this cast throws; show and dismiss rely on the owner
		// activity set here.
		setOwnerActivity((Activity) context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Util.getDisplayDpi(getContext());
		progressDialog = new EdoProgressDialog(getOwnerActivity());
		progressDialog.setCancelable(true);
		LayoutInflater inflater = this.getLayoutInflater();
		if (accountType == 1)
			contentView = inflater.inflate(R.layout.dialog_input_account_imap, null);	
		else if (accountType == 2)
			contentView = inflater.inflate(R.layout.dialog_input_account_exchange, null);	
		else if (accountType == 3)
			contentView = inflater.inflate(R.layout.dialog_input_account_hotmail, null);	
		else
			contentView = inflater.inflate(R.layout.dialog_input_account_pop, null);
		// Must come before setContentView, since the platform throws once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		CommonTitle title = (CommonTitle) contentView.findViewById(R.id.dialog_input_account_commontitle);
		title.setLeftImgCallback(this);
		this.setContentView(contentView);
		
		Window win = getWindow();
		win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		win.setBackgroundDrawableResource(android.R.color.transparent);
		
		// Cancelling the progress dialog aborts the validation
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismiss();
				// Marks the attempt as abandoned, so a validation result that arrives later is
				// dropped in callback instead of being reported after the -2.
				cancelled = true;
				callback.callback(-2, null);
			}
		});

		findViewById(R.id.add_account).setOnClickListener(this);
		emailView = (EdoEditView) findViewById(R.id.edit_email);
		emailView.setRegexCallback(new EdoEditViewExt.IsValidCallback() {
			@Override
			public boolean isValid(String s) {
				return EdoUtilities.checkEmail(s);
			}
		});

		
		passwordView = (EdoEditView) findViewById(R.id.edit_password);
		serverView = (EdoEditView)findViewById(R.id.edit_server);
		serverView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		// Only the exchange (2) and other (4) layouts have a username field; domain belongs to 2
		// and port to 4. These views stay null for types 1 and 3.
		if (accountType == 2)
		{
			usernameView = (EdoEditView) findViewById(R.id.edit_username);
			domainView = (EdoEditView) findViewById(R.id.edit_domain);
		}
		else if (accountType == 4)
		{
			usernameView = (EdoEditView) findViewById(R.id.edit_username);
			portView = (EdoEditView) findViewById(R.id.edit_port);
		}
		fillFields();
		
		serverView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Done on the server field submits the form through the same onClick path as
					// tapping add account.
					findViewById(R.id.add_account).performClick();
					result = true;
				}
				return result;
			}
		});

		this.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean processed = false;
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
				{
					dismiss();
					callback.callback(-2, null);
					processed = true;
				}
				return processed;
			}
		});
	}
	
	@Override
	public void show() {
		// Skips showing once the owner activity has finished; dismiss below applies the same check
		// and prints any exception from the base dismiss.
		if (!ActivityUtils.isActivityFinished(getOwnerActivity()))
			super.show();
	}

	@Override
	public void dismiss() {
		if (!ActivityUtils.isActivityFinished(getOwnerActivity()))
		{
			try {
				super.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.common_title_left_img) {
			dismiss();
			callback.callback(-2, null);
		} else {
			// Lower-cased with the English locale so the result does not depend on the device
			// language.
			email = emailView.getText().toString().trim().toLowerCase(Locale.ENGLISH);
			password = passwordView.getText().toString().trim();
			host = serverView.getText().toString().trim();
			boolean bError = false;
			// For types 1 and 3, accountName and domainOrPort are left as they were and passed to
			// validateAccount unchanged.
			if (accountType == 2)
			{
				accountName = usernameView.getText().toString().trim();
				domainOrPort = domainView.getText().toString().trim();
			}
			else if (accountType == 4)
			{
				accountName = usernameView.getText().toString().trim();
				domainOrPort = portView.getText().toString().trim();
			}
			
			// Checks stop at the first failure, so only one field shows an error at a time. Imap
			// accounts (type 1) accept any non-empty email text, not only an address.
			if (TextUtils.isEmpty(email)) {
				emailView.setError("Email is required.");
				bError = true;
			} else if (!EdoUtilities.checkEmail(email) && accountType != 1) {
				emailView.setError("Email is invalid.");
				bError = true;
			} else if (TextUtils.isEmpty(password)) {
				passwordView.setError("Password is invalid.");
				bError = true;
			}
			// Validation starts only from the add account view.
			if (!bError && v.getId() == R.id.add_account) {
				progressDialog.show();
				EdoUserAuthHelper.validateAccount(email, accountName, password, host, domainOrPort, accountType, this);
			}
		}
	}

	/**
	 * Receives the result of validateAccount. The progress dialog closes in every case, but
	 * nothing is reported after a cancel. On failure the form stays open and a toast shows one of
	 * three messages: the network error for status -4, the message in command, or a general
	 * account error when command is empty.
	 */
	@Override
	public void callback(int requestId, int status, String command,
			HashMap<String, Object> dataMap) {
		progressDialog.dismiss();	
		if (!cancelled) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("provider", provider);
			if (status == 0) {
				// For types 1, 2 and 3 the validator's map is merged after "provider", so a
				// "provider" key in it replaces the one set above.
				if (accountType == 1 || accountType == 3)
				{
					map.putAll(dataMap);
				}
				else if (accountType == 2)
				{
					//wrap the user auth info 
					map.putAll(dataMap);
				}
				else if (accountType == 4)
				{
					//wrap the user auth info 
					map.put("email", email);
					if (accountName != null && accountName.length() > 0)
						map.put("account", accountName);
					else
						map.put("account", email);
					map.put("host", host);
					map.put("password", password);
					map.put("port", domainOrPort);
				}
				dismiss();
				callback.callback(0, map);
			} else {
				if (status == -4) {
					EdoDialogHelper.toast(R.string.network_error);
				} else {
					if (command == null || command.length() <= 0) {
						EdoDialogHelper.toast(R.string.auth_accounterror);
					} else {
						EdoDialogHelper.toast(command);
					}
				}
			}
		}
	}
	/**
	 * Pre-fills from extras for types 1, 2 and 4; type 3 gets nothing. For imap the stored
	 * "account" goes into the email field. Focus moves to the password whenever an email value is
	 * placed.
	 */
	private void fillFields() {
		if (extras != null && !extras.isEmpty())
		{
			if (accountType == 1) {
				Object obj = extras.get("account");
				if (obj != null) {
					emailView.setText(obj.toString());
					passwordView.requestFocus();
				}
				
				obj = extras.get("host");
				if (obj != null) {
					serverView.setText(obj.toString());
				}
			}
			else if (accountType == 2) {
				Object obj = extras.get("email");
				if (obj != null) {
					emailView.setText(obj.toString());
					passwordView.requestFocus();
				}
				
				obj = extras.get("account");
				if (obj != null) {
					usernameView.setText(obj.toString());
				}
	
				obj = extras.get("host");
				if (obj != null) {
					serverView.setText(obj.toString());
				}
	
				obj = extras.get("domain");
				if (obj != null) {
					domainView.setText(obj.toString());
				}
			}
			else if (accountType == 4) {
				Object obj = extras.get("email");
				if (obj != null) {
					emailView.setText(obj.toString());
					passwordView.requestFocus();
				}
				
				obj = extras.get("account");
				if (obj != null) {
					usernameView.setText(obj.toString());
				}
	
				obj = extras.get("host");
				if (obj != null) {
					serverView.setText(obj.toString());
				}
	
				obj = extras.get("port");
				if (obj != null) {
					portView.setText(obj.toString());
				}
			}
		}
	}
}
