/*
 * Shows an edit field whose background switches between neutral, valid and error drawables. The
 * choice depends on whether the text is empty and whether it passes `isValid`, which uses a
 * callback if one is set and otherwise a regex. Text changes, focus changes and `setError` all
 * pick the background. The `settingError` and `borderEnabled` flags stop these paths from
 * overwriting each other while an error is being applied or text is set from code.
 */
package com.sytevia.customcontrols;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;

import java.util.regex.Pattern;

/**
 * Custom EditText view with proper border color for text valid
 *
 */
public class EdoEditView extends EditText implements View.OnFocusChangeListener {
    /**
     * Set only while a `setError` overload runs, so that the focus change caused by its
     * `requestFocus` does not replace the error border.
     */
    boolean settingError;
    Drawable validDrawable;
    Drawable errorDrawable;
    Drawable neutralDrawable;
    EdoEditViewExt.IsValidCallback validator;
    Pattern regex;
    Typeface typeface = Typeface.SANS_SERIF;
    int margin;
    boolean borderEnabled = true;

    public EdoEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public EdoEditView(Context context) {
        this(context, null, R.attr.myBEditTextStyle);
    }

    public EdoEditView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.myBEditTextStyle);
    }


    void init(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.BEditText, defStyle, 0);

            // `neutralDrawable` gets no fallback, so without the attribute, applying it clears the
            // background.
            validDrawable = styledAttrs.getDrawable(8);
            errorDrawable = styledAttrs.getDrawable(7);
            neutralDrawable = styledAttrs.getDrawable(9);
            String str = styledAttrs.getString(6);
            if (!TextUtils.isEmpty(str)) {
                setRegex(str);
            }

            styledAttrs.recycle();
        }
        Resources res = context.getResources();
        if (validDrawable == null) {
            validDrawable = res.getDrawable(R.drawable.sharp_green_stroke);
        }
        if (errorDrawable == null) {
            errorDrawable = res.getDrawable(R.drawable.sharp_red_stroke);
        }
        // The default pattern requires at least one non-whitespace character. It is also used when
        // the attribute's pattern fails to compile.
        if (regex == null) {
            setRegex(".*\\S.*");
        }
        margin = res.getDimensionPixelOffset(R.dimen.margin_s_x);
        setOnFocusChangeListener(this);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Empty text always gets italic style and the neutral background, even when border
        // coloring is off.
        if (text.length() == 0) {
            setTypeface(typeface, Typeface.ITALIC);
            applyBackground(this, neutralDrawable);
        } else {
            setTypeface(typeface, Typeface.NORMAL);
            if (borderEnabled) {
                if (isValid()) {
                    // `setError(null)` applies the neutral background, so the valid background
                    // must be applied after it.
                    setError(null);
                    applyBackground(this, validDrawable);
                } else {
                    applyBackground(this, errorDrawable);
                }
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Called when the focus state of the view has changed
        if (borderEnabled && !settingError) {
            if (hasFocus) {
                String text = getText().toString();
                if (TextUtils.isEmpty(text)) {
                    applyBackground(this, neutralDrawable);
                } else if (isValid()) {
                    applyBackground(this, validDrawable);
                } else {
                    applyBackground(this, errorDrawable);
                }
            } else {
                applyBackground(this, neutralDrawable);
            }
        }
    }

    @Override
    public void setError(CharSequence error) {
        settingError = true;
        // This overload does not call super. Instead it shows the message as a toast and moves
        // focus here, with `settingError` guarding that focus change.
        if (TextUtils.isEmpty(error)) {
            applyBackground(this, neutralDrawable);
        } else {
            applyBackground(this, errorDrawable);
            EdoDialogHelper.toast(error + "");
            requestFocus();
        }
        settingError = false;
    }

    @Override
    public void setError(CharSequence error, Drawable dr) {
        settingError = true;
        super.setError(error, dr);
        if (TextUtils.isEmpty(error)) {
            applyBackground(this, neutralDrawable);
        } else {
            applyBackground(this, errorDrawable);
        }
        settingError = false;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Text set from code changes no border color. The previous flag is restored afterwards
        // rather than forced back on.
        boolean borderFlag = borderEnabled;
        borderEnabled = false;
        super.setText(text, type);
        borderEnabled = borderFlag;
    }

    public void setRegex(String regex) {
        try {
            this.regex = Pattern.compile(regex);
        } catch (Exception e) {
            e.printStackTrace();
            // With no pattern, `isValid` accepts any text unless a callback is set.
            this.regex = null;
        }
    }

    public void setRegexCallback(EdoEditViewExt.IsValidCallback callback) {
        this.validator = callback;
    }

    public void setEnableBorderColor(boolean enable) {
        borderEnabled = enable;
    }

    public boolean isValid() {
        String text = getText().toString();
        // A callback, when set, decides alone and also receives empty text. With only a regex,
        // empty text counts as valid.
        if (validator != null) {
            return validator.isValid(text);
        } else if (regex != null && !TextUtils.isEmpty(text)) {
            boolean result = regex.matcher(text).matches();
            EdoLog.d("EdoEditView", "match result:" + result);
            return result;
        }
        return true;
    }

    @SuppressLint("NewApi")
    private static final void applyBackground(View view, Drawable d) {
        // Uses `setBackground` on API 16 and above, and the older `setBackgroundDrawable` below
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(d);
        } else {
            view.setBackgroundDrawable(d);
        }
    }
}
