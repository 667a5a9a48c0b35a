/*
 * Loading dialog built on the loading_dialog style and the dialog_layout_loading layout, which
 * touches outside it do not cancel. show and dismiss catch exceptions from the base dialog, then
 * print and report them instead of throwing. A back press first runs the default handling and then
 * the optional OnBackPressedListener.
 */
package com.sytevia.customcontrols;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;

public class EdoProgressDialog extends Dialog {
    static final String TAG = EdoProgressDialog.class.getSimpleName();
    private OnBackPressedListener backPressedListener = null;
    String message;

    public EdoProgressDialog(Context context) {
        super(context, R.style.loading_dialog);
        init(context);
    }

    public EdoProgressDialog(Context context, String message) {
        super(context, R.style.loading_dialog);
        // The message must be stored before init runs, because init reads it to fill the text
        // view.
        this.message = message;
        init(context);
    }

    private void init(Context context) {
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_layout_loading);
        TextView messageView = (TextView) findViewById(R.id.dialog_text);

        // A null or empty message leaves the layout's own text in place.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
            EdoLog.w(TAG,"Hiding message:"+message);
        }
        
        // The text view is hidden whether or not a message was set, so no message text appears;
        // the warning above records each message that gets hidden.
        messageView.setVisibility(View.GONE);
    }
    
    public void setOnBackPressedListener(OnBackPressedListener listener) {
        this.backPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        EdoLog.d("EdoProgressDialog", "onBackPressed");
        if (backPressedListener != null) {
            backPressedListener.onBackPressed(this);
        }
    }

    @Override
    public void show() {
        try {
            // A failure here is printed and reported, and the caller continues as if show had
            // returned normally.
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
            EdoReporting.logError(TAG, e.getMessage());
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            EdoReporting.logError(TAG, e.getMessage());
        }
    }

    public interface OnBackPressedListener {

        void onBackPressed(DialogInterface dialog);

    }

}
