/*
 * Draws two bitmaps stacked over the whole view. It fades from a current image to a next one as
 * onPageScrolled reports an offset, and it can pan a wide current image sideways. setCurrentImage
 * decodes resource ids into bitmaps and caches them as soft references that the garbage collector
 * may clear. It also computes the source rectangles that crop each bitmap to the view's shape.
 * scrollPage starts the pan that scrollRunnable drives on the UI thread, and onSizeChanged
 * recomputes the crops after a resize.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.androidquery.util.AQUtility;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoUtilities;

import java.lang.ref.SoftReference;

public class EdoAnimateImage extends View {
	static final String				TAG			= EdoAnimateImage.class.getSimpleName();
	final Paint						paint;
	Bitmap							currentBitmap;
	Bitmap							nextBitmap;
	/**
	 * Blend weight from 0 to 255 for the next image; the current image is drawn with 255 minus it.
	 */
	int								alpha;
	/**
	 * View height divided by width, used to crop each bitmap to the view's shape.
	 */
	float							aspectRatio;
	int								currentResId, nextResId;
	final Rect						currentSrcRect;
	final Rect						nextSrcRect;
	final Rect						destRect;
	final SparseArray<SoftReference<Bitmap>>	bitmapCache;
	/**
	 * Screen width read at construction, not the measured width; it is the crop width of the
	 * current image.
	 */
	int								viewWidth;
	/**
	 * Target for currentSrcRect.left during a pan; scrollStep is the per-frame move of 5 dp.
	 */
	int								scrollLimit;
	int								scrollStep;

	public EdoAnimateImage(Context context) {
		super(context);
		paint = new Paint();
		this.bitmapCache = new SparseArray<SoftReference<Bitmap>>();
		currentSrcRect = new Rect();
		nextSrcRect = new Rect();
		destRect = new Rect();
		viewWidth = EdoUtilities.getScreenWidth(getContext());
		scrollStep = AQUtility.dip2pixel(getContext(), 5);
	}

	public EdoAnimateImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		this.bitmapCache = new SparseArray<SoftReference<Bitmap>>();
		currentSrcRect = new Rect();
		nextSrcRect = new Rect();
		destRect = new Rect();
		viewWidth = EdoUtilities.getScreenWidth(getContext());
		scrollStep = AQUtility.dip2pixel(getContext(), 5);
	}

	/**
	 * Ids of zero or less clear that bitmap. The crops are recomputed on every call even when
	 * neither id changed, and onSizeChanged relies on this to apply a new aspect ratio.
	 */
	public void setCurrentImage(int currentResId, int nextResId) {
		try {
			if( this.currentResId != currentResId || this.nextResId != nextResId ) {
				// A pan in progress stops when either image changes.
				removeCallbacks(this.scrollRunnable);
			}
			if( this.currentResId != currentResId ) {
				this.currentResId = currentResId;
				if( this.currentResId > 0 ) {
					SoftReference<Bitmap> ref = bitmapCache.get(currentResId);
					if( ref != null ) {
						currentBitmap = ref.get();
					} else {
						currentBitmap = null;
					}
					if( currentBitmap == null ) {
						try {
							currentBitmap = BitmapFactory.decodeResource(getResources(), currentResId);
						} catch (OutOfMemoryError e) {
							// After an OutOfMemoryError the splash drawable is decoded instead and
							// cached under the requested id, so later lookups of that id return it
							// while the reference holds.
							currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
						}
						bitmapCache.put(currentResId, new SoftReference<Bitmap>(currentBitmap));
					}
				} else {
					currentBitmap = null;
				}
			}
	
			if( currentBitmap != null ) {
				// A 1600x1000 bitmap in a 1080x720 view with viewWidth 1080 (ratio 0.667) gives
				// left 520, right 1600, height min(720, 1000) = 720, top 140 and bottom 860: the
				// right-most slice, centred vertically.
				currentSrcRect.left = Math.max(currentBitmap.getWidth() - viewWidth, 0);
				currentSrcRect.right = Math.min(currentSrcRect.left + viewWidth, currentBitmap.getWidth());
				int srcHeight = (int) Math.min((currentSrcRect.right - currentSrcRect.left) * aspectRatio, currentBitmap.getHeight());
				currentSrcRect.top = (currentBitmap.getHeight() - srcHeight) / 2;
				currentSrcRect.bottom = currentSrcRect.top + srcHeight;
			}
	
			if( this.nextResId != nextResId ) {
				this.nextResId = nextResId;
				if( this.nextResId > 0 ) {
					SoftReference<Bitmap> ref = bitmapCache.get(nextResId);
					if( ref != null ) {
						nextBitmap = ref.get();
					} else {
						nextBitmap = null;
					}
					if( nextBitmap == null ) {
						try {
							nextBitmap = BitmapFactory.decodeResource(getResources(), nextResId);
							bitmapCache.put(nextResId, new SoftReference<Bitmap>(nextBitmap));
						} catch (OutOfMemoryError e) {
							try {
								nextBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
								bitmapCache.put(nextResId, new SoftReference<Bitmap>(nextBitmap));
							} catch (OutOfMemoryError e1) {
								e1.printStackTrace();
							}
						}
					}
				} else {
					nextBitmap = null;
				}
			}
			if( nextBitmap != null ) {
				nextSrcRect.left = 0;
				nextSrcRect.right = nextBitmap.getWidth();
				// The next image keeps its full width; for the same 1600x1000 bitmap the height is
				// min(about 1066, 1000) = 1000, so top is 0 and nothing is cut.
				int srcHeight = (int) Math.min(nextSrcRect.right * aspectRatio, nextBitmap.getHeight());
				nextSrcRect.top = (nextBitmap.getHeight() - srcHeight) / 2;
				nextSrcRect.bottom = nextSrcRect.top + srcHeight;
			}
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onPageScrolled(int position, float positionOffset) {
		// An offset of 0.5 gives alpha 127, so both images are drawn at about half strength.
		alpha = (int) (255 * positionOffset);
		invalidate();
	}

	/**
	 * Moves the crop right by scrollStep every 30 ms until left reaches scrollLimit, and min keeps
	 * the last step from passing it. A 1600-pixel bitmap, a 1080-pixel viewWidth and a 15-pixel
	 * step give a limit of 520, reached in 35 frames.
	 */
	Runnable	scrollRunnable	= new Runnable() {
		@Override
		public void run() {
			if( scrollLimit > currentSrcRect.left ) {
				currentSrcRect.left = Math.min(currentSrcRect.left + scrollStep, scrollLimit);
				currentSrcRect.right = currentSrcRect.left + viewWidth;
				invalidate();
				postDelayed(this, 30);
			}
		}
	};

	/**
	 * Makes the given id the only image, with no next one, and resets the fade. It then pans from
	 * the bitmap's left edge to the right-most crop; a bitmap no wider than viewWidth gives a
	 * limit of zero or less and no movement.
	 */
	public void scrollPage(int nextResId) {
		alpha = 0;
		setCurrentImage(nextResId, 0);
		currentSrcRect.left = 0;
		if( currentBitmap != null )
			scrollLimit = currentBitmap.getWidth() - viewWidth;
		else
			scrollLimit = 0;
		// Removing pending runs first keeps two copies of the runnable from moving the crop at
		// once.
		removeCallbacks(this.scrollRunnable);
		post(this.scrollRunnable);
	}

	/**
	 * Takes both sizes from the specs as given, whatever their mode. A zero width falls back to a
	 * ratio of 5 to 3 so nothing is divided by zero; the crops are recomputed only in
	 * onSizeChanged.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		destRect.right = width;
		destRect.bottom = height;
		if(width>0){
			aspectRatio = (float) height / width;
		}else{
			aspectRatio = 5.0f/3.0f;
		}		
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		destRect.right = w;
		destRect.bottom = h;
		if(w>0){
			aspectRatio = (float) h / w;
		}else{
			aspectRatio = 5.0f/3.0f;
		}
		setCurrentImage(currentResId, nextResId);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The next image is drawn first, so the current one lies on top at the opposite alpha; at
		// alpha 0 only the current image shows.
		if( nextBitmap != null ) {
			paint.setAlpha(alpha);
			canvas.drawBitmap(nextBitmap, nextSrcRect, destRect, paint);
		}
		if( currentBitmap != null ) {
			paint.setAlpha(255 - alpha);
			canvas.drawBitmap(currentBitmap, currentSrcRect, destRect, paint);
		}
	}

}
