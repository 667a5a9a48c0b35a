package com.sytevia.customcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.sytevia.gear.R;

/**
 * A circle filled with a sweep gradient that keeps turning. The speed is in degrees per frame;
 * a negative speed turns it the other way.
 */
public class EdoCircleAnimateView extends View {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float speed = 2f;
    float angle;
    int gradientWidth;
    int gradientHeight;

    public EdoCircleAnimateView(Context context) {
        super(context);
    }

    public EdoCircleAnimateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpped() {
        return speed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        float cx = w / 2f;
        float cy = h / 2f;
        if (w != gradientWidth || h != gradientHeight) {
            gradientWidth = w;
            gradientHeight = h;
            int color = getResources().getColor(R.color.edo_blue);
            paint.setShader(new SweepGradient(cx, cy, new int[] { color, Color.WHITE, color }, null));
        }
        canvas.save();
        canvas.rotate(angle, cx, cy);
        canvas.drawCircle(cx, cy, Math.min(cx, cy), paint);
        canvas.restore();

        angle = (angle + speed) % 360;
        postInvalidateDelayed(30);
    }
}
