/*
 * Shows a congratulations dialog whose layout depends on the "type" and "sku" values from saved
 * state or the arguments. Type 1 gives a flashback layout, type 2 a business layout and anything
 * else a premium layout. The layout's own button closes the dialog, and onDismiss then calls the
 * registered DialogInterface.OnClickListener with BUTTON_POSITIVE unless dismissedByButton is
 * true.
 */
package com.sytevia.ui30.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;

import com.sytevia.gear.R;

public class EdoPremiumCongratulationsFragment extends DialogFragment implements OnClickListener {

	int type = 0;
	String sku;
	DialogInterface.OnClickListener callback;
	/**
	 * When true, this stops the positive callback in onDismiss; onClick sets it to false, so a
	 * close through the button still reaches the callback.
	 */
	boolean dismissedByButton;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) {
			type = savedInstanceState.getInt("type");
			sku = savedInstanceState.getString("sku");
		}
		Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View view = null;
		// type 1: flashback, type 2: business, otherwise premium
		if (type == 1) {
			// Two flashback SKUs get a separate layout; any other SKU, including null, gets the
			// general flashback layout.
			if ("sf_flashback_01".equals(sku) || "sf_flashback_05".equals(sku)) {
				view = activity.getLayoutInflater().inflate(R.layout.fragment_sf_flashback_congratulations, null);
				view.findViewById(R.id.fragment_sf_flashback_congratulations_btn).setOnClickListener(this);
			} else {
				view = activity.getLayoutInflater().inflate(R.layout.fragment_flashback_congratulations, null);
				view.findViewById(R.id.fragment_flashback_congratulations_btn).setOnClickListener(this);
			}
		} else if (type == 2) {
			view = activity.getLayoutInflater().inflate(R.layout.fragment_business_congratulations, null);
			view.findViewById(R.id.fragment_business_congratulations_btn).setOnClickListener(this);
		} else {
			view = activity.getLayoutInflater().inflate(R.layout.fragment_premium_congratulations, null);
			view.findViewById(R.id.fragment_premium_congratulations_btn).setOnClickListener(this);
		}

		builder.setView(view);
		return builder.create();
	}

	public void setCallback(DialogInterface.OnClickListener callback) {
		this.callback = callback;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("type", type);
		outState.putString("sku", sku);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (callback != null && !dismissedByButton) {
			// While dismissedByButton is false, closing by the button, the back key or an outside
			// touch all count as positive here.
			callback.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onClick(View v) {
		dismissedByButton = false;
		dismiss();
	}

}
