package com.sytevia.customcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that clips its content to a rounded shape (a circle for a square view) and can show
 * it in black and white.
 */
public class EdoImageView2 extends ImageView {
    boolean radiusEnabled = true;
    boolean blackWhite;
    Path clipPath = new Path();
    RectF bounds = new RectF();

    public EdoImageView2(Context context) {
        super(context);
    }

    public EdoImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rounded clipping is on by default.
     */
    public void enableRadius(boolean enable) {
        radiusEnabled = enable;
        invalidate();
    }

    /**
     * Black and white draws the image with zero saturation.
     */
    public void setBlackWhite(boolean enable) {
        blackWhite = enable;
        if (enable) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            clearColorFilter();
        }
    }

    public boolean getBlackWhite() {
        return blackWhite;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radiusEnabled && getWidth() > 0 && getHeight() > 0) {
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            bounds.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
