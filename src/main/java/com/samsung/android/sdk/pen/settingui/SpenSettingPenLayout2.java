package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingViewInterface;
import com.samsung.android.sdk.pen.plugin.framework.SpenPluginManager;
import com.samsung.android.sdk.pen.plugin.interfaces.SpenPenInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Pen settings popup panel. It keeps itself inside its anchor area when it becomes visible and
 * when the device configuration changes.
 */
class SpenSettingPenLayout2 extends LinearLayout {

    /**
     * Receives notice when the panel is moved or resized.
     */
    public interface ActionListener {
        void onMoved();

        void onResized();
    }

    /**
     * Receives notice when a popup is shown or hidden.
     */
    public interface PopupListener {
        void onPopup(boolean isShow);
    }

    /**
     * Receives preset list changes. Presets are identified by index.
     */
    public interface PresetListener {
        void onAdded(SpenSettingPenInfo info);

        void onDeleted(int index);

        void onSelected(int index);
    }

    /**
     * Static, so this flag is shared by every instance in the process.
     */
    private static boolean pendingRefresh = false;
    /**
     * Static, so every panel instance reads and writes the same preset list.
     */
    protected static List<PresetItem> presetItems;
    /**
     * Static and shared by all instances. While it is true, no instance runs the preset pass in
     * onVisibilityChanged.
     */
    private static boolean suppressVisibilityAction = false;
    /**
     * Read once at class initialization.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Static, so this state is shared by every instance.
     */
    protected static boolean isInitialized = false;
    protected static float scale = 1.0f;
    /**
     * Still "" when the resource name constants below are built. Those constants are static final
     * and computed once at class initialization, so a later assignment here never changes them.
     */
    protected static String resourcePrefix = "";

    /**
     * Each name is fixed when the class loads, from the prefix value at that moment.
     */
    private static final String popupTitleBgResName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("vienna_popup_title_bg").toString();
    private static final String arrowMaxResName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_arrow_max_normal").toString();
    private static final String popupArrowMinNormalResName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_arrow_min_normal").toString();
    private static final String popupAddBgName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_add").toString();
    private static final String popupAddFocusBgName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_add_focus").toString();
    private static final String popupAddPressBgName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_add_press").toString();
    private static final String popupDividerName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_divider").toString();
    private static final String lineImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_line").toString();
    private static final String popupBgResName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("vienna_popup_bg").toString();
    private static final String popupBg02ResName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("vienna_popup_bg02").toString();
    private static final String pageNumBgName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_page_num_bg").toString();
    private static final String pageNumBgPressName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_page_num_bg_press").toString();
    private static final String pageNumBgFocusName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_page_num_bg_focus").toString();
    protected static final String previewBgResName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_preview_bg").toString();
    private static final String popupArrowLeftNormalResName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_arrow_left_normal").toString();
    private static final String popupArrowLeftPressResName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_arrow_left_press").toString();
    private static final String popupArrowLeftFocusResName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_arrow_left_focus").toString();
    private static final String popupArrowRightNormalResName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_arrow_right_normal").toString();
    private static final String popupArrowRightPressResName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_arrow_right_press").toString();
    private static final String popupArrowRightFocusResName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_arrow_right_focus").toString();
    private static final String plusNormalImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_progress_btn_plus_normal").toString();
    private static final String plusPressImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_progress_btn_plus_press").toString();
    private static final String plusFocusImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_progress_btn_plus_focus").toString();
    private static final String minusNormalImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_progress_btn_minus_normal").toString();
    private static final String minusPressImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_progress_btn_minus_press").toString();
    private static final String minusFocusImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_progress_btn_minus_focus").toString();
    private static final String handleNormalImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("progress_handle_normal").toString();
    private static final String handlePressImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("progress_handle_press").toString();
    private static final String handleFocusImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("progress_handle_focus").toString();
    private static final String progressBgImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("progress_bg").toString();
    private static final String progressShadowImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("progress_shadow").toString();
    private static final String progressBgAlphaImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("progress_bg_alpha").toString();
    private static final String penSettingPreviewAlphaResName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_pensetting_preview_alpha").toString();
    private static final String beautifySwitchOffName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("beautify_switch_off").toString();
    private static final String beautifySwitchOnName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("beautify_switch_on").toString();
    private static final String beautifySwitchThumbName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("beautify_switch_thumb").toString();
    private static final String popupBtnNormalName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_btn_normal").toString();
    private static final String popupBtnFocusName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_btn_focus").toString();
    private static final String popupBtnPressName = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_btn_press").toString();
    private static final String popupBgExpandKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_bg_expand").toString();
    private static final String popupHandlerKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_popup_handler").toString();
    private static final String addImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_add").toString();
    private static final String addPressImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_add_press").toString();
    private static final String addDimImageKey = new StringBuilder(
            String.valueOf(resourcePrefix)).append("snote_add_dim").toString();

    // One row of default setting values per pen type
    private static final int[][] defaultPenSizeTable = new int[][]{
            {11, 2, 5, 8, 1, 15, 70, 11, 0, 1},
            {12, 2, 5, 1, 1, 18, 70, 13, 0, 1},
            {5, 2, 2, 2, 1, 18, 70, 5, 0, 1},
            {6, 2, 3, 3, 1, 12, 70, 6, 0, 1},
            {1, 2, 2, 8, 1, 15, 70, 3, 0, 1},
            {3, 1, 3, 5, 1, 12, 70, 1, 0, 1}
    };

    protected View topBarView;
    protected View bottomBarView;
    protected View bottomToolbar;
    protected View leftToolbarView;
    protected ColorPalette colorPalette;
    protected ColorSlider colorController;
    protected View rightToolbarView;
    protected View advancedPanel;
    protected View advancedLayout;
    protected View alphaIncreaseButton;
    protected View colorDecreaseButton;
    protected View colorRow;
    protected View brushDivider;
    protected View alphaDecreaseButton;
    protected View advancedSettingLayout;
    protected View hintRow;
    protected View layoutRowView;
    protected View closeRow;
    protected View presetRow;
    protected View sliderTrackView;
    protected TextView titleText;
    protected TextView colorLabel;
    protected TextView alphaLabel;
    protected TextView modulationValueText;
    protected ArrayList<PenItem> penItems;
    protected int penCount;
    protected List<SpenSettingPenInfo> presetInfos;
    protected List<SpenSettingPenInfo> penInfos;
    protected SpenPenPresetListAdapter presetAdapter;
    protected ColorChooser colorChooser;
    protected View sizeShadowView;
    protected View sizeProgressView;
    protected View brushContainerView;
    protected int anchorOffsetX;
    protected int anchorOffsetY;
    protected int advancedBaseHeight;
    protected int advancedHeightDelta;
    protected TextView headerText;
    protected Switch beautifySwitch;
    protected ArrayList<ImageButton> colorButtons;
    protected SeekBar cursiveSeekBar;
    protected SeekBar brightnessBar;
    protected SeekBar brightnessSeekBar;
    protected SeekBar modulationSeekBar;
    protected View brushModeRow;
    protected View colorContainer;
    protected View sizeSliderView;
    protected View alphaIconView;
    protected View alphaSliderView;
    protected View alphaShadowView;
    protected View alphaProgressView;
    protected View presetContainer;
    protected Button actionButton;
    protected GridView presetGridView;
    protected TextView sizeValueLabel;
    protected View brushRowView;
    protected View colorBackgroundView;
    protected View advancedSeparator;
    protected View alphaButtonRow;
    protected View closeButtonView;
    protected PenTypeLayout penTypeLayout;
    private PenManager penManager;
    private Timer hideTimer;
    private Timer scrollTimer;
    protected int selectedIndex;
    protected int presetIndex;
    protected ImageView dividerImage;
    protected ImageView handleImage;
    protected ViewGroup brushPanel;
    protected HorizontalScrollView presetScrollView;
    protected ViewGroup contentContainer;
    protected float fullWidthDp;
    protected float compactHeightDp;
    protected int itemSpacing;
    protected int penSize;
    protected float densityScale;
    private int bottomInset;
    private TextView alphaText;
    private Drawable penAlphaDrawable;
    private View advancedHint;
    private boolean advancedSettingShown;
    private RelativeLayout presetLayout;
    protected AdvancedPanel settingPanel;
    protected TextView sizeText;
    protected TextView alphaLabel2;
    protected View bottomPanel;
    protected RelativeLayout bodyLayout;
    protected RelativeLayout bodyLayout2;
    protected LinearLayout footerLayout;
    protected PenPreviewView penPreview;
    protected RelativeLayout magicPenLayout;
    protected ViewGroup bodyContainer;
    protected SeekBar alphaSeekBar2;
    protected SeekBar sizeBar;
    protected GradientDrawable alphaBackground;
    protected GradientDrawable alphaGradient;
    protected GradientDrawable borderBackground;
    protected View dividerView;
    protected View deleteButton;
    /**
     * Starts as 1, the value of Configuration.ORIENTATION_PORTRAIT. It is overwritten on every
     * configuration change.
     */
    private int orientation = 1;
    protected SpenSettingViewInterface viewInterface = null;
    private PopupListener popupListener = null;
    /**
     * Passed to Drawable.setAlpha, which takes values from 0 to 255. 255 is fully opaque.
     */
    protected int alphaValue2 = 255;
    protected int canvasSize = 1080;
    protected boolean isPresetVisible = false;
    protected boolean isPreviewShown = false;
    protected ArrayList<View> presetViews = new ArrayList<>();
    protected int currentPenIndex = 0;
    protected PresetListener presetListener = null;
    protected ActionListener actionListener = null;
    protected int presetOffset = 0;
    /**
     * -2 equals ViewGroup.LayoutParams.WRAP_CONTENT.
     */
    protected int panelHeight = -2;
    protected int panelX = 0;
    protected int panelY = 0;
    protected int selectedPresetIndex = -1;
    /**
     * Stays true until cleared elsewhere. While it is true, configuration changes record the
     * orientation but do not realign the panel.
     */
    protected boolean isFirstLayout = true;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the view must be created on
     * a thread that has a Looper.
     */
    private final Handler hoverHandler = new Handler();
    private int pendingCount = 0;
    private ColorPalette secondaryPalette = null;
    private final int maxWidth;
    private int lastSelectedId;
    private int orientationStore;
    private boolean advancedMode;
    private boolean isPenChanging;
    private boolean isSizeChanging;
    private RelativeLayout brushRow;
    private final Handler handler;
    private final Handler longPressHandler;
    private boolean alphaPlusLongPressed;
    private boolean alphaDownPressed;
    private boolean sizePlusLongPressed;
    private boolean sizeMinusPressed;
    private final SpenPenInterface.ChangeListener penChangeListener;
    private int penChangeCount;
    private boolean advancedEnabled;
    protected final int layoutWidth;
    protected final int layoutMinWidth;
    protected final int titleHeight;
    protected final int bodyPadding;
    protected final int previewHeight;
    protected final int sliderHeight;
    protected final int buttonSize;
    protected final int paletteHeight;
    protected final int presetHeight;
    protected final int advancedHeight;
    protected final int itemMargin;
    protected final int bottomHeight;
    private final SpenPenPresetListAdapter.OnClickPresetItemListener presetClickListener;
    protected boolean presetChanged;
    private final ColorPalette.OnColorChangedListener colorSelectedListener;
    private final ColorSlider.OnSliderChangeListener colorSliderListener;
    Handler delayHandler;
    private final SeekBar.OnSeekBarChangeListener alphaSeekListener;
    private final SeekBar.OnSeekBarChangeListener brushSizeSeekBarListener;
    private final View.OnLongClickListener sizePlusLongClickListener;
    private final View.OnTouchListener brushTouchListener;
    private final View.OnHoverListener brushHoverListener;
    private final View.OnTouchListener sizePlusTouchUpListener;
    private final View.OnLongClickListener sizeMinusLongClickListener;
    private final View.OnTouchListener sizeMinusTouchListener;
    private final View.OnLongClickListener alphaPlusLongClickListener;
    private final View.OnTouchListener alphaPlusTouchListener;
    private final View.OnLongClickListener alphaMinusLongClickListener;
    private final View.OnTouchListener alphaMinusTouchListener;
    private final View.OnClickListener sizePlusClickListener;
    private final View.OnClickListener sizeMinusClickListener;
    private final View.OnClickListener alphaPlusClickListener;
    private final View.OnClickListener alphaMinusClickListener;
    private final View.OnClickListener penButtonClickListener;
    private final View.OnClickListener titleClickListener;
    private final View.OnClickListener presetViewClickListener;
    private final View.OnClickListener colorConfirmListener;
    private final View.OnClickListener panelClickListener;
    private final View.OnClickListener colorPickerClickListener;
    private final View.OnTouchListener panelTouchListener;
    private final View.OnHoverListener hoverBlockListener;
    private final View.OnClickListener advancedClickListener;
    private final View.OnClickListener addPresetClickListener;
    View.OnTouchListener popupTouchListener;
    private final CompoundButton.OnCheckedChangeListener enableCheckedListener;
    private final View.OnClickListener colorButtonClickListener;
    private final SeekBar.OnSeekBarChangeListener cursiveSeekListener;
    private final SeekBar.OnSeekBarChangeListener alphaSeekBarListener;
    private final SeekBar.OnSeekBarChangeListener dummySeekListener;
    private final SeekBar.OnSeekBarChangeListener brightnessSeekBarListener;
    private final View.OnClickListener cursiveIncrementListener;
    private final View.OnClickListener cursiveDecrementListener;
    private final View.OnClickListener dummyIncrementListener;
    private final View.OnClickListener dummyDecrementListener;
    private final View.OnClickListener modulationIncrementListener;
    private final View.OnClickListener modulationDecrementListener;
    private final View.OnClickListener optionFourClickListener;
    private final View.OnClickListener optionEightClickListener;
    private final View.OnClickListener applyClickListener;
    private final View.OnKeyListener brushSizeKeyListener;
    private final View.OnKeyListener alphaKeyListener;
    private final View.OnTouchListener bodyTouchListener;
    private int presetScrollX;
    private boolean colorPanelOpen;
    int defaultSelection;
    private final AdvancedPanel.OnSizeChangeListener advancedHeightListener;
    protected String beautifyPenKey;
    protected String currentPenName;
    private final int[][] penDefaultTable;
    protected DpConverter dpConverter;
    protected LayoutHelper stringResolver;
    private ButtonDrawableHelper imageLoader;
    protected Context context;
    protected RelativeLayout parentLayout;
    protected SpenPluginManager pluginManager;
    protected SpenSettingPenInfo currentPenInfo;
    /**
     * Reused for every anchor check. It must be non-null before the first visibility or
     * configuration callback.
     */
    protected Rect bounds;

    /**
     * Restores the advanced panel when a preset is selected, then pulls the panel back inside the
     * anchor rect if it lies partly outside.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // A NullPointerException from any view used here ends the preset pass silently. The bounds
        // check after this block still runs.
        try {
            // While the shared suppress flag is set, the preset pass is skipped, but repositioning
            // still happens.
            if (!suppressVisibilityAction) {
                for (int i = 0; i < this.presetViews.size(); i++) {
                    if ((this.presetViews.get(i)).isSelected()) {
                        // Only a selected preset view whose id is 1005 restores the advanced
                        // panel. Other selected presets do nothing here.
                        if (this.presetViews.get(i).getId() == 1005) {
                            this.showAdvancedPanel(this.lastSelectedId);
                            this.magicPenLayout.setVisibility(VISIBLE);
                            // A progress of 0 is shown as "1%", with the label placed at 45dp,
                            // 5dp. Any other value keeps its current text and position.
                            if (this.alphaSeekBar2.getProgress() == 0) {
                                this.alphaLabel2.setText("1%");
                                this.alphaLabel2.setX(this.dpConverter.toPixel(45.0F));
                                this.alphaLabel2.setY(this.dpConverter.toPixel(5.0F));
                            }
                            // The alpha is read when the runnable runs, 200 ms later, not when it
                            // is posted. A change to alphaValue2 during that delay is the value
                            // applied.
                            this.delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SpenSettingPenLayout2.this.penAlphaDrawable.setAlpha
                                            (SpenSettingPenLayout2.this.alphaValue2);
                                }
                            }, 200L);
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
        }

        // 0 is View.VISIBLE. Only changes to this view itself trigger the check; visibility
        // changes of ancestors do not.
        if (changedView == this && visibility == 0) {
            int[] location = new int[2];
            this.getLocationOnScreen(location);
            // The anchor rect is refreshed on every show, so a moved or resized anchor is picked
            // up.
            this.bounds.set(this.getAnchorRect());
            // Rect.contains(Rect) is true only when the panel's on-screen rect lies entirely
            // inside the anchor. An empty anchor rect contains nothing, so in that case the panel
            // is always clamped.
            if (!this.bounds.contains(new Rect(location[0],
                    location[1], location[0] + this.getWidth(), location[1] + this.getHeight()))) {
                // Runs only when part of the panel lies outside the anchor rect.
                this.clampWithinScreen();
            }
        }
        // Called after the repositioning, so the superclass sees the panel's corrected position.
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Records the new orientation and, after the first layout, realigns the panel to the refreshed
     * anchor rect.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        try {
            // Stored before the first-layout check, so the orientation stays current even when no
            // realignment happens.
            this.orientation = newConfig.orientation;
            // Before the first layout there is no placement to realign, so only the orientation is
            // stored.
            if (!this.isFirstLayout) {
                this.bounds.set(this.getAnchorRect());
                // An INVISIBLE panel is still realigned. Only a GONE panel is skipped.
                if (this.getVisibility() != GONE) {
                    this.alignToAnchor();
                }
            }
            super.onConfigurationChanged(newConfig);
            // Runs after super so the color chooser gets the canvas size that holds after the
            // change. Both dimensions come from viewInterface, which starts as null.
            if (this.colorChooser != null) {
                this.colorChooser.setCanvasSize(this.viewInterface.getCanvasWidth(),
                        this.viewInterface.getCanvasHeight());
            }
        } catch (NullPointerException e) {
        }

    }

}
