/*
 * Erases pixels from a bitmap by drawing the finger's path with a round-capped stroke in CLEAR
 * mode, which turns every pixel the stroke covers transparent. setBitmap must come before
 * updateStroke or endStroke, because both draw on the canvas it creates. beginStroke seeds the
 * points, updateStroke draws quadratic segments between successive midpoints, and endStroke closes
 * with a straight line to the final point. Each drawing call writes the touched area, padded by
 * half the stroke width plus one pixel, into updateArea.
 */
package com.samsung.android.sdk.pen.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;

/* package */ class EraserStroke
{
	/**
	 * Most recent touch point; it is the control point of the next quadratic segment.
	 */
	private float lastX;
	private float lastY;
    /**
     * Where the next segment starts; after each update this is the last midpoint, so segments join
     * end to end.
     */
    private float startX;
    private float startY;
    private float midX;
	private float midY;

    private Path path = null;
	private Paint paint = null;
	private Canvas canvas = null;

	private float strokeWidth = 20.0f;

    public EraserStroke()
    {
    	paint = new Paint();
    	paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(strokeWidth);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        path = new Path();
        path.incReserve(3);
    }

    /**
     * Only seeds the point state; nothing is drawn and updateArea is left unchanged.
     */
    public void beginStroke(MotionEvent event, RectF updateArea)
    {
    	lastX = event.getX();
    	lastY = event.getY();

        startX = lastX;
        startY = lastY;
		midX = lastX;
		midY = lastY;
    }

	public void updateStroke(MotionEvent event, RectF updateArea)
	{
		float dx = Math.abs(event.getX() - lastX);
		float dy = Math.abs(event.getY() - lastY);

		float widthAdj = 1.0f;
		float strokeWidth = getStrokeWidth();

		// lastX and lastY are not updated on this early return, so tiny moves add up until one
		// axis passes one pixel.
		if (dx < widthAdj && dy < widthAdj)
		{
			return;
		}

		// The path holds only the new segments, because earlier ones are already in the bitmap.
		path.rewind();
		path.moveTo(startX, startY);

		int histSize = event.getHistorySize();
		for (int i = 0; i < histSize; ++i)
		{
			float x1 = event.getHistoricalX(i);
			float y1 = event.getHistoricalY(i);

			// Example: last point (0,0) and next sample (10,4) give a curve with control (0,0)
			// that ends at (5,2).
			midX = (lastX + x1) / 2.0f;
			midY = (lastY + y1) / 2.0f;

			path.quadTo(lastX, lastY, midX, midY);

			lastX = x1;
			lastY = y1;
		}

		float x = event.getX();
		float y = event.getY();

		midX = (x + lastX) / 2.0f;
		midY = (y + lastY) / 2.0f;

		path.quadTo(lastX, lastY, midX, midY);

		canvas.drawPath(path, paint);

		// Example: with a stroke width of 20, the bounds grow by 11 on every side.
		path.computeBounds(updateArea, false);
		float invalidateRad = strokeWidth / 2.0f + widthAdj;

		updateArea.set(updateArea.left - invalidateRad,
			updateArea.top - invalidateRad,
			updateArea.right + invalidateRad,
			updateArea.bottom + invalidateRad);

		// The next update starts where this curve ended.
		startX = midX;
		startY = midY;
		lastX = event.getX();
		lastY = event.getY();
	}

	public void endStroke(MotionEvent event, RectF updateArea)
    {
		float strokeWidth = getStrokeWidth();

		path.rewind();

		path.moveTo(startX, startY);
		path.lineTo(event.getX(), event.getY());
		canvas.drawPath(path, paint);

		path.computeBounds(updateArea, false);

		float invalidateRad = strokeWidth / 2.0f + 1.0f;
		updateArea.set(updateArea.left - invalidateRad,
				updateArea.top - invalidateRad,
				updateArea.right + invalidateRad,
				updateArea.bottom + invalidateRad);
	}

    public void setBitmap(Bitmap bitmap)
    {
    	// Creates a new Canvas on each call, and later strokes draw into this bitmap.
    	canvas = new Canvas(bitmap);
    }

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;

		if (paint != null) {
			paint.setStrokeWidth(this.strokeWidth);
		}
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

    /**
     * After release no drawing call can work, but setStrokeWidth still can because it checks paint
     * for null.
     */
    public void release()
    {
        paint = null;
        path = null;
        canvas = null;
    }
}
