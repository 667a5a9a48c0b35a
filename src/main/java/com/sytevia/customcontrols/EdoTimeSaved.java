/*
 * Horizontal bar chart with one row per EdoCompletedSum. Each row draws the item's title, a bar
 * whose length is proportional to timeSaved, and the completedCount just past the bar's end.
 * setData stores the list, raises the largest timeSaved if needed and recomputes the pixels per
 * unit, then requests a new layout so onMeasure can size the height to the row count. Until
 * setData is called, two default items are drawn.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.androidquery.util.AQUtility;
import com.sytevia.account.EdoCompletedSum;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.List;

public class EdoTimeSaved extends View {
	static final String TAG = EdoTimeSaved.class.getSimpleName();
	List<EdoCompletedSum> data;
	Paint paint;
	int titleColor;
	int barColor;
	int countColor;
	int axisColor;
	int textY;
	int labelOffset;
	int barHeight;
	int leftPadding;
	int itemHeight;
	int viewWidth;
	int measuredHeight;

	float scale;
	/**
	 * Largest timeSaved seen so far. It starts at 4 and is only ever raised, so values up to 4 all
	 * share one scale, and a later list with smaller values still scales against an earlier,
	 * larger maximum.
	 */
	int maxTimeSaved = 4;

	public EdoTimeSaved(Context context) {
		super(context);
		init(context);
	}

	public EdoTimeSaved(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EdoTimeSaved(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		Resources resource = context.getResources();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(resource.getDimension(R.dimen.font_size_small_x));

		axisColor = resource.getColor(R.color.edo_gray_normal_text);
		titleColor = resource.getColor(R.color.edo_gray_normal_text);
		barColor = Color.rgb(142, 204, 51);
		countColor = Color.rgb(188, 212, 35);
		itemHeight = (int) resource.getDimension(R.dimen.item_height);
		leftPadding = (int) resource.getDimension(R.dimen.margin_s_x);
		// Initial scale, replaced in setData by pixels per unit of timeSaved.
		scale = (int) resource.getDimension(R.dimen.margin_m);
		textY = (int) resource.getDimension(R.dimen.margin_l);
		labelOffset = (int) resource.getDimension(R.dimen.margin_s_x);
		barHeight = (int) resource.getDimension(R.dimen.margin_m);
		
		data = new ArrayList<EdoCompletedSum>();
		data.add(new EdoCompletedSum());
		data.add(new EdoCompletedSum());
	}

	/**
	 * The list is kept by reference rather than copied, and it must not be null because the loop
	 * below walks it at once.
	 */
	public void setData(List<EdoCompletedSum> data) {
		this.data = data;
		
		for(EdoCompletedSum item : data){
			if(maxTimeSaved < item.timeSaved){
				maxTimeSaved = item.timeSaved;
			}
		}
		
		// A width below 10 px means the view has not been measured yet, so the screen width is
		// used instead. Example: with a width of 1080 px and 50 dp converting to 150 px, 930 px
		// remain, and a maximum of 4 gives 232.5 px per unit.
		if(viewWidth<10){
			scale = (float)(EdoUtilities.getScreenWidth(getContext()) - AQUtility.dip2pixel(getContext(), 50))/maxTimeSaved;
		}else{
			scale = (float)(viewWidth - AQUtility.dip2pixel(getContext(), 50))/maxTimeSaved;
		}

		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measureMode = MeasureSpec.getMode(heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		if (measureMode == MeasureSpec.AT_MOST
				|| measureMode == MeasureSpec.UNSPECIFIED) {
			// Example: three items with an itemHeight of 48 px measure 144 px tall; an empty list
			// still takes the height of one row.
			if (data != null && data.size() != 0) {
				measuredHeight = itemHeight * data.size();
			} else {
				measuredHeight = itemHeight;
			}

			setMeasuredDimension(viewWidth, measuredHeight);
		} else {
			// An exact height is kept as given.
			measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(viewWidth, measuredHeight);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (data != null && data.size() != 0) {
			canvas.save();
			for (EdoCompletedSum item : data) {
				if (EdoApplication.DEBUG && TextUtils.isEmpty(item.title)) {
					EdoLog.e(TAG, "title is empty");
				}
				paint.setColor(titleColor);
				// A null title is drawn as the fixed text "ABC".
				canvas.drawText(item.title == null ? "ABC" : item.title,
						labelOffset + leftPadding, textY, paint);
				int top = textY + leftPadding;
				paint.setColor(barColor);
				// The bar's right end is kept at least barHeight from the left edge, so an item
				// with no time saved still shows a short stub.
				float endX = Math.max(scale * (float) item.timeSaved, barHeight);
				canvas.drawRect(labelOffset, top, endX, top + barHeight, paint);

				paint.setColor(countColor);
				canvas.drawText("" + item.completedCount, endX + 10, top
						+ barHeight, paint);
				// Shifting the canvas by one row moves the next item down; the save and restore
				// around the loop undo the total shift before the axis is drawn.
				canvas.translate(0, itemHeight);
			}
			canvas.restore();
			paint.setColor(axisColor);
			// The axis strip at the left edge runs from the top to the full measured height and is
			// not affected by the row translations.
			canvas.drawRect(0, 0, labelOffset, measuredHeight, paint);
		} else {
			paint.setColor(Color.BLACK);
			canvas.drawText("No tasks", 0, textY, paint);
		}
	}
}
