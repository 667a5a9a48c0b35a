/*
 * Bitmap drawable that draws its image as a single-colour silhouette: the bitmap's alpha shape is
 * filled with the colour set through setColor, and the bitmap's own colours are not shown.
 */
package com.sytevia.customcontrols;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class IconDrawable extends BitmapDrawable {
    static final String TAG = IconDrawable.class.getSimpleName();
    Paint paint;
    PorterDuffXfermode xfermode;
    Rect srcRect;

    public IconDrawable(Resources res, int iconResource) {
        super(res, BitmapFactory.decodeResource(res, iconResource));
        init();
    }

    public IconDrawable(Resources res, Bitmap b) {
        super(res, b);
        init();
    }

    public IconDrawable(Resources res, String filepath) {
        super(res, filepath);
        init();
    }

    private void init() {
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        paint = new Paint();

        // The bitmap must exist when the drawable is built, because its size is read here to form
        // a source rectangle covering the whole image.
        Bitmap bitmap = getBitmap();
        srcRect = new Rect();
        srcRect.right = bitmap.getWidth();
        srcRect.bottom = bitmap.getHeight();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect dstRect = getBounds();
        // Drawing happens in an offscreen layer, so the DST_IN step below masks only the colour
        // rectangle and not what the canvas already held.
        int saveCount = canvas.saveLayer(0, 0, dstRect.right, dstRect.bottom,
                paint, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                        | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                        | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                        | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        Bitmap b = getBitmap();

        canvas.drawRect(dstRect, paint);
        paint.setXfermode(xfermode);
        // DST_IN keeps the colour already in the layer only where the bitmap is opaque, scaled by
        // its alpha, which cuts the rectangle down to the icon's shape.
        canvas.drawBitmap(b, srcRect, dstRect, paint);
        // Cleared so that the next drawRect paints plain colour again.
        paint.setXfermode(null);
        canvas.restoreToCount(saveCount);
    }
}
