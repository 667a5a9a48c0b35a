package com.sytevia.common;

import android.app.Activity;
import android.content.Context;

import com.androidquery.AQuery;

/**
 * The app's AQuery (view binding, image loading, ajax requests).
 */
public class EdoAQuery extends AQuery {

	public EdoAQuery(Activity activity) {
		super(activity);
	}

	public EdoAQuery(Context context) {
		super(context);
	}
}
