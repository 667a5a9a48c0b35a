/*
 * Shows a short tip dialog whose title and description come from its arguments, or from its saved
 * state after recreation. onCreateDialog builds an AlertDialog around a custom layout and fills
 * the two texts. onStart then sizes the window to its content, makes it slightly translucent over
 * a light dim and applies the menu animation. The texts are saved in onSaveInstanceState so a
 * recreated dialog shows the same content.
 */
package com.sytevia.ui30.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sytevia.gear.R;

public class EdoTaskTipFragment extends DialogFragment implements View.OnClickListener {
	AQuery aQuery;
	
	String title;
	String description;

	int accentColor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Activity activity = getActivity();
		accentColor = activity.getResources().getColor(R.color.edo_blue);

		aQuery = new AQuery(activity);
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // An alpha of 0.9 makes the whole window slightly see-through, and 0.4 dims the screen
        // behind it.
        params.alpha = 0.9f;
		params.dimAmount=0.4f;
		params.windowAnimations = R.style.edo_dialog_menu_animation_style;
		window.setAttributes(params);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.fragment_task_tip, null);
        builder.setView(layout);
        
        TextView txtTitle = (TextView) layout.findViewById(R.id.fragment_task_tip_title_txt);
        TextView txtDescription = 	(TextView) layout.findViewById(R.id.fragment_task_tip_discription_txt);
        
        // Needs either a saved state or arguments; the bundle is expected to hold "title" and
        // "description", and a missing key leaves that text empty.
        if(savedInstanceState == null)
		    savedInstanceState = getArguments();
        
        title = savedInstanceState.getString("title");
        description = savedInstanceState.getString("description");
        txtTitle.setText(title);
        txtDescription.setText(description);
      
        AlertDialog dialog = builder.create();
        // Tapping outside the dialog closes it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
        outState.putString("description", description);
	}

	@Override
	public void onClick(View view) {
		this.dismiss();
	}
}
