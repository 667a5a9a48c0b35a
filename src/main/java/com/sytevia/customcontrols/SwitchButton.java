package com.sytevia.customcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.androidquery.util.AQUtility;
import com.sytevia.gear.R;

/**
 * On/off switch: a rounded track, blue when checked and grey when not, with a white knob at the
 * matching end. Clicking toggles it through CompoundButton.
 */
public class SwitchButton extends CompoundButton {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF track = new RectF();
    int onColor;
    int offColor;
    int inset;

    public SwitchButton(Context context) {
        super(context);
        init(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        onColor = context.getResources().getColor(R.color.edo_blue);
        offColor = context.getResources().getColor(R.color.edo_gray_division);
        setClickable(true);
        setMinWidth(AQUtility.dip2pixel(context, 52));
        setMinHeight(AQUtility.dip2pixel(context, 30));
        inset = AQUtility.dip2pixel(context, 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        float radius = h / 2f;
        track.set(0, 0, w, h);
        paint.setColor(isChecked() ? onColor : offColor);
        canvas.drawRoundRect(track, radius, radius, paint);

        float cx = isChecked() ? w - radius : radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, radius, radius - inset, paint);
    }
}
