/*
 * Asks for one line of text in a dialog fragment with OK and Cancel buttons and reports the choice
 * through the inherited callback. onCreate reads the title, default text, hint, input type and
 * button labels from arguments or saved state. onCreateView applies them to an EdoEditView and
 * adds a validator for some input types. Tapping OK, or Done on the keyboard, copies the typed
 * text into inputString before the callback runs, and getInputString returns it.
 */
package com.sytevia.customcontrols.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.sytevia.customcontrols.EdoEditView;
import com.sytevia.customcontrols.EdoEditViewExt;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoUtilities;

public class EdoInputDialogFragment extends EdoBaseDialogFragment implements
        OnClickListener,OnEditorActionListener {

    String title;
    String hint;
    int inputType;
    /**
     * Holds the default text until OK is tapped, then the text the user confirmed; saved state
     * stores this field, not the edit view's live text.
     */
    String inputString;  
    String positiveStr;
    String negativeStr;
    EdoEditView editView;
    Button okButton;
    Button cancelButton;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            inputString = savedInstanceState.getString("defaultStr");
            hint = savedInstanceState.getString("hint");
            inputType = savedInstanceState.getInt("inputType");
            positiveStr = savedInstanceState.getString("positiveStr");
            negativeStr = savedInstanceState.getString("negativeStr");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses 80% of the screen width; for example 1080 gives 864.
        int width = (int)(EdoUtilities.getScreenWidth(getActivity()) * 0.8f);
        getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_layout_input, container);

        TextView titleText = (TextView) view
                .findViewById(R.id.dialog_layout_input_title_txt);
        if (TextUtils.isEmpty(title)) {
            titleText.setVisibility(View.GONE);
        }
        else {
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        }

        okButton = (Button) view
                .findViewById(R.id.dialog_layout_input_ok_btn);
        cancelButton = (Button) view
                .findViewById(R.id.dialog_layout_input_cancel_btn);

        okButton.setOnClickListener(this);
        okButton.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(positiveStr)) {
            okButton.setText(positiveStr);
        }
        cancelButton.setOnClickListener(this);
        cancelButton.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(negativeStr)) {
            cancelButton.setText(negativeStr);
        }        
        
        editView = (EdoEditView) view
                .findViewById(R.id.dialog_layout_input_edit);
        
        editView.setHint(hint);
        editView.setText(inputString);
        // Puts the cursor after the default text; a null default gives position 0.
        editView.setSelection(inputString == null ? 0 : inputString.length());
        // An inputType of 0, the getInt default, keeps the layout's input type and adds no
        // validator.
        if (inputType > 0) {
            editView.setInputType(inputType);
            // These are bit masks tested in order. When both low bits are set, the regex of 3 to
            // 20 non-space characters applies; otherwise, when every bit of 0x21 is set, the email
            // check applies. For example, 0x23 passes the first test and gets only the regex.
            if ((inputType & 3) == 3) {
                editView.setRegex("\\S{3,20}");
            } else if ((inputType & 0x21) == 0x21) {
                editView.setRegexCallback(new EdoEditViewExt.IsValidCallback() {
                    @Override
                    public boolean isValid(String str) {
                        return EdoUtilities.checkEmail(str);
                    }
                });
            } 
        }
        editView.setOnEditorActionListener(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle arg0) {
        super.onSaveInstanceState(arg0);
        arg0.putString("title", title);
        arg0.putString("defaultStr", inputString);
        arg0.putString("hint", hint);
        arg0.putInt("inputType", inputType);
        arg0.putString("positiveStr", positiveStr);
        arg0.putString("negativeStr", negativeStr);
    }

    public void onClick(View view) {
        // The keyboard is hidden before dismiss, while the edit view still has a window token.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
        
        dismiss();
        if (callback != null) {
            int id = view.getId();

            if (id == R.id.dialog_layout_input_ok_btn) {
                // The text is copied only for OK, so after Cancel getInputString still returns the
                // default.
                inputString = editView.getText().toString();
                callback.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
            else if (id == R.id.dialog_layout_input_cancel_btn) {
                callback.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
        }
    }
    
    
    public String getInputString() {
        return inputString;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the keyboard runs the same path as tapping OK, and returning true consumes the
        // action; other actions fall through to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE){
            okButton.performClick();
            return true;
        }

        return false;
    }
    
    

}
