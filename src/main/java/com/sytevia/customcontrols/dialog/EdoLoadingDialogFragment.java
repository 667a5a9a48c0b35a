/*
 * Shows a dialog fragment built from the loading layout with an optional message line, keeping
 * that message across recreation through its arguments and saved state. EdoDialogHelper.loading
 * creates this fragment but does not show it, so the caller must show and dismiss it.
 */
package com.sytevia.customcontrols.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;

public class EdoLoadingDialogFragment extends EdoBaseDialogFragment {

    String msg;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the creation arguments.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            msg = savedInstanceState.getString("msg");
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        EdoLog.i(TAG,"onResume");
        Dialog d = getDialog();
        if (d != null) {
            // Touches outside the dialog never close it; whether the back key cancels depends on
            // the cancelable flag set by whoever created it.
            d.setCanceledOnTouchOutside(false);
        }
        else {
            EdoLog.w(TAG,"dialog is null");
        }
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        EdoLog.i(TAG,"onCreateView");
        View v = inflater.inflate(R.layout.dialog_layout_loading, container);
        TextView tv = (TextView)v.findViewById(R.id.dialog_text);
        // With no message the text view is hidden, leaving only the rest of the layout.
        if (!TextUtils.isEmpty(msg)) {
        	tv.setText(msg);
        	tv.setVisibility(View.VISIBLE);
        }
        else {
        	tv.setVisibility(View.GONE);
        }
        return v;
    }
    
    @Override
    public void onSaveInstanceState(Bundle arg0) {
        super.onSaveInstanceState(arg0);
        arg0.putString ("msg", msg);
    }
}
