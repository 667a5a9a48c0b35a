/*
 * A horizontally scrolling AdapterView that attaches only the adapter items overlapping its width
 * and recycles detached children through a queue for reuse in adapter.getView. Touch events feed a
 * GestureDetector: a drag changes scrollPos directly, while a fling or smoothScrollTo starts the
 * Scroller, and each then requests a layout. onLayout does all the moving: it clamps scrollPos to
 * 0..maxScroll, takes the shift from scrollBase, drops offscreen children, fills gaps on both
 * sides, positions the children, then saves scrollPos as scrollBase. Most scroll state is read and
 * written under this view's monitor.
 */
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EdgeEffect;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/* package-local */class SpenHorizontalListView extends AdapterView {
	/**
	 * Called after each drag scroll with the GestureDetector's arguments.
	 */
	public static interface Listener {
		void onScrolll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
	}

	/**
	 * Adapter position just before the leftmost child, and -1 when position 0 is attached; child i
	 * is position firstIndex + 1 + i, and nextIndex is the next position to append on the right.
	 */
	private int firstIndex = -1;
	private int nextIndex = 0;
	/**
	 * True once a scroll reaches 0, false at maxScroll or on touch down; a fling uses it to choose
	 * which edge effect to pull.
	 */
	private boolean atStart;
	protected Scroller scroller;
	private GestureDetector gestureDetector;
	private AdapterView.OnItemSelectedListener onItemSelectedListener;
	private AdapterView.OnItemClickListener onItemClickListener;
	private AdapterView.OnItemLongClickListener onItemLongClickListener;

	private Listener scrollListener;
	private EdgeEffect leftEdgeEffect;
	private EdgeEffect rightEdgeEffect;

	protected ListAdapter adapter;
	/**
	 * Largest allowed scrollPos; it stays Integer.MAX_VALUE until the last adapter item has been
	 * attached.
	 */
	private int maxScroll = Integer.MAX_VALUE;
	/**
	 * X of the leftmost child; it is negative when that child is partly scrolled off the left
	 * edge.
	 */
	private int displayOffset = 0;

	/**
	 * scrollBase is the position the children are laid out for, and scrollPos is the position
	 * wanted at the next layout.
	 */
	protected int scrollBase;
	protected int scrollPos;

	/**
	 * poll returns null when the queue is empty, so the adapter then gets no view to reuse.
	 */
	private final Queue<View> recycledViews = new LinkedList<View>();

	private boolean dataChanged = false;
	@Override public Adapter getAdapter() {
		return getListAdapter();
	}
	@Override public void setAdapter(Adapter adapter) {
		setListAdapter((ListAdapter)adapter);
	}

	public SpenHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resetState();
	}

	protected synchronized boolean isAtStart() {
		return atStart;
	}

	protected synchronized boolean isNotAtStart() {
		return !atStart;
	}

	protected synchronized EdgeEffect getLeftEdgeEffect() {
		return leftEdgeEffect;
	}

	protected synchronized EdgeEffect getRightEdgeEffect() {
		return rightEdgeEffect;
	}

	public void setScrollListener(Listener listener) {
		this.scrollListener = listener;
	}

	/**
	 * Creates a new Scroller and GestureDetector on every call, which drops any running fling; the
	 * edge effects are kept.
	 */
	private synchronized void resetState() {
		firstIndex = -1;
		nextIndex = 0;
		displayOffset = 0;
		scrollBase = 0;
		scrollPos = 0;
		maxScroll = Integer.MAX_VALUE;
		scroller = new Scroller(getContext());
		gestureDetector = new GestureDetector(getContext(), gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
		atStart = false;
		if (leftEdgeEffect == null) {
			leftEdgeEffect = new EdgeEffect(getContext());
		}
		
		if (rightEdgeEffect == null) {
			rightEdgeEffect = new EdgeEffect(getContext());
		}
	}

    @Override public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	@Override public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	/**
	 * Register a callback to be invoked when an item in this
	 * AdapterView has been clicked and held
	 * @param listener
	 *        The callback that will run
	 */
    @Override public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

	public ListAdapter getListAdapter() {
		return adapter;
	}

	@Override public View getSelectedView() {
		return null;
	}

	/**
	 * The new adapter must be non-null, since the observer is registered on it directly.
	 */
	public void setListAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
        this.adapter = adapter;
		this.adapter.registerDataSetObserver(dataSetObserver);
		resetLayout();
	}

	private synchronized void resetLayout() {
		resetState();
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override public void setSelection(int position) {
	}

	/**
	 * Position -1 appends and 0 prepends; the child is measured at most as large as this view, and
	 * its measured width sets its slot.
	 */
	private void attachView(View v, int position) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						  					ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(v, position, params, true);
		v.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.AT_MOST),
						  View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.AT_MOST));
	}

    @Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (adapter == null) {
			return;
		}

		// Rebuilds from position 0 while keeping the scroll: scrollBase becomes 0 and scrollPos
		// the old offset, so an old offset of 300 gives dx = -300 and item 0 is placed at x =
		// -300.
		if (dataChanged) {
			int oldCurrentX = scrollBase;
			resetState();
			removeAllViewsInLayout();
			scrollPos = oldCurrentX;
			dataChanged = false;
		}

		if (scroller.computeScrollOffset()) {
			scrollPos = scroller.getCurrX();
		}

		if (scrollPos <= 0) {
			scrollPos = 0;
			atStart = true;
			scroller.forceFinished(true);
		}

		if (scrollPos >= maxScroll) {
			scrollPos = maxScroll;
			atStart = false;
			scroller.forceFinished(true);
		}

		// Example: scrollBase 100 and scrollPos 130 give dx = -30, so every child moves 30 pixels
		// left.
		int dx = scrollBase - scrollPos;
		// Removal comes first so its views are in the queue for filling; both steps test edges
		// shifted by dx because the children have not moved yet.
		removeOffscreenViews(dx);
		fillEdges(dx);
		positionChildren(dx);
		scrollBase = scrollPos;

		requestLayoutIfScrolling();
	}

	/**
	 * A layout posted for each frame keeps a fling or smoothScrollTo moving until the Scroller
	 * finishes.
	 */
	private void requestLayoutIfScrolling() {
		if (!scroller.isFinished()) {
			post(new Runnable() {
					 @Override public void run() {
						 requestLayout();
					 }
				 });
		}
	}

	private void fillEdges(int dx) {
		View rightView = getChildAt(getChildCount() - 1);
		int rightEdge = rightView != null ? rightView.getRight() : 0;
		fillRight(rightEdge, dx);

		View leftView = getChildAt(0);
		int leftEdge = leftView != null ? leftView.getLeft() : 0;
		fillLeft(leftEdge, dx);
	}

	private void fillRight(int rightEdge, int dx) {
		// Appends until the shifted right edge reaches the width or the adapter runs out.
		while (rightEdge + dx < getWidth() && nextIndex < adapter.getCount()) {
            View newView = adapter.getView(nextIndex, recycledViews.poll(), this);
            if (newView == null)
				break;
            attachView(newView, -1);    
            rightEdge += newView.getMeasuredWidth();

			// maxScroll is set only once the last item is attached; the first branch applies when
			// that item crosses the right edge now but no longer does after the shift.
			if (nextIndex == adapter.getCount() - 1) {
				if ((rightEdge + dx < getWidth()) && (rightEdge > getWidth())) {
					int viewWidth = 72;
					if (SpenContextMenu.getType() == 1) {
						viewWidth = 98;
					}
					maxScroll = ((nextIndex / 2) + 1) * viewWidth;
					DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
					maxScroll = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxScroll, metrics);
					maxScroll += (viewWidth * nextIndex) / 2;
					maxScroll -= getWidth();
				} else {
					// Content end minus view width; example: scrollBase 0, rightEdge 1000 and
					// width 400 give 600.
					maxScroll = (scrollBase + rightEdge) - getWidth();
				}
			}
			if (maxScroll < 0) {
				maxScroll = 0;
			}
			nextIndex++;
		}
	}

	private void fillLeft(int leftEdge, int dx) {
		// firstIndex of 0 or more means items before the leftmost child are still detached.
		while (leftEdge + dx > 0 && firstIndex >= 0) {
            View newView = adapter.getView(firstIndex, recycledViews.poll(), this);
            if (newView == null)
				break;
            attachView(newView, 0);    
            leftEdge -= newView.getMeasuredWidth();
            firstIndex--;
			// Positioning starts at displayOffset, so it moves left by each prepended width.
			displayOffset -= newView.getMeasuredWidth();
		}
	}

	private void removeOffscreenViews(int dx) {
		View leftChild = getChildAt(0);
		// A child whose right edge would reach 0 or less after the shift is recycled, and the
		// offset moves right past it.
		while (leftChild != null && leftChild.getRight() + dx <= 0) {
			displayOffset += leftChild.getMeasuredWidth();
			recycledViews.offer(leftChild);
			removeViewInLayout(leftChild);
			firstIndex++;
			leftChild = getChildAt(0);
		}

		View rightChild = getChildAt(getChildCount() - 1);
		// Dropping right children leaves displayOffset alone, because positioning runs from the
		// left.
		while (rightChild != null && rightChild.getLeft() + dx >= getWidth()) {
			recycledViews.offer(rightChild);
			removeViewInLayout(rightChild);
			nextIndex--;
			rightChild = getChildAt(getChildCount() - 1);
		}
	}

	private void positionChildren(int dx) {
	    int childCount = getChildCount();
	    if (childCount > 0) {
			// Children are laid out edge to edge from the shifted offset, each at top 0 with its
			// measured size.
			displayOffset += dx;
			int leftOffset = displayOffset;
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				int width = child.getMeasuredWidth();
				child.layout(leftOffset, 0, leftOffset + width,
							 child.getMeasuredHeight());
				leftOffset += width;
			}
		}
	}

	public synchronized void smoothScrollTo(int x) {
		// With a duration of 0 the next layout jumps straight to x, which onLayout then clamps.
		scroller.startScroll(scrollPos, 0, x - scrollPos, 0, 0);
		requestLayout();
	}

    @Override public synchronized boolean  dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first, but the detector sees every event as well.
        boolean handled = super.dispatchTouchEvent(ev);
		if (gestureDetector != null) {
	        handled |= gestureDetector.onTouchEvent(ev);
		}
        return handled;
    }

	protected boolean handleFling(MotionEvent e1, MotionEvent e2,
								  final float velocityX, final float velocityY) {
		synchronized(SpenHorizontalListView.this) {
			if (atStart) {
				leftEdgeEffect.onPull(0.3f);
			} else {
				rightEdgeEffect.onPull(0.3f);
			}
			// The velocity is negated because a finger moving right scrolls toward position 0; the
			// fling is limited to 0..maxScroll.
			scroller.fling(scrollPos, 0, (int)-velocityX, 0, 0, maxScroll, 0, 0);
		}
		requestLayout();
		return true;
	}

	private void releaseEdges() {
		atStart = false;
		leftEdgeEffect.onRelease();
		rightEdgeEffect.onRelease();
	}

	/**
	 * Touch down stops any fling so the list holds still under the finger; returning true lets the
	 * detector follow the rest of the gesture.
	 */
	protected synchronized boolean handleDown(MotionEvent e) {
		releaseEdges();
		scroller.forceFinished(true);
		return true;
	}

	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override public boolean onDown(MotionEvent e) {
			return handleDown(e);
		}

		@Override public boolean onFling(MotionEvent e1, MotionEvent e2,
										 final float velocityX, final float velocityY) {
			return handleFling(e1, e2, velocityX, velocityY);
		}

		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			synchronized(SpenHorizontalListView.this) {
				int childCount = getChildCount();
				for (int i = 0; i < childCount; i++) {
				    getChildAt(i).setPressed(false);
				}

				// Update the control
				scrollPos += (int) distanceX;
				if (scrollPos <= 0) {
					atStart = true;
					if (leftEdgeEffect != null) {
						leftEdgeEffect.onPull(0.3f);
					}
				}
				if (scrollPos >= maxScroll) {
					atStart = false;
					if (rightEdgeEffect != null) {
						rightEdgeEffect.onPull(0.3f);
					}
				}
			}
			requestLayout();
			if (scrollListener != null) {
				scrollListener.onScrolll(e1, e2, distanceX, distanceY);
			}

			return true;
		}

		@Override public boolean onSingleTapConfirmed(MotionEvent e) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (hitTest(e, child)) {
					if (onItemClickListener != null) {
						// The index maps to the adapter position firstIndex + 1 + i.
						onItemClickListener.onItemClick(SpenHorizontalListView.this, child,
														firstIndex + 1 + i,
														adapter.getItemId(firstIndex + 1 + i));
					}		
					if (onItemSelectedListener != null) {
						onItemSelectedListener.onItemSelected(SpenHorizontalListView.this, child,
														firstIndex + 1 + i,
														adapter.getItemId(firstIndex + 1 + i));
					}		
					break;
				}
			}

			return true;
		}

		@Override public void onLongPress(MotionEvent e) {
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				if (hitTest(e, child)) {
					if (onItemLongClickListener != null) {
						onItemLongClickListener.onItemLongClick(SpenHorizontalListView.this, child,
														firstIndex + 1 + i,
														adapter.getItemId(firstIndex + 1 + i));
					}
					break;
				}
			}
		}

		// Compares the view's on-screen rectangle with the raw screen point, so parent offsets do
		// not matter.
		private boolean hitTest(MotionEvent e, View view) {
			Rect r = new Rect();
			int[] l = new int[2];
			view.getLocationOnScreen(l);
			r.set(l[0], l[1], l[0] + view.getWidth(), l[1] + view.getHeight());
			return r.contains((int)e.getRawX(), (int)e.getRawY());
		}
	};

	private final DataSetObserver dataSetObserver = new DataSetObserver() {

        // Defers the rebuild to onLayout, which keeps the scroll offset; onInvalidated below
        // resets to the start instead.
        @Override public void onChanged() {
           synchronized(SpenHorizontalListView.this) {
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override public void onInvalidated() {
			resetLayout();
			invalidate();
			requestLayout();
        }

	};
}
