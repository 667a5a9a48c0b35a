/*
 * Two-segment on/off switch: a horizontal row holding an "on" label and an "off" label inside a
 * rounded outline. Clicking anywhere on it flips the state, repaints both labels through setState
 * and calls the OnSwitchChanged callback, then locks further clicks until run clears the lock
 * about a second later. setState only repaints and does not notify the callback, so changes made
 * from code stay silent.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.gear.R;

/**
 * A switch control
 */
public class EdoSwitch extends LinearLayout implements View.OnClickListener,
		Runnable {
	boolean state;
	TextView onLabel;
	TextView offLabel;
	String onText = "ON";
	String offText = "OFF";
	int accentColor;
	OnSwitchChanged switchChangedCallback;
	boolean clickLocked;

	public EdoSwitch(Context context) {
		super(context);
		init(context, null);
	}

	public EdoSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public EdoSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Without attributes, as from the one-argument constructor, state keeps its default of
		// false, so the switch starts off.
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs,
					R.styleable.EdoSwitch);
			// A missing state attribute defaults to on; missing label texts keep the "ON" and
			// "OFF" defaults.
			state = array.getBoolean(0, true);
			String on = array.getString(1);
			String off = array.getString(2);
			array.recycle();
			
			if(on != null)
				onText = on;
			if(off != null)
				offText = off;
		}

		int padding = AQUtility.dip2pixel(getContext(), 1);
		setPadding(padding, padding, padding, padding);
		setBackgroundResource(R.drawable.sharp_blue_round_stroke);
		accentColor = context.getResources().getColor(R.color.edo_blue);

		// Both labels share this one params object with weight 1, so they split the row's spare
		// width equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.weight = 1.0f;
		onLabel = new TextView(context);
		onLabel.setLayoutParams(params);
		onLabel.setText(onText);
		onLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		onLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		onLabel.setGravity(Gravity.CENTER);

		offLabel = new TextView(context);
		offLabel.setLayoutParams(params);
		offLabel.setText(offText);
		offLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		offLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		offLabel.setGravity(Gravity.CENTER);

		setOnClickListener(this);
		// setState runs before the labels are added, which works because it only styles the two
		// label objects created above.
		setState(state);

		addView(onLabel);
		addView(offLabel);
	}

	@Override
	public void run() {
		clickLocked = false;
	}

	@Override
	public void onClick(View v) {
		// Example: a click at time 0 sets the lock and posts run for 1000 ms later; a second click
		// at 500 ms is ignored, and one at 1200 ms flips the state again.
		if (!clickLocked) {
			clickLocked = true;
			AQUtility.postDelayed(this, 1000);
			
			state = !state;
			setState(state);
			if (switchChangedCallback != null) {
				switchChangedCallback.onSwitch(this, state);
			}
		}
	}

	public void setOnText(String on) {
		onText = on;
		onLabel.setText(onText);
	}

	public void setOffText(String off) {
		offText = off;
		offLabel.setText(offText);
	}

	public void setOnSwitchChangedCallback(OnSwitchChanged callback) {
		switchChangedCallback = callback;
	}

	public boolean getState() {
		return state;
	}

	public void setState(boolean value) {
		state = value;

		// With state true, the on label gets the left filled shape and white text, and the off
		// label gets a transparent background with accent-coloured text; false mirrors this using
		// the right shape.
		if (state) {
			onLabel.setBackgroundResource(R.drawable.sharp_blue_round_left);
			onLabel.setTextColor(Color.WHITE);

			offLabel.setBackgroundColor(Color.TRANSPARENT);
			offLabel.setTextColor(accentColor);
		} else {
			onLabel.setBackgroundColor(Color.TRANSPARENT);
			onLabel.setTextColor(accentColor);

			offLabel.setBackgroundResource(R.drawable.sharp_blue_round_right);
			offLabel.setTextColor(Color.WHITE);
		}

	}

	public interface OnSwitchChanged {
		public void onSwitch(View v, boolean state);
	}
}
