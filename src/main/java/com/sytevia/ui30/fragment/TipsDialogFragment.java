/*
 * Shows a tips dialog with a title and message over a half-transparent tinted background,
 * optionally in caller-supplied text colors. onCreate reads the title, message and colors from the
 * arguments or saved state, and onSaveInstanceState writes them back. onCreateView applies them,
 * and onStart sizes the window to its content with a stronger dim and the menu animation. Dismiss
 * and cancel events are forwarded to an optional DialogInterface set through setOnDismissCallback.
 */
package com.sytevia.ui30.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sytevia.gear.R;

public class TipsDialogFragment extends DialogFragment {
	String title;
	String tips;
	
	int primaryColor;
	int secondaryColor;
	int detailColor;
	int backgroundColor;
	/**
	 * When false, all three text views are drawn in white instead of the stored colors.
	 */
	boolean changeColor;
	
	DialogInterface dismissListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState == null)
			savedInstanceState = getArguments();
			
		if(savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			tips = savedInstanceState.getString("tips");

			// Missing keys read as false or 0, so an unset background becomes black before the
			// alpha is applied.
			changeColor = savedInstanceState.getBoolean("changeColor");
			primaryColor = savedInstanceState.getInt("primaryColor");
			secondaryColor = savedInstanceState.getInt("secondaryColor");
			detailColor = savedInstanceState.getInt("detailColor");
			backgroundColor = savedInstanceState.getInt("backgroundColor");
		}
		
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.edo_dialog_menu);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("title", title);
		outState.putString("tips", tips);

		outState.putBoolean("changeColor", changeColor);
		outState.putInt("primaryColor", primaryColor);
		outState.putInt("secondaryColor", secondaryColor);
		outState.putInt("detailColor", detailColor);
		outState.putInt("backgroundColor", backgroundColor);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.dimAmount=0.6f;
		params.windowAnimations = R.style.edo_dialog_menu_animation_style;

		window.setAttributes(params);
	}

	/**
	 * Shows the dialog under the fixed tag "tips".
	 */
	public void show(FragmentManager manager) {
		super.show(manager, "tips");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View layout = inflater.inflate(R.layout.fragment_tips, null);
		
		TextView txtTitle = (TextView) layout.findViewById(R.id.fragment_tips_title_txt);
		TextView txtMsg = (TextView) layout.findViewById(R.id.fragment_tips_message_txt);
		TextView txtMsg2 = (TextView) layout.findViewById(R.id.fragment_tips_message2_txt);

		txtTitle.setText(title);
		txtMsg.setText(tips);
		
		if(changeColor) {
			// Keeps the RGB of the background and forces the alpha to 0x7F, so 0xFF336699 becomes
			// 0x7F336699; both branches do this.
			layout.setBackgroundColor(backgroundColor & 0xFFFFFF | 0x7F000000);
			txtTitle.setTextColor(primaryColor);
			txtMsg.setTextColor(detailColor);
			txtMsg2.setTextColor(secondaryColor);
		}
		else {
			layout.setBackgroundColor(backgroundColor & 0xFFFFFF | 0x7F000000);
			txtTitle.setTextColor(Color.WHITE);
			txtMsg.setTextColor(Color.WHITE);
			txtMsg2.setTextColor(Color.WHITE);
		}
		
		return layout;
	}

	public void setOnDismissCallback(DialogInterface dismissCallback) {
		this.dismissListener = dismissCallback;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// A cancelled dialog is also dismissed, so the stored interface sees cancel() from
		// onCancel followed by dismiss() from here.
		if(dismissListener != null)
			dismissListener.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		
		if(dismissListener != null)
			dismissListener.cancel();
	}
}
