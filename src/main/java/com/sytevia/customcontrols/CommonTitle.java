package com.sytevia.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytevia.gear.R;

/**
 * Title bar of the ordinary screens: a back image (or a text) at the left, a centred title, and a
 * text or an image at the right. The children keep the ids common_title_left_img,
 * common_title_left_txt, common_title_right_txt and common_title_right_img, which the screens
 * test in their onClick.
 *
 * A click goes to the listener set for that child. Without one, the left image finishes the
 * hosting activity (back), and the other children pass the click to the hosting context when that
 * is a View.OnClickListener.
 *
 * XML attributes (styleable CommonTitle): titleText, leftImg (default the back arrow),
 * showLeftImg (default true), leftText (replaces the left image), rightImg, rightText.
 */
public class CommonTitle extends RelativeLayout implements View.OnClickListener {
    ImageView leftImg;
    ImageView rightImg;
    TextView leftText;
    TextView rightText;
    TextView titleText;
    OnClickListener leftImgCallback;
    OnClickListener rightImgCallback;
    OnClickListener leftTextCallback;
    OnClickListener rightTextCallback;

    public CommonTitle(Context context) {
        super(context);
        init(context, null);
    }

    public CommonTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.common_title, this, true);
        leftImg = (ImageView) findViewById(R.id.common_title_left_img);
        rightImg = (ImageView) findViewById(R.id.common_title_right_img);
        leftText = (TextView) findViewById(R.id.common_title_left_txt);
        rightText = (TextView) findViewById(R.id.common_title_right_txt);
        titleText = (TextView) findViewById(R.id.common_title_title_txt);

        leftImg.setOnClickListener(this);
        rightImg.setOnClickListener(this);
        leftText.setOnClickListener(this);
        rightText.setOnClickListener(this);

        if (getBackground() == null) {
            setBackgroundColor(getResources().getColor(R.color.edo_bg_gray_light));
        }

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CommonTitle);
            titleText.setText(array.getString(R.styleable.CommonTitle_titleText));
            int leftResId = array.getResourceId(R.styleable.CommonTitle_leftImg, 0);
            if (leftResId != 0) {
                leftImg.setImageResource(leftResId);
            }
            if (!array.getBoolean(R.styleable.CommonTitle_showLeftImg, true)) {
                leftImg.setVisibility(View.GONE);
            }
            int rightResId = array.getResourceId(R.styleable.CommonTitle_rightImg, 0);
            if (rightResId != 0) {
                rightImg.setImageResource(rightResId);
                rightImg.setVisibility(View.VISIBLE);
            }
            String left = array.getString(R.styleable.CommonTitle_leftText);
            if (!TextUtils.isEmpty(left)) {
                setLeftText(left);
            }
            setRightText(array.getString(R.styleable.CommonTitle_rightText));
            array.recycle();
        }
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setLeftImgCallback(OnClickListener callback) {
        leftImgCallback = callback;
    }

    public void setRightImgCallback(OnClickListener callback) {
        rightImgCallback = callback;
    }

    public void setLeftTextCallback(OnClickListener callback) {
        leftTextCallback = callback;
    }

    public void setRightTextCallback(OnClickListener callback) {
        rightTextCallback = callback;
    }

    /**
     * Shows the left image with the given drawable and content description, hiding the left text.
     */
    public void setLeftImg(int drawableId, int descId) {
        leftImg.setImageResource(drawableId);
        leftImg.setContentDescription(getContext().getString(descId));
        leftImg.setVisibility(View.VISIBLE);
        leftText.setVisibility(View.GONE);
    }

    /**
     * Shows the left text, hiding the left image.
     */
    public void setLeftText(String text) {
        leftText.setText(text);
        leftText.setVisibility(View.VISIBLE);
        leftImg.setVisibility(View.GONE);
    }

    /**
     * An empty or null text hides the right text.
     */
    public void setRightText(String text) {
        rightText.setText(text);
        rightText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        OnClickListener callback = null;
        int id = v.getId();
        if (id == R.id.common_title_left_img) {
            callback = leftImgCallback;
        } else if (id == R.id.common_title_right_img) {
            callback = rightImgCallback;
        } else if (id == R.id.common_title_left_txt) {
            callback = leftTextCallback;
        } else if (id == R.id.common_title_right_txt) {
            callback = rightTextCallback;
        }

        Context context = getContext();
        if (callback != null) {
            callback.onClick(v);
        } else if (id == R.id.common_title_left_img && context instanceof Activity) {
            // back
            ((Activity) context).finish();
        } else if (context instanceof OnClickListener) {
            ((OnClickListener) context).onClick(v);
        }
    }
}
