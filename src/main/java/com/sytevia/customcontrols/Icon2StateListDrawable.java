/*
 * State-list drawable that shows one bitmap in two tints. A highlight copy, holo blue by default,
 * is shown when pressed or focused, and a normal light-gray copy is shown otherwise. The copies
 * can be retinted later.
 */
package com.sytevia.customcontrols;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;

import com.sytevia.gear.R;

public class Icon2StateListDrawable extends StateListDrawable {
	static final String TAG = Icon2StateListDrawable.class.getSimpleName();
	IconDrawable normalDrawable;
	IconDrawable highlightDrawable;

	public Icon2StateListDrawable(Resources resource, Bitmap bitmap) {
		highlightDrawable = new IconDrawable(resource, bitmap);
		normalDrawable = new IconDrawable(resource, bitmap);

		highlightDrawable.setColor(resource.getColor(R.color.holo_blue));
		normalDrawable.setColor(resource
				.getColor(R.color.edo_gray_light_text));

		int[] state = new int[] { android.R.attr.state_pressed };
		addState(state, highlightDrawable);
		state = new int[] { android.R.attr.state_focused };
		addState(state, highlightDrawable);
		// The empty state set matches any state, so it is added last; a state list picks the first
		// entry that matches and would otherwise never show the highlight.
		state = new int[] {};
		addState(state, normalDrawable);
	}

	public void setNormal(int color) {
		normalDrawable.setColor(color);
	}

	public void setHightLight(int color) {
		highlightDrawable.setColor(color);
	}
}
