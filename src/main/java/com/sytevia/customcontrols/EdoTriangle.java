/*
 * Filled triangle view whose base sits centred on the bottom edge with the apex above it; the
 * rotation attribute then turns the whole shape about the view's centre. up and down animate the
 * base length between zero and the measured width, one pixel per posted run, rebuilding the path
 * at each step. Each measure rebuilds the path at full width.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.androidquery.util.AQUtility;
import com.sytevia.gear.R;

public class EdoTriangle extends View implements Runnable {

	Paint paint;
	Path path;
	int color;
	float rotation;
	int width;
	int height;
	int targetOffset;
	int currentOffset;
	/**
	 * The apex height is the base length times this sine, so the triangle's height grows in step
	 * with its base.
	 */
	final float angleSin = (float) Math.sin(0.5235987755982988);

	public EdoTriangle(Context context) {
		super(context);
		init(null, null);
	}

	public EdoTriangle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	void init(Context context, AttributeSet attrs) {
		if (context != null && attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs,
					R.styleable.EdoTriangle);
			color = array.getColor(0, Color.BLACK);
			// Rotation is in degrees, read as an integer and applied in onDraw around the view's
			// centre.
			rotation = array.getInt(1, 0);
			array.recycle();
		} else {
			rotation = 0;
			color = Color.BLACK;
		}

		paint = new Paint();
		path = new Path();
		paint.setStyle(Style.FILL);
		paint.setColor(color);
	}

	public void setColor(int color) {
		this.color = color;
		paint.setColor(color);
		invalidate();
	}

	public void up() {
		currentOffset = 0;
		// Uses the width from the last measure, so before the first measure both offsets are 0 and
		// nothing animates.
		targetOffset = width;
		// Removing any pending run first means that calling up or down mid-animation keeps only
		// one animation chain running.
		AQUtility.removePost(this);
		AQUtility.post(this);
	}

	public void down() {
		currentOffset = width;
		targetOffset = 0;
		AQUtility.removePost(this);
		AQUtility.post(this);
	}

	@Override
	public void run() {
		buildPath(currentOffset);
		// Example: with a width of 100, up draws lengths 0, 1, ... 100 over 101 runs, then stops
		// reposting.
		if (currentOffset < targetOffset) {
			currentOffset++;
			AQUtility.post(this);
		} else if (currentOffset > targetOffset) {
			currentOffset--;
			AQUtility.post(this);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		buildPath(width);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(rotation, width / 2, height / 2);
		canvas.drawPath(path, paint);
		canvas.restore();
	}

	private void buildPath(int length) {
		path.reset();
		path.moveTo((width - length) / 2.0f, height);
		path.lineTo((width + length) / 2.0f, height);
		path.lineTo(width / 2, height - length * angleSin);
		path.close();
	}
}
