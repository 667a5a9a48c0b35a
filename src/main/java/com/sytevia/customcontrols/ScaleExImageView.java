/*
 * Image view that scales its drawable so that its width fills the view, using the same factor
 * vertically, by setting a fresh image matrix in each onDraw. setImageResource decodes the bitmap
 * itself and, after running out of memory, retries at smaller sample sizes. Drawing uses a
 * software layer plus an alpha layer that is saved and restored around the base draw.
 */
package com.sytevia.customcontrols;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ScaleExImageView extends ImageView {

	Matrix matrix;

	public ScaleExImageView(Context context) {
		super(context);
		init(null);
	}

	public ScaleExImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public ScaleExImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	@Override
	public void setImageResource(int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Tries inSampleSize 0, 2, 4 and 8 in turn; if 8 also runs out of memory, the next value
		// is 16, the loop ends and no image is set. Any other exception stops the loop at once.
		while (opt.inSampleSize < 10) {
			try {
				super.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), resId, opt));
				break;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			} catch (OutOfMemoryError e) {
				// inSampleSize starts at 0, so doubling needs a base of 1
				opt.inSampleSize = Math.max(1, opt.inSampleSize) * 2;
			}
		}
	}

	@SuppressLint("NewApi")
	private void init(AttributeSet attrs) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int backupCount = canvas.saveLayerAlpha(0f, 0f, canvas.getWidth(),
				canvas.getHeight(), 255, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

		Drawable drawable = getDrawable();

		if (drawable != null) {

			int width = this.getWidth();
			Rect rect = drawable.getBounds();
			Matrix m = getImageMatrix();
			matrix.set(m);
			// 水平拉伸图片
			float scaleX = ((float) width) / (rect.right - rect.left);
			// Example: a view 600 px wide and drawable bounds 300 px wide give a factor of 2 on
			// both axes.
			matrix.setScale(scaleX, scaleX);
			setImageMatrix(matrix);
		}

		super.onDraw(canvas);

		canvas.restoreToCount(backupCount);

	}
}
