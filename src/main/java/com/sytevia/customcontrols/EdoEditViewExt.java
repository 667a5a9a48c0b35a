/*
 * Provides a field that stacks a read-only `TextView` and an `EditText` in one frame and shows one
 * at a time according to `mode`. The `text` field is the shared value. Typing writes it,
 * `updateViews` copies it into whichever child is visible, and validation through the callback or
 * regex reads it to pick the edit view's background. Focus on the edit view switches to edit mode
 * and losing focus switches back. The Done action and `setMode` drive the same switch from code,
 * and the owner's focus listener is called after each switch.
 */
package com.sytevia.customcontrols;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;

import java.util.regex.Pattern;

/**
 * Custom EditText view with proper border color for text valid
 *
 */
public class EdoEditViewExt extends FrameLayout implements TextWatcher,
        View.OnFocusChangeListener, TextView.OnEditorActionListener, Runnable {
    /**
     * Holds the current value. It is kept in sync from the edit view on every change, and it may
     * be null when no text attribute or value was set.
     */
    String text;
    String hint;
    int textColor, hintColor;
    // 0: display the text view, 1: edit in the edit view
    int mode = 0;

    /**
     * Only the valid and error drawables get fallbacks. A missing neutral drawable leaves the
     * backgrounds cleared.
     */
    Drawable validDrawable, errorDrawable, neutralDrawable;
    LayoutParams layoutParams;
    TextView displayView;
    EditText editView;
    IsValidCallback validator;
    Pattern regex;
    Typeface typeface = Typeface.SANS_SERIF;
    /**
     * The owner's listener, called after this class has handled a focus change on the edit view.
     */
    OnFocusChangeListener focusListener;

    int padding;

    public EdoEditViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public EdoEditViewExt(Context context) {
        this(context, null, R.attr.myBEditTextStyle);
    }

    public EdoEditViewExt(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.myBEditTextStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        Resources res = context.getResources();
        textColor = res.getColor(R.color.edo_gray_dark_text);
        hintColor = res.getColor(R.color.edo_hint_text);
        if (attrs != null) {
            final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.BEditText, defStyle, 0);

            text = styledAttrs.getString(2);
            hint = styledAttrs.getString(3);
            // The starting mode can come from the layout attribute, and it defaults to display.
            mode = styledAttrs.getInt(0, 0);
            textColor = styledAttrs.getColor(4, textColor);
            hintColor = styledAttrs.getColor(5, hintColor);
            validDrawable = styledAttrs.getDrawable(8);
            errorDrawable = styledAttrs.getDrawable(7);
            neutralDrawable = styledAttrs.getDrawable(9);
            padding = styledAttrs.getDimensionPixelOffset(1, 0);
            String str = styledAttrs.getString(6);
            if (!TextUtils.isEmpty(str)) {
                setRegex(str);
            }
            styledAttrs.recycle();
        }
        if (validDrawable == null) {
            validDrawable = res.getDrawable(R.drawable.sharp_green_stroke);
        }
        if (errorDrawable == null) {
            errorDrawable = res.getDrawable(R.drawable.sharp_red_stroke);
        }
        // The display view is built first, and `updateViews` checks `editView` for null. `setText`
        // runs last so both children show the initial value.
        createDisplayView(context, attrs);
        createEditView(context, attrs);
        setText(text);
    }

    public void setMode(int newMode) {
        if (mode != newMode) {
            mode = newMode;
            updateViews();
            if (mode == 1) {
                // Showing the keyboard is posted 100 ms later, so it runs after the edit view has
                // been made visible and focused.
                AQUtility.postDelayed(this, 100L);
            }
        }
    }

    public void setText(String text) {
        this.text = text;
        updateViews();
    }

    public String getText() {
        // A null text is returned as an empty string.
        return text == null ? "" : text;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Clicks go only to the display child, so a listener set here fires in display mode only.
        displayView.setOnClickListener(listener);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // Passing null also detaches this class from the edit view, so mode stops following focus
        // until a non-null listener is set again.
        if (listener != null) {
            editView.setOnFocusChangeListener(this);
        } else {
            editView.setOnFocusChangeListener(null);
        }
        focusListener = listener;
    }

    public void setRegex(String regex) {
        try {
            this.regex = Pattern.compile(regex);
        } catch (Exception e) {
            e.printStackTrace();
            this.regex = null;
        }
    }

    public void setRegexCallback(IsValidCallback callback) {
        this.validator = callback;
    }

    public boolean isValid() {
        if (validator != null) {
            // The callback gets the raw field and can receive null when no text was ever set.
            return validator.isValid(text);
        } else if (regex != null && !TextUtils.isEmpty(text)) {
            boolean result = regex.matcher(text).matches();
            EdoLog.d("EdoEditViewExt", "match result:" + result);
            return result;
        }
        return true;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        // Only the child for the current mode gets the typeface now. The other child gets it the
        // next time `updateViews` runs.
        if (mode == 0) {
            if (displayView != null) {
                displayView.setTypeface(typeface);
            }
        } else {
            if (editView != null) {
                int style = TextUtils.isEmpty(text) ? Typeface.ITALIC : Typeface.NORMAL;
                editView.setTypeface(typeface, style);
            }
        }
    }

    public void setError(CharSequence error) {
        // The error goes to both children, so it stays visible after a mode switch.
        editView.setError(error);
        displayView.setError(error);
        if (TextUtils.isEmpty(error)) {
            applyBackground(editView, neutralDrawable);
            applyBackground(displayView, neutralDrawable);
        } else {
            applyBackground(editView, errorDrawable);
            applyBackground(displayView, errorDrawable);
        }
    }

    public void setImeOptions(int imeOptions) {
        editView.setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editView.setOnEditorActionListener(listener);
    }

    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top,
                                                        int right, int bottom) {
        displayView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        editView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        EdoLog.d("EdoEditViewExt", "keyCode:" + keyCode + ";KeyEvent:" + event);
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Done copies the edited text and returns to display mode. Returning false still lets
        // default editor handling run.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            mode = 0;
            text = editView.getText().toString();
            updateViews();
        }
        return false;
    }

    void createDisplayView(Context context, AttributeSet attrs) {
        // -1 is MATCH_PARENT, so both children fill the frame and overlap, and only visibility
        // decides which one shows.
        layoutParams = new LayoutParams(-1, -1);
        // Passing the same attribute set makes the standard text attributes from the layout apply
        // to this child and to the edit child.
        displayView = new TextView(context, attrs);
        displayView.setLayoutParams(layoutParams);
        displayView.setSingleLine();
        displayView.setGravity(Gravity.CENTER_VERTICAL);
        displayView.setEllipsize(TextUtils.TruncateAt.END);
        displayView.setPadding(padding, padding, padding, padding);
        displayView.setTypeface(typeface);
        addView(displayView);
    }

    void createEditView(Context context, AttributeSet attrs) {
        layoutParams = new LayoutParams(-1, -1);
        editView = new EditText(context, attrs);
        editView.setLayoutParams(layoutParams);

        editView.setSingleLine();
        applyBackground(editView, neutralDrawable);
        editView.setGravity(Gravity.CENTER_VERTICAL);
        editView.setHint(hint);
        editView.setHintTextColor(hintColor);
        editView.setPadding(padding, padding, padding, padding);
        editView.setTypeface(typeface);
        editView.setOnEditorActionListener(this);
        editView.addTextChangedListener(this);
        editView.setOnFocusChangeListener(this);
        addView(editView);
    }

    private void updateViews() {
        if (mode == 0) {
            displayView.setVisibility(View.VISIBLE);

            // Empty text shows the hint in hint color and italics instead.
            if (TextUtils.isEmpty(text)) {
                displayView.setText(hint);
                displayView.setTextColor(hintColor);
                displayView.setTypeface(typeface, Typeface.ITALIC);
            } else {
                displayView.setText(text);
                displayView.setTextColor(textColor);
                displayView.setTypeface(typeface, Typeface.NORMAL);
            }
            if (editView != null) {
                editView.setVisibility(View.GONE);
            }
        } else {
            editView.setVisibility(View.VISIBLE);
            // Setting the edit text fires `afterTextChanged`, which writes the same value back to
            // `text`.
            editView.setText(text);
            if (text != null) {
                // Puts the caret at the end of the text, or at 0 when there is no text.
                editView.setSelection(text.length());
            } else {
                editView.setSelection(0);
            }
            editView.requestFocus();
            if (displayView != null) {
                displayView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void run() {
        // Runs on the posted delay from `setMode(1)`, then asks for implicit soft input on the
        // edit view and focuses it.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
        editView.requestFocus();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Copies every edit into the shared field, so display mode and `isValid` see the latest
        // text before Done or loss of focus.
        text = s.toString();
        if (s.length() == 0) {
            editView.setTypeface(typeface, Typeface.ITALIC);
            applyBackground(editView, neutralDrawable);
        } else {
            editView.setTypeface(typeface, Typeface.NORMAL);
            if (isValid()) {
                applyBackground(editView, validDrawable);
                // A valid value clears errors set by `setError` on both children.
                editView.setError(null);
                displayView.setError(null);
            } else {
                applyBackground(editView, errorDrawable);
            }

        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Mode follows the edit view's focus. Entering edit mode calls `requestFocus` and
        // `setText` again through `updateViews`.
        if (hasFocus) {
            mode = 1;
        } else {
            mode = 0;
        }
        updateViews();
        if (focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }
    }

    @SuppressLint("NewApi")
    private static final void applyBackground(View view, Drawable d) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(d);
        } else {
            view.setBackgroundDrawable(d);
        }
    }

    public interface IsValidCallback {
        boolean isValid(String text);
    }
}
