/*
 * Asks for a first name, last name and email in a full-screen dialog and returns them through a
 * SocialAuthCallback inside the extras map. The constructor makes sure extras exists and stamps
 * the provider into it, onCreate fills the fields from that map, and onClick checks the input and
 * writes the trimmed values back into the same map before reporting code 0. Backing out reports -2
 * with the map still holding its earlier values.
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

import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoEditView;
import com.sytevia.customcontrols.EdoEditViewExt;
import com.sytevia.customcontrols.EdoProgressDialog;
import com.sytevia.gear.R;
import com.sytevia.ui30.ActivityUtils;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.Locale;

import org.brickred.socialauth.android.Util;

public class EdoUserObjAuthDlg extends Dialog implements View.OnClickListener{
	public static final int BLUE = 0xff6D84B4;
	public static final int PADDING = 2;
	public static final int MARGIN = 4;

	private View contentView;
	private Dialog progressDialog;
	private EdoEditView emailView;
	private EdoEditView firstNameView;
	private EdoEditView lastNameView;

	private String firstName = null;
	private String lastName = null;
	private String email = null;

	private HashMap<String, Object> extras;
	private SocialAuthAdp.SocialAuthCallback callback;
	private Context context;

	public EdoUserObjAuthDlg(Context context, String provider, String authorizationAPIKey, SocialAuthAdp.SocialAuthCallback callback, HashMap<String, Object> extras) {
		super(context);
		this.context = context;
		this.callback = callback;
		this.extras = extras;
		// Without caller data the three keys are seeded with empty strings so onCreate can read
		// each of them. A caller's map is used directly, so it receives the "provider" entry and
		// later the edited values.
		if(this.extras == null){
			this.extras = new HashMap<String, Object>();
			this.extras.put("firstName", "");
			this.extras.put("lastName", "");
			this.extras.put("email", "");
		}
		this.extras.put("provider", provider);
		// The context must be an Activity; show and dismiss check this owner activity before
		// acting.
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

		contentView = inflater.inflate(R.layout.dialog_input_user_info, null);	

		CommonTitle title = (CommonTitle) contentView.findViewById(R.id.dialog_input_account_commontitle);
		title.setLeftImgCallback(this);

		// Must come before setContentView, since the platform throws once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(contentView);


		Window win = getWindow();
		win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		win.setBackgroundDrawableResource(android.R.color.transparent);

		firstNameView = (EdoEditView) findViewById(R.id.edit_firstname);
		lastNameView = (EdoEditView) findViewById(R.id.edit_lastname);
		emailView = (EdoEditView) findViewById(R.id.edit_email);
		emailView.setRegexCallback(new EdoEditViewExt.IsValidCallback() {
			@Override
			public boolean isValid(String s) {
				return EdoUtilities.checkEmail(s);
			}
		});

		findViewById(R.id.user_info_ok).setOnClickListener(this);
		String firstName = extras.get("firstName").toString();
		firstNameView.setText(firstName);
		String lastName = extras.get("lastName").toString();
		lastNameView.setText(lastName);
		String email = extras.get("email").toString();
		emailView.setText(email);
		// Focus goes to the first empty name field, else to email, e.g. a first name with no last
		// name puts the cursor in the last name field.
		if (TextUtils.isEmpty(firstName)){
			firstNameView.requestFocus();
		}else if (TextUtils.isEmpty(lastName)){
			lastNameView.requestFocus();
		}else{
			emailView.requestFocus();
		}

		this.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean processed = false;
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
				{
					dismiss();
					callback.callback(-2, extras);
					processed = true;
				}
				return processed;
			}
		});
	}


	@Override
	public void show() {
		if (!ActivityUtils.isActivityFinished(getOwnerActivity()))
			super.show();
	}

	@Override
	public void dismiss() {
		// Does nothing once the owner activity has finished; any exception from the base dismiss
		// is printed and not rethrown.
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
		int id = v.getId();
		if(id == R.id.user_info_ok){
			email = emailView.getText().toString().trim().toLowerCase(Locale.ENGLISH);
			firstName = firstNameView.getText().toString().trim();
			lastName = lastNameView.getText().toString().trim();

			boolean bError = false;
			// An email is required and must pass checkEmail, but only one of the two names is
			// needed; when both are empty, both fields are flagged.
			if (TextUtils.isEmpty(email)) {
				emailView.setError(context.getString(R.string.require));
				bError = true;
			} else if (!EdoUtilities.checkEmail(email)) {
				emailView.setError(context.getString(R.string.email));
				bError = true;
			} else if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
				firstNameView.setError(context.getString(R.string.require));
				lastNameView.setError(context.getString(R.string.require));
				bError = true;
			}

			// The callback runs before the dialog is dismissed, with extras now holding the
			// lower-cased email and the trimmed names.
			if (!bError){
				extras.put("email", email);
				extras.put("firstName", firstName);
				extras.put("lastName", lastName);
				callback.callback(0, extras);
				dismiss();
			}
		}else if(id == R.id.common_title_left_img){
			callback.callback(-2, this.extras);
			dismiss();
		}else{
			dismiss();
		}
	}
}
