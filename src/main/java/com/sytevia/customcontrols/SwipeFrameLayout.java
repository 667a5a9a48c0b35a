/*
 * Lets the user drag the second child of this layout sideways, either sliding it at half the
 * finger's speed or fading it. It reports progress, completed swipes and taps through
 * OnSwipeCallback. onInterceptTouchEvent takes over a gesture once it turns mostly horizontal past
 * the touch slop, and onTouchEvent then moves the content and decides on release whether the
 * threshold was passed. The flags swiping, swiped, thresholdReached and swipedRight carry the
 * state between events, and halfWidth from onMeasure scales every distance. Release either
 * animates back, with a listener that ends the swipe, or parks the content and posts this Runnable
 * to return it after two seconds.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.androidquery.util.AQUtility;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class SwipeFrameLayout extends FrameLayout implements Runnable{
    
	public static final int ANIMATION_TYPE_X = 0;
    public static final int ANIMATION_TYPE_ALPHA = 1;
    
    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_BOTH = 1;
    public static final int SWIPE_MODE_RIGHT = 2;
    public static final int SWIPE_MODE_LEFT = 3;
    
    /**
     * One of the SWIPE_MODE constants; NONE turns off interception, and RIGHT or LEFT allow only
     * that drag direction from rest.
     */
    int swipeMode = SWIPE_MODE_BOTH;
    int animationType = ANIMATION_TYPE_X;
    /**
     * When true, a completed swipe animates straight back and fires onSwipe at the end; when
     * false, the content stays half out until a tap or the delayed run returns it.
     */
    boolean autoScrollBack = true;
    
    OnSwipeCallback callback;
    
    /**
     * swiped means the last gesture passed the threshold, swiping means the current gesture is
     * moving the content, and swipedRight holds the direction of the last completed swipe.
     */
    boolean swipingRight, swiped, swiping, thresholdReached, swipedRight;
    int touchSlop;
    
    float downX, downY;
    /**
     * Half the measured width, set in onMeasure; the thresholds, the resting offset and the tap
     * zone are all derived from it.
     */
    int halfWidth;
    Rect tempRect;
    
    AnimatorListenerAdapter resetListener;
    View contentView;
    
    public interface OnSwipeCallback {
        void onMove(SwipeFrameLayout downView, boolean rightSwipe, float fraction);
        void onSwipe(SwipeFrameLayout downView, boolean rightSwipe);
        void onClick(SwipeFrameLayout downView);
        void onClickBack(SwipeFrameLayout downView);
    }

    public SwipeFrameLayout(Context context) {
        super(context);
        initAttributes(null);
    }

    public SwipeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public SwipeFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));
        resetListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishSwipe();
                invalidate();
            }
        };
        
        tempRect = new Rect();
        
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    
    @Override
    protected void onAttachedToWindow() {
    	 super.onAttachedToWindow();
    	 // the second child must be the content view to slide
    	 contentView = this.getChildAt(1);
    	
    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
        reset();
        contentView = null;
    }

    public void setCallback(OnSwipeCallback callback) {
        this.callback = callback;
    }
    
    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }
    
    public void setAutoScrollBack(boolean autoScrollback) {
        this.autoScrollBack = autoScrollback;
    }
    
    public void setAnimationType(int animationType) {
        this.animationType = animationType;
    }
    
    public void reset() {
        // Transforms are cleared only when a swipe was completed; a drag in progress keeps its
        // offset but loses its flags.
        if (swiped && contentView != null) {
            contentView.setTranslationX(0.0f);
            contentView.setAlpha(1.0f);
            contentView.scrollTo(0, 0);
        }
        swiped = false;
        swiping = false;
        thresholdReached = false;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean ret = false;
        final int action = MotionEventCompat.getActionMasked(event);
        float thisX = event.getX();
        float thisY = event.getY();
        
        if (isEnabled() && swipeMode != SWIPE_MODE_NONE) {
            switch (action) {
                // Returning false on down lets children still receive the press, and the start
                // point is kept so a later move can be judged.
                case MotionEvent.ACTION_DOWN:
                    downX = thisX;
                    downY = thisY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once the move is horizontal enough, the rest of the gesture is routed to
                    // onTouchEvent.
                    ret = isSwipeGesture(thisX, thisY);
                    break;
                default:
                    ret = super.onInterceptTouchEvent(event);
                    break;
            }
        } else {
            ret = super.onInterceptTouchEvent(event);
        }
        return ret;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);
        float thisX = event.getX();
        float thisY = event.getY();
        float deltaX = thisX - downX;
        float fraction;
        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = thisX;
                downY = thisY;
                // Cancels a scroll-back posted by an earlier release that parked the content.
                AQUtility.removePost(this);
                swiping = false;
                break;
                
            case MotionEvent.ACTION_MOVE:
                swipingRight = deltaX > 0;
                // Passing half the width counts as a swipe with auto scroll back, and a quarter
                // width without it; with a width of 800 that is a 400 or 200 pixel drag.
                if ((swipingRight && (swipeMode == SWIPE_MODE_RIGHT || swipeMode == SWIPE_MODE_BOTH)) ||
                        (!swipingRight && (swipeMode == SWIPE_MODE_LEFT || swipeMode == SWIPE_MODE_BOTH))) {
                    
                    // just pass the first wave
                    if (autoScrollBack)
                        thresholdReached = Math.abs(deltaX) > halfWidth;
                    else
                        thresholdReached = Math.abs(deltaX) > halfWidth / 2;
                    // moving the content horizontally if no conflict
                    if (swiping || isSwipeGesture(thisX, thisY)) {
                        if (swiped) {
                            // A swiped view rests at plus or minus halfWidth/2, so halfWidth is
                            // added to continue from there; with halfWidth 400, swipedRight and a
                            // finger move of -100, deltaX becomes 300 and the content sits at 150.
                            deltaX = swipedRight ? halfWidth + deltaX : -halfWidth + deltaX;
                        }
                        fraction = Math.abs(deltaX) / (float)halfWidth;
                        // The content moves at half the finger distance, and fraction reaches 1
                        // when the adjusted delta equals half the width.
                        moveContent(deltaX / 2, fraction);
                        swiping = true;
                        if (callback != null)
                            callback.onMove(this, swipingRight, fraction);
                    }
                } else if (swiped && ((swipingRight && swipeMode == SWIPE_MODE_LEFT && deltaX < halfWidth) ||
                        (!swipingRight && swipeMode == SWIPE_MODE_RIGHT && deltaX > -halfWidth))) {
                    // Dragging a swiped view back against a one-sided mode only returns it toward
                    // rest, so this release can never count as a new swipe.
                    thresholdReached = false;
                    if (swiping || isSwipeGesture(thisX, thisY)) {
                        // Offsets from the resting point the other way round: a view swiped left
                        // rests at -halfWidth/2, and a rightward finger move brings it toward
                        // zero.
                        deltaX = swipingRight ? -halfWidth + deltaX : halfWidth + deltaX;
                        fraction = Math.abs(deltaX) / (float)halfWidth;
                        moveContent(deltaX / 2, fraction);
                        swiping = true;
                        if (callback != null)
                            callback.onMove(this, swipingRight, fraction);
                    }
                }
                break;
                
            case MotionEvent.ACTION_UP:
                if (swiping) {
                    if (thresholdReached) {
                        swipedRight = deltaX >= 0;
                        if (autoScrollBack) {
                            swiped = true;
                            animateBack();
                        } else {
                            swiped = true;
                            // Parks the content at plus or minus a quarter width with fraction 1,
                            // then schedules run to return it after 2000 ms.
                            moveContent((deltaX < 0 ? -1 : 1) * halfWidth * 0.5f, 1);
                            AQUtility.postDelayed(this, 2000);
                            if (callback != null)
                                callback.onMove(this, swipingRight, 1);
                        }
                    } else {
                        animateBack();
                    }
                } else {
                    if (callback != null) {
                        if (swiped) {
                            // Integer maths gives the tap zone; with halfWidth 400, a tap beyond x
                            // 600 (the right quarter) calls onClickBack, and any other tap returns
                            // the content.
                            if (thisX > halfWidth * 3 / 2) {
                                callback.onClickBack(this);
                            } else {
                                animateBack();
                            }
                        } else {
                            callback.onClick(this);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (deltaX != 0)
                    animateBack();
                break;
    
            default:
                break;
        }
        // Always consuming keeps the down event, so the following moves and the release arrive
        // here.
        return true;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        halfWidth = getMeasuredWidth() / 2;
    }
    
    /**
     * Reports a swipe only when the horizontal distance from the start exceeds both the vertical
     * one and the paging touch slop; both distances are truncated to whole pixels first.
     */
    private boolean isSwipeGesture(float thisX, float thisY) {
        int deltaMoveX = (int)Math.abs(thisX - downX);
        int deltaMoveY = (int)Math.abs(thisY - downY);
        boolean radian = deltaMoveX > deltaMoveY;
        boolean threshold = deltaMoveX > touchSlop;
        return radian && threshold;
    }
    
    private void moveContent(float deltaX, float fraction) {
        if (animationType == ANIMATION_TYPE_ALPHA) {
        	// Alpha mode ignores deltaX; the fraction is capped at 1 so alpha never goes below 0.
        	float alpha = fraction > 1 ? 1 : fraction;
        	ViewHelper.setAlpha(contentView, 1- alpha);
        } else {
        	ViewHelper.setTranslationX(contentView, deltaX);
        }
    }
    
    private void animateBack() {
        
        if (contentView == null)
        	return;
        
        if (animationType == ANIMATION_TYPE_ALPHA) {
            // animate alpha
            if (!autoScrollBack)
                swiped = false;
        	ViewPropertyAnimator.animate(contentView).alpha(1)
            .setDuration(300).setListener(resetListener).start();
        } else {
            if (!autoScrollBack)
                swiped = false;
            // animate back x = 0
        	ViewPropertyAnimator.animate(contentView).translationX(0)
            .setDuration(300).setListener(resetListener).start();
        }
    }
    
    private void finishSwipe() {
        // onSwipe is reported only after the return animation of a swipe made with auto scroll
        // back.
        if (autoScrollBack && swiped) {
            swiped = false;
            if (callback != null)
                callback.onSwipe(this, swipingRight);
        }
        thresholdReached = false;
        swiping = false;
    }

    
    @Override
    public void run() {
        // scroll the content back after the delay posted on release
        if (swiped) animateBack();
    }
    
}
