// Stand-in for the Samsung Pen SDK's SpenObjectStroke: a line written on a page, its points and the pen colour and size it was written with.
package com.samsung.android.sdk.pen.document;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class SpenObjectStroke extends SpenObjectBase {
	private final ArrayList<PointF> points = new ArrayList<PointF>();
	private final int color;
	private final float penSize;

	public SpenObjectStroke(int color, float penSize) {
		super(TYPE_STROKE);
		this.color = color;
		this.penSize = penSize;
	}

	public void addPoint(float x, float y) {
		points.add(new PointF(x, y));
	}

	public List<PointF> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public float getPenSize() {
		return penSize;
	}

	/** The box round the points, widened by half the pen's size. */
	public RectF getRect() {
		RectF rect = new RectF(points.get(0).x, points.get(0).y, points.get(0).x, points.get(0).y);
		for (PointF point : points) {
			rect.union(point.x, point.y);
		}
		rect.inset(-penSize / 2, -penSize / 2);
		return rect;
	}
}
