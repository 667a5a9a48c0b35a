/*
 * Shows a message with one, two or three buttons in a dialog fragment and maps each button tap to
 * a DialogInterface button constant for the inherited callback. onCreate reads the title, message,
 * button labels, bold flags and type from creation arguments or saved state. onCreateView uses
 * type to choose how many buttons appear, and onSaveInstanceState writes back the same keys. The
 * callback fires after dismiss, and only for a button that was shown and wired.
 */
package com.sytevia.customcontrols.dialog;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.sytevia.gear.R;
import com.sytevia.utils.EdoUtilities;

public class EdoAlertDialogFragment extends EdoBaseDialogFragment implements
        OnClickListener {

    String title;
    String msg;
    String positiveStr;
    String negativeStr;
    String neutralStr;
    boolean positiveBold;
    boolean negativeBold;
    boolean neutralBold;
    /**
     * Holds one of the DIALOG_TYPE_ constants; a missing key reads as 0, which is
     * DIALOG_TYPE_CONFIRM1.
     */
    int type;

    /**
     * Button counts by type: CONFIRM1 shows the first button only, CONFIRM2 adds the second, and
     * CONFIRM3 adds the third.
     */
    public static final int DIALOG_TYPE_CONFIRM1 = 0;
    public static final int DIALOG_TYPE_CONFIRM2 = 1;
    public static final int DIALOG_TYPE_CONFIRM3 = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the creation arguments.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            msg = savedInstanceState.getString("msg");
            positiveStr = savedInstanceState.getString("positiveStr");
            neutralStr = savedInstanceState.getString("neutralStr");
            negativeStr = savedInstanceState.getString("negativeStr");
            positiveBold = savedInstanceState.getBoolean("positiveBold");
            negativeBold = savedInstanceState.getBoolean("negativeBold");
            neutralBold = savedInstanceState.getBoolean("neutralBold");
            type = savedInstanceState.getInt("type");
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Uses 80% of the screen width; for example 1080 gives 864.
        int width = (int)(EdoUtilities.getScreenWidth(getActivity()) * 0.8f);
        getDialog().getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_layout_alert, container,
                false);

        TextView titleTxt = (TextView) view
                .findViewById(R.id.dialog_layout_alert_title_txt);
        TextView messageText = (TextView) view
                .findViewById(R.id.dialog_layout_alert_message_txt);

        // Title and message get separate views only when both are set. Otherwise the title view is
        // hidden and the message view shows whichever one is set; for example a title "Saved" with
        // no msg shows "Saved" in the message view.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(msg)) {
            titleTxt.setText(title); 
            titleTxt.setVisibility(View.VISIBLE);

            messageText.setText(msg);
            messageText.setVisibility(View.VISIBLE);
        }
        else {
            titleTxt.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(TextUtils.isEmpty(title) ? msg:title);
        }

        Button button_1, button_2, button_3;
        button_1 = (Button) view
                .findViewById(R.id.dialog_layout_alert_button1);
        button_2 = (Button) view
                .findViewById(R.id.dialog_layout_alert_button2);
        button_3 = (Button) view
                .findViewById(R.id.dialog_layout_alert_button3);

        // The first button is always shown; without positiveStr it keeps the layout's text.
        button_1.setOnClickListener(this);
        button_1.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(positiveStr)) {
            button_1.setText(positiveStr);
        }
        if (positiveBold) {
            button_1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }

        // Any type other than CONFIRM1 shows the second button, so an unlisted type value behaves
        // like CONFIRM2.
        if (type != DIALOG_TYPE_CONFIRM1) {
            button_2.setOnClickListener(this);
            button_2.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(negativeStr)) {
                button_2.setText(negativeStr);
            }
            if (negativeBold) {
                button_2.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            }
        }
        else {
            button_2.setVisibility(View.GONE);
        }

        // Only CONFIRM3 shows the third button.
        if (type == DIALOG_TYPE_CONFIRM3) {
            button_3.setOnClickListener(this);
            button_3.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(neutralStr)) {
                button_3.setText(neutralStr);
            }
            if (neutralBold) {
                button_3.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            }
        }
        else {
            button_3.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle arg0) {
        super.onSaveInstanceState(arg0);
        arg0.putInt("type", type);
        arg0.putString("title", title);
        arg0.putString("msg", msg);
        arg0.putString("positiveStr", positiveStr);
        arg0.putString("neutralStr", neutralStr);
        arg0.putString("negativeStr", negativeStr);
        arg0.putBoolean("positiveBold", positiveBold);
        arg0.putBoolean("negativeBold", negativeBold);
        arg0.putBoolean("neutralBold", neutralBold);
    }

    public void onClick(View view) {
        // Dismiss happens first, and a tap reaches the callback only when one is set.
        dismiss();
        if (callback != null) {
            int id = view.getId();

            if (id == R.id.dialog_layout_alert_button1) {
                callback.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
            else if (id == R.id.dialog_layout_alert_button2) {
                callback.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
            else if (id == R.id.dialog_layout_alert_button3) {
                callback.onClick(this, DialogInterface.BUTTON_NEUTRAL);
            }
        }
    }

}
