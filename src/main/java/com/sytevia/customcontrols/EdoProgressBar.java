/*
 * Progress bar that, from each constructor, puts the app's progress drawable in as its
 * indeterminate drawable, turns indeterminate mode off, sets a black background and pads all four
 * sides by the margin_m dimension.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.sytevia.gear.R;

public class EdoProgressBar extends ProgressBar {
	public EdoProgressBar(Context context) {
		super(context);
		init(context);
	}

	public EdoProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EdoProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context){
		setIndeterminateDrawable(getResources().getDrawable(
				R.drawable.progress_image));
		setIndeterminate(false);
		setBackgroundResource(R.drawable.edo_black_background);
		
		// The offset form of the dimension is truncated to whole pixels, so all four sides get the
		// same integer padding.
		int padding = context.getResources().getDimensionPixelOffset(R.dimen.margin_m);
		setPadding(padding, padding, padding, padding);
	}
}
