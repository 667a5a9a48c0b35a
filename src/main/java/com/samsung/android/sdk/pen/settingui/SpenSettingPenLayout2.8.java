package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingViewInterface;
import com.samsung.android.sdk.pen.plugin.framework.SpenPluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class SpenSettingPenLayout2 extends LinearLayout {
    static {
        // Scale starts at 1.0, so 1 / scale in onSizeChanged never divides by zero until it is
        // changed.
        scale = 1.0F;
        suppressVisibilityAction = false;
    }
    
    public interface ActionListener {
        void onMoved();
        void onResized();
    }
    
    public interface PopupListener {
        void onPopup(boolean open);
    }
    
    public interface PresetListener {
        void onAdded(SpenSettingPenInfo penInfo);
        void onDeleted(int index);
        void onSelected(int index);
    }
    
    // Steps the size or alpha slider by one every 20 ms for as long as one of the step flags is set.
    class ProgressRepeater implements Runnable {
        @Override
        public void run() {
            if(SpenSettingPenLayout2.this.isPenChanging) {
                SpenSettingPenLayout2.this.sizeBar.incrementProgressBy(1);

                // canvasSize is recomputed every tick from the shorter canvas side, falling back
                // to 1080 when there is no view interface or the side is 0. This also keeps the
                // division in the size formula away from zero.
                float minSizeScale = SpenSettingPenLayout2.this.penItems.get(SpenSettingPenLayout2.this.selectedIndex).getPenPlugin().getMinSettingValue();
                if(SpenSettingPenLayout2.this.viewInterface != null) {
                    if(SpenSettingPenLayout2.this.viewInterface.getCanvasWidth() < SpenSettingPenLayout2.this.viewInterface.getCanvasHeight()) {
                        SpenSettingPenLayout2.this.canvasSize = SpenSettingPenLayout2.this.viewInterface.getCanvasWidth();
                    }
                    else {
                        SpenSettingPenLayout2.this.canvasSize = SpenSettingPenLayout2.this.viewInterface.getCanvasHeight();
                    }

                    if(SpenSettingPenLayout2.this.canvasSize == 0) {
                        SpenSettingPenLayout2.this.canvasSize = 1080;
                    }
                }
                else {
                    SpenSettingPenLayout2.this.canvasSize = 1080;
                }

				// Size maps from slider steps: (min + progress / 10) * canvasSize / 360. With min
				// 1.0, progress 20 and canvas 1080 it gives (1 + 2) * 1080 / 360 = 9.0, so one
				// step is a tenth of a setting unit.
				SpenSettingPenLayout2.this.currentPenInfo.size = (minSizeScale + SpenSettingPenLayout2.this.sizeBar.getProgress() / 10.0F) * SpenSettingPenLayout2.this.canvasSize / 360.0F;
                SpenSettingPenLayout2.this.penItems.get(SpenSettingPenLayout2.this.selectedIndex).getPenPlugin().setSize(SpenSettingPenLayout2.this.currentPenInfo.size);
                SpenSettingPenLayout2.this.longPressHandler.postDelayed(new SpenSettingPenLayout2.ProgressRepeater(), 20);
            }
            else if(SpenSettingPenLayout2.this.isSizeChanging) {
                SpenSettingPenLayout2.this.sizeBar.incrementProgressBy(-1);

                float minSizeScale = SpenSettingPenLayout2.this.penItems.get(SpenSettingPenLayout2.this.selectedIndex).getPenPlugin().getMinSettingValue();
                if(SpenSettingPenLayout2.this.viewInterface != null) {
                    if(SpenSettingPenLayout2.this.viewInterface.getCanvasWidth() < SpenSettingPenLayout2.this.viewInterface.getCanvasHeight()) {
                        SpenSettingPenLayout2.this.canvasSize = SpenSettingPenLayout2.this.viewInterface.getCanvasWidth();
                    }
                    else {
                        SpenSettingPenLayout2.this.canvasSize = SpenSettingPenLayout2.this.viewInterface.getCanvasHeight();
                    }

                    if(SpenSettingPenLayout2.this.canvasSize == 0) {
                        SpenSettingPenLayout2.this.canvasSize = 1080;
                    }
                }
                else {
                    SpenSettingPenLayout2.this.canvasSize = 1080;
                }

				SpenSettingPenLayout2.this.currentPenInfo.size = (minSizeScale + SpenSettingPenLayout2.this.sizeBar.getProgress() / 10.0F) * SpenSettingPenLayout2.this.canvasSize / 360.0F;
                SpenSettingPenLayout2.this.penItems.get(SpenSettingPenLayout2.this.selectedIndex).getPenPlugin().setSize(SpenSettingPenLayout2.this.currentPenInfo.size);
                SpenSettingPenLayout2.this.longPressHandler.postDelayed(new SpenSettingPenLayout2.ProgressRepeater(), 20);
            }
            else if(SpenSettingPenLayout2.this.alphaPlusLongPressed) {
                SpenSettingPenLayout2.this.alphaSeekBar2.incrementProgressBy(1);
                SpenSettingPenLayout2.this.longPressHandler.postDelayed(new SpenSettingPenLayout2.ProgressRepeater(), 20);
            }
            else if(SpenSettingPenLayout2.this.alphaDownPressed) {
                SpenSettingPenLayout2.this.alphaSeekBar2.incrementProgressBy(-1);
                SpenSettingPenLayout2.this.longPressHandler.postDelayed(new SpenSettingPenLayout2.ProgressRepeater(), 20);
            }

        }
    }
    protected static float scale;
    private static boolean suppressVisibilityAction;
    private boolean advancedMode;
    protected View advancedLayout;
    protected int alphaValue2;
    protected GradientDrawable alphaGradient;
    protected GradientDrawable alphaBackground;
    protected TextView alphaLabel2;
    protected SeekBar alphaSeekBar2;
    private ButtonDrawableHelper imageLoader;
    protected AdvancedPanel colorPanel;
    protected ColorPalette colorPalette;
    protected View dividerView;
    protected GradientDrawable borderBackground;
    protected int canvasSize;
    protected int buttonToolAction;
    protected int pointerToolAction;
    protected List<SpenSettingPenInfo> penInfos;
    private boolean fixedHeightMode;
    protected boolean isPreviewShown;
    protected SpenSettingPenInfo currentPenInfo;
    protected ArrayList<View> presetViews;
    protected ArrayList<ImageButton> colorButtons;
    protected ColorChooser colorChooser;
    protected LayoutHelper stringResolver;
    protected int penCount;
    protected Context context;
    protected PenManager penManager;
    protected int selectedIndex;
    protected ArrayList<PenItem> penItems;
    protected int defaultValue;
    protected Rect bounds;
    protected PenPreviewView penPreview;
    private Timer hideTimer;
    private boolean isSizeChanging;
    private final Handler longPressHandler;
    protected SeekBar cursiveSeekBar;
    private boolean alphaPlusLongPressed;
    private boolean alphaDownPressed;
    private Timer scrollTimer;
    int defaultSelection;
    protected SpenPluginManager pluginManager;
    protected SpenSettingViewInterface viewInterface;
    protected HorizontalScrollView presetScrollView;
    private boolean isPenChanging;
    private final Handler hoverHandler;
    protected ViewGroup presetContainer;
    protected SeekBar brightnessSeekBar;
    protected SeekBar brightnessBar;
    protected SeekBar alphaSeekBar;
    private RelativeLayout brushRow2;
    private RelativeLayout presetLayout;
    protected DpConverter dpConverter;
    private int orientationStore;
    protected SeekBar sizeBar;
    private final Handler handler;
    private int pendingCount;

    {
        viewInterface = null;
        alphaValue2 = 255;
        // 1080 is the fallback canvas size until a view interface reports a nonzero one.
        canvasSize = 1080;
        isPreviewShown = false;
        presetViews = new ArrayList();
        selectedIndex = 0;
        defaultValue = 0;
        handler = new Handler();
        pendingCount = 0;
    }
    
    public void setViewInterface(SpenSettingViewInterface spenSettingViewInterface) {
        if(spenSettingViewInterface != null) {
            // When the listener reports false, preset 5 is removed. That index also sets the
            // static flag in removePresetAt.
            spenSettingViewInterface.setBackgroundColorChangeListener(this, new SpenSettingViewInterface.SpenBackgroundColorChangeListener() {
                @Override
                public void onChanged(boolean spenSettingViewInterface) {
                    if(!spenSettingViewInterface) {
						((SpenSettingPenLayout2) SpenSettingPenLayout2.this).removePresetAt(5);
                    }
                }
            });

            // On the first interface only canvasSize is derived. On a later one the current pen
            // info is pushed to the new interface at once.
            if(viewInterface == null) {
                viewInterface = spenSettingViewInterface;
                if(viewInterface != null) {
                    if(viewInterface.getCanvasWidth() < viewInterface.getCanvasHeight()) {
                        this.canvasSize = viewInterface.getCanvasWidth();
                    }
                    else {
                        this.canvasSize = viewInterface.getCanvasHeight();
                    }

                    if(this.canvasSize == 0) {
                        this.canvasSize = 1080;
                    }
                }
                else {
                    this.canvasSize = 1080;
                }
            }
            else {
                viewInterface = spenSettingViewInterface;
                if(viewInterface != null) {
                    if(currentPenInfo != null){
                        viewInterface.setPenSettingInfo(currentPenInfo);
                    }
                }
            }
            // Runs before the final push below, so the interface gets the pen info as left by the
            // restore.
            restorePenSelection();

			//call back view interface
            if(viewInterface != null) {
				if(currentPenInfo != null){
					viewInterface.setPenSettingInfo(currentPenInfo);
				}
            }
        }
    }
    
    /**
     * Throws for null input or a name the pen manager does not know. Fields of currentPenInfo and
     * selectedIndex are already updated before the early return when the plugin still fails to
     * load.
     */
    public void setPenInfo(SpenSettingPenInfo spenSettingPenInfo) {
        if(spenSettingPenInfo == null) {
            throw new IllegalArgumentException("E_INVALID_ARG : parameter \'settingInfo\' is null.");
        }
        else {
            int penIndex = this.penManager.getPenIndex(spenSettingPenInfo.name);
            if(penIndex < 0) {
                throw new IllegalArgumentException("E_INVALID_ARG : parameter \'SettingPenInfo.name\' is incorrect.");
            }

            this.currentPenInfo.color = spenSettingPenInfo.color;
            this.currentPenInfo.isCurvable = spenSettingPenInfo.isCurvable;
            this.currentPenInfo.name = spenSettingPenInfo.name;
            this.currentPenInfo.size = spenSettingPenInfo.size;
            this.currentPenInfo.advancedSetting = spenSettingPenInfo.advancedSetting;
            this.selectedIndex = penIndex;

            if(this.penItems.get(penIndex).getPenPlugin() == null) {
                // Plugins are loaded lazily. If loading leaves the plugin null, the call returns
                // without touching the UI or the view interface.
                this.penManager.loadPen(this.context, spenSettingPenInfo.name);
                if(this.penItems.get(penIndex).getPenPlugin() == null) {
                    return;
                }
            }

            float minSettingValue = this.penItems.get(this.selectedIndex).getPenPlugin().getMinSettingValue();
			float maxSettingValue = this.penItems.get(this.selectedIndex).getPenPlugin().getMaxSettingValue();

			if(this.viewInterface != null) {
				if(this.viewInterface.getCanvasWidth() < this.viewInterface.getCanvasHeight()) {
					this.canvasSize = this.viewInterface.getCanvasWidth();
				}
				else {
					this.canvasSize = this.viewInterface.getCanvasHeight();
				}

				if(this.canvasSize == 0) {
					this.canvasSize = 1080;
				}
			}
			else {
				this.canvasSize = 1080;
			}

            //keep the size within the range the pen supports
            if(this.canvasSize * maxSettingValue / 360. < this.currentPenInfo.size) {
                this.currentPenInfo.size = (float)(this.canvasSize * maxSettingValue / 360.);
            }

            // Lower bound is checked after the upper one, so if the range is inverted the minimum
            // wins.
            if(this.canvasSize * minSettingValue / 360. > this.currentPenInfo.size) {
                this.currentPenInfo.size = (float)(this.canvasSize * minSettingValue / 360.);
            }

            this.penItems.get(this.selectedIndex).getPenPlugin().setSize(this.currentPenInfo.size);
            this.penItems.get(this.selectedIndex).getPenPlugin().setColor(this.currentPenInfo.color);
            if(this.penItems.get(this.selectedIndex).getPenPlugin().getPenAttribute(1)) {
                // Takes the top byte of the ARGB color as alpha (0..255). It is only updated for
                // pens reporting attribute 1; otherwise the previous alpha stays.
                this.alphaValue2 = spenSettingPenInfo.color >> 24 & 255;
            }

            // The advanced setting is applied to the plugin and the panel only for pens reporting
            // attribute 4.
            if(this.penItems.get(this.selectedIndex).getPenPlugin().getPenAttribute(4)) {
                this.penItems.get(this.selectedIndex).getPenPlugin().setAdvancedSetting(this.currentPenInfo.advancedSetting);
                this.applyAdvancedSetting(this.currentPenInfo.advancedSetting);
            }

            if(!this.penItems.get(this.selectedIndex).isEnabled()) {
                this.penItems.get(this.selectedIndex).setEnabled(true);
            }

            // Every preset view is deselected first so exactly one ends selected. The size check
            // guards against fewer views than pens.
            int i = 0;
            while(i < this.penCount) {
                if(this.presetViews.size() > i && this.presetViews.get(i) != null) {
                    this.presetViews.get(i).setSelected(false);
                }
                ++i;
            }

            // Any Chinese brush variant highlights the single preset of the ChineseBrush entry
            // rather than its own index.
            if(this.isChineseBrush(this.currentPenInfo.name)) {
                this.presetViews.get(this.penManager.getPenIndex("com.samsung.android.sdk.pen.pen.preload.ChineseBrush")).setSelected(true);
            }
            else {
                this.presetViews.get(this.selectedIndex).setSelected(true);
            }

            //sizeBar
            float sizeValue = this.currentPenInfo.size;
            // The bar counts tenths of a setting unit over the pen's range. With min 1 and max 10
            // it gets a max of 90.
            this.sizeBar.setMax(Math.round((maxSettingValue - minSettingValue) * 10));
            // Size is read before setMax and written back after it, so any change made to it while
            // the bar's range is reset is undone.
            this.currentPenInfo.size = sizeValue;

            // This inverts the slider formula. With size 9.0, canvas 1080 and min 1.0: 10 * (9 *
            // 360 / 1080 - 1) = 20.
            int settingIndex = Math.round(10 * (this.currentPenInfo.size * 360 / this.canvasSize - minSettingValue));
            this.sizeBar.setProgress(settingIndex);

            //alphaBackground
            this.alphaBackground.setColor(this.currentPenInfo.color&0xFFFFFF | 255 << 24);
            this.alphaBackground.setAlpha(255);

            //alphaSeekBar2
            this.alphaSeekBar2.setProgress(Math.round(this.alphaValue2 / 255.0F * 99.0F));

            //alphaGradient
            this.alphaGradient.setColor(this.currentPenInfo.color);

            //colorPalette
            this.colorPalette.selectColor(spenSettingPenInfo.color);

            //borderBackground
            this.borderBackground.setColor(this.currentPenInfo.color);

            //redraw the seek bars
            this.cursiveSeekBar.invalidate();
            this.brightnessBar.invalidate();
            this.alphaSeekBar.invalidate();
            this.brightnessSeekBar.invalidate();

            //previewPen
            this.penPreview.setPenType(this.currentPenInfo.name);
            this.penPreview.setStrokeSize(this.currentPenInfo.size);
            this.penPreview.setStrokeColor(this.currentPenInfo.color);
            this.penPreview.setStrokeAdvancedSetting(this.currentPenInfo.advancedSetting);
            this.penPreview.invalidate();

            //colorChooser...
            this.colorChooser.setColor(this.currentPenInfo.color);

            if(this.viewInterface != null) {
                // The interface's own info object is filled and handed back. Nothing is sent when
                // the interface returns null.
                SpenSettingPenInfo penSettingInfo = this.viewInterface.getPenSettingInfo();
                if(penSettingInfo != null) {
                    penSettingInfo.color = this.currentPenInfo.color;
                    penSettingInfo.isCurvable = this.currentPenInfo.isCurvable;
                    penSettingInfo.name = this.currentPenInfo.name;
                    penSettingInfo.size = this.currentPenInfo.size;
                    penSettingInfo.advancedSetting = this.currentPenInfo.advancedSetting;
                    this.viewInterface.setPenSettingInfo(penSettingInfo);
                }
            }

            this.updatePenSelection(spenSettingPenInfo.name);
        }
    }
    
    public void setPresetList(List<SpenSettingPenInfo> spenSettingPenInfo) {
        if(spenSettingPenInfo != null) {
            this.penInfos = spenSettingPenInfo;
        }
    }
    
    public void removePresetAt(int index) {
        // The flag is static, so removing index 5 sets it for every instance of this layout.
        if(index == 5) {
            suppressVisibilityAction = true;
        }
        if(this.presetContainer != null) {

            // Only presets before defaultSelection are removed, and defaultSelection shifts down
            // by one to keep pointing at the same item.
            if(index < defaultSelection) {
                defaultSelection--;
                FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(
                        this.dpConverter.toPixels(240), this.dpConverter.toPixels(75));

                RelativeLayout.LayoutParams brushRow2LayoutParams3 = new RelativeLayout.LayoutParams(
                        this.dpConverter.toPixels(240), this.dpConverter.toPixels(75));
                brushRow2LayoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
                this.brushRow2.setLayoutParams(brushRow2LayoutParams3);
                this.presetContainer.setLayoutParams(containerLayoutParams);
                this.presetLayout = (RelativeLayout) this.presetContainer.getChildAt(0);

                // The previous child takes the removed view's id, so siblings positioned relative
                // to that id still find an anchor.
                int viewId = this.presetLayout.getChildAt(index).getId();
                if (index != 0) {
                    this.presetLayout.removeViewAt(index);
                    this.presetLayout.getChildAt(index -1).setId(viewId);
                } else {
                    // Removing the first preset: the next view is pinned to the parent's left edge
                    // at 69 dp square, taking the first slot.
                    RelativeLayout.LayoutParams layoutParams =
                            new RelativeLayout.LayoutParams(this.dpConverter.toPixels(69), this.dpConverter.toPixels(69));
                    View view = this.presetLayout.getChildAt(index + 1);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    view.setLayoutParams(layoutParams);
                    this.presetLayout.removeViewAt(index);
                }
            }
        }
    }
    
    @Override
    public void setVisibility(int visibility) {
        // Preset images are loaded on the first change to VISIBLE (0) only.
        if(visibility == 0 && !this.imageLoader.loaded) {
            this.imageLoader.load();
        }

        if(this.colorChooser == null || this.colorChooser.popupView == null) {
            return;
        }

        // Closing an open color popup restores the saved tool type actions for types 2 and 1.
        if(this.colorChooser.popupView.isShown()) {
            this.colorChooser.hide();
            if(this.viewInterface != null) {
                this.viewInterface.setToolTypeAction(2, this.buttonToolAction);
                this.viewInterface.setToolTypeAction(1, this.pointerToolAction);
            }
        }

        this.fixedHeightMode = false;
        super.setVisibility(visibility);
    }
    
    private void adjustHeight() {
        // Content heights are in dp. The animation target adds 41 + 200, so 366 gives a 607 dp
        // panel height.
        int contentVisibility = 366;
        if(this.advancedLayout.getVisibility() != View.VISIBLE) {
            contentVisibility = 366;
        }
        else if(this.advancedMode) {
            contentVisibility = 267;
            this.alphaBackground.setColor(0);
            this.alphaGradient.setColor(0);
        }
        else {
            contentVisibility = 428;
        }

        // Steps of 5 px every 4 ms.
        this.animateResize(4, this.getHeight(), this.dpConverter.toPixels(contentVisibility + 41 + 200));
        this.setContentHeight(this.dpConverter.toPixels(contentVisibility));
    }
    
    private void animateScroll(int value, float fromValue, float toValue) {
        // A running scroll animation is cancelled first, because both animations share
        // orientationStore as their step counter.
        if(this.scrollTimer != null) {
            this.scrollTimer.cancel();
        }
        // Each tick moves 2 dp. Ticks are posted to hoverHandler, so scrollTo runs on that
        // handler's thread, not on the Timer thread.
        final float length = this.dpConverter.toPixels(2);
        this.scrollTimer = new Timer();
        this.orientationStore = 0;
        this.scrollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SpenSettingPenLayout2.this.hoverHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ++SpenSettingPenLayout2.this.orientationStore;
                        if(fromValue > toValue) {
                            float fromVal = fromValue - SpenSettingPenLayout2.this.orientationStore * length;
                            if(fromVal > toValue) {
                                SpenSettingPenLayout2.this.presetScrollView.scrollTo((int)fromVal, 0);
                            }
                            else {
                                // Once a step would pass the target, the view lands exactly on
                                // toValue and the timer stops.
                                SpenSettingPenLayout2.this.presetScrollView.scrollTo((int)toValue, 0);
                                if(SpenSettingPenLayout2.this.scrollTimer != null) {
                                    SpenSettingPenLayout2.this.scrollTimer.cancel();
                                    SpenSettingPenLayout2.this.scrollTimer = null;
                                }
                            }
                        }
                        else {
                            float offsetValue = fromValue + SpenSettingPenLayout2.this.orientationStore * length;
                            if(offsetValue < toValue) {
                                SpenSettingPenLayout2.this.presetScrollView.scrollTo((int) offsetValue, 0);
                            }
                            else {
                                SpenSettingPenLayout2.this.presetScrollView.scrollTo((int) toValue, 0);
                                if(SpenSettingPenLayout2.this.scrollTimer != null) {
                                    SpenSettingPenLayout2.this.scrollTimer.cancel();
                                    SpenSettingPenLayout2.this.scrollTimer = null;
                                }
                            }
                        }
                    }
                });
            }
        }, 10, value);
    }
    
    private void animateResize(int value, int fromValue, int toValue) {
        // Any running resize is cancelled because pendingCount is reset and shared.
        if(this.hideTimer != null) {
            this.hideTimer.cancel();
            this.hideTimer = null;
        }

        this.hideTimer = new Timer();
        this.pendingCount = 0;

        this.hideTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SpenSettingPenLayout2.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Grows by 5 px per tick. The last step may overshoot, so the height is
                        // then set exactly to toValue.
                        SpenSettingPenLayout2.this.pendingCount +=  5;
                        if(fromValue >  toValue) {
                            int height = fromValue - SpenSettingPenLayout2.this.pendingCount;
                            SpenSettingPenLayout2.this.setPanelHeight(height);
                            if(height <= toValue) {
                                SpenSettingPenLayout2.this.setPanelHeight(toValue);
                                if(SpenSettingPenLayout2.this.hideTimer!= null) {
                                    SpenSettingPenLayout2.this.hideTimer.cancel();
                                    SpenSettingPenLayout2.this.hideTimer = null;
                                }
                            }
                        }
                        else {
                            int mVal = fromValue + SpenSettingPenLayout2.this.pendingCount;
                            SpenSettingPenLayout2.this.setPanelHeight(mVal);
                            if(mVal >= toValue) {
                                SpenSettingPenLayout2.this.setPanelHeight(toValue);
                                if(SpenSettingPenLayout2.this.hideTimer!= null) {
                                    SpenSettingPenLayout2.this.hideTimer.cancel();
                                    SpenSettingPenLayout2.this.hideTimer = null;
                                }
                            }
                        }
                    }
                });
            }
        }, 10, value);
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // A NullPointerException while closing the popup is swallowed, so super is always called.
        try {
            if(this.colorChooser == null || this.colorChooser.popupView == null) {
                return;
            }

            if(this.colorChooser.popupView.isShown()) {
                this.colorChooser.hide();
                if(this.viewInterface != null) {
                    this.viewInterface.setToolTypeAction(2, this.buttonToolAction);
                    this.viewInterface.setToolTypeAction(1, this.pointerToolAction);
                }
            }
        }
        catch(NullPointerException e) {
        }
        super.onWindowVisibilityChanged(visibility);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            // defaultValue keeps the latest height.
            this.defaultValue = h;
            if(!this.isPreviewShown) {
                this.dpConverter.toPixels(1.0F / scale + 41.0F);
            }

            int minWidth = this.dpConverter.toPixels(250);
            int minHeight = this.dpConverter.toPixels(163);
            // Below 250 x 163 dp the bounds are reset to the anchor rectangle and pulled back
            // inside the screen.
            if(w < minWidth || h < minHeight) {
                this.bounds.set(this.getAnchorRect());
                this.clampWithinScreen();
            }

            // requestLayout is posted rather than called directly, so it runs after the current
            // size change finishes.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    SpenSettingPenLayout2.this.requestLayout();
                }
            });
            super.onSizeChanged(w, h, oldw, oldh);
            return;
        }
        catch(NullPointerException e) {
            return;
        }
    }

    /**
     * Builds the pen manager and caches its pen count and item list; penItems indexes match
     * getPenIndex.
     */
    private void initPenManager(Context pluginManager) {
        this.penManager = new PenManager(this.pluginManager);
        this.penCount = this.penManager.getPenCount();
        this.penItems = this.penManager.getPenItems();
    }
}
