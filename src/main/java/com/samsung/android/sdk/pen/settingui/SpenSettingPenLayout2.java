/*
 * Builds and runs a floating pen settings panel entirely in code: a header with title and buttons,
 * a scrolling body with the pen preview, a sideways-scrolling row of pen buttons, beautify and
 * brush mode rows, size, alpha and four advanced sliders, a color palette with a gradation slider,
 * and below it a preset tab with a preset grid. The constructor sets up the pen manager first;
 * loadPresets then builds every view through initLayout, and bindListeners wires the listeners
 * only after the views exist. A pen choice, whether from selectPenView, setPenInfo or a preset
 * pick, flows into currentPenInfo, then the pen plugin, penPreview and
 * viewInterface.setPenSettingInfo. updatePenSelection and clampBodyHeight then size the body to
 * suit that pen. Static fields such as presetItems, scale, resourcePrefix and colorPickerShowing
 * are shared by all instances, and destroy clears them for all of them.
 */
package com.samsung.android.sdk.pen.settingui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingViewInterface;
import com.samsung.android.sdk.pen.plugin.framework.SpenPluginManager;
import com.samsung.android.sdk.pen.plugin.interfaces.SpenPenInterface;
import com.samsung.android.sdk.pen.util.SpenFont;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every view is created in code. initLayout stacks the header, the body and the 200 dp preset area
 * vertically at 329 dp wide.
 */
class SpenSettingPenLayout2 extends LinearLayout {


    /**
     * Callback type kept in actionListener; destroy sets that field back to null.
     */
    public interface ActionListener {
        void onMoved();

        void onResized();
    }


    /**
     * panelClickListener calls onPopup(true) for popupShowButton and onPopup(false) for
     * popupHideButton, and only when a listener has been set.
     */
    public interface PopupListener {
        void onPopup(boolean isShow);
    }


    /**
     * Receives preset events: onAdded gets currentPenInfo after a new preset is appended,
     * onDeleted gets the removed index and onSelected gets the picked index.
     */
    public interface PresetListener {
        void onAdded(SpenSettingPenInfo info);

        void onDeleted(int index);

        void onSelected(int index);
    }


    private static boolean pendingRefresh = false;

    /**
     * Static, so one preset list serves every instance. loadPresets replaces it,
     * addPresetClickListener caps it at 36 entries, and destroy releases every item and sets it to
     * null for all instances.
     */
    protected static List<PresetItem> presetItems;

    /**
     * Static flag set by removePresetAt(5). Once it is true, onVisibilityChanged skips the step
     * that puts the panel back into magic pen mode, in every instance.
     */
    private static boolean suppressVisibilityAction = false;

    /**
     * Read once, at class load. createPreviewPanel compares it with VERSION_JELLYBEAN to pick
     * which background setter to call.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;


    /**
     * Static, so it is shared by all instances. It is set when action 13 opens the picker and
     * cleared by the confirm, close and destroy paths.
     */
    protected static boolean colorPickerShowing = false;

    /**
     * Static screen ratio, overwritten by each constructor. Strip heights such as 1f / scale dp
     * shrink as it grows: a scale of 2 gives a 0.5 dp strip.
     */
    protected static float scale = 1.0f;

    /**
     * Prefix added to the drawable names below. Those names are concatenated when the class loads,
     * so a later change only reaches names built at run time, such as the brush mode images.
     * destroy sets it to null, and createBrushModeRow checks for that.
     */
    protected static String resourcePrefix = "";


    /**
     * The names from here on are built once, at class load, from resourcePrefix and a fixed image
     * name; imageLoader or dpConverter turns each one into a drawable.
     */
    private static final String popupTitleBgResName = resourcePrefix + "vienna_popup_title_bg";

    private static final String arrowMaxResName = resourcePrefix + "snote_popup_arrow_max_normal";

    private static final String popupArrowMinNormalResName = resourcePrefix + "snote_popup_arrow_min_normal";

    private static final String popupAddBgName = resourcePrefix + "snote_popup_add";

    private static final String popupAddFocusBgName = resourcePrefix + "snote_popup_add_focus";

    private static final String popupAddPressBgName = resourcePrefix + "snote_popup_add_press";

    private static final String popupDividerName = resourcePrefix + "snote_popup_divider";

    private static final String lineImageKey = resourcePrefix + "snote_popup_line";

    private static final String popupBgResName = resourcePrefix + "vienna_popup_bg";

    private static final String popupBg02ResName = resourcePrefix + "vienna_popup_bg02";

    private static final String pageNumBgName = resourcePrefix + "snote_page_num_bg";

    private static final String pageNumBgPressName = resourcePrefix + "snote_page_num_bg_press";

    private static final String pageNumBgFocusName = resourcePrefix + "snote_page_num_bg_focus";

    protected static final String previewBgResName = resourcePrefix + "snote_popup_preview_bg";

    private static final String popupArrowLeftNormalResName = resourcePrefix + "snote_popup_arrow_left_normal";

    private static final String popupArrowLeftPressResName = resourcePrefix + "snote_popup_arrow_left_press";

    private static final String popupArrowLeftFocusResName = resourcePrefix + "snote_popup_arrow_left_focus";

    private static final String popupArrowRightNormalResName = resourcePrefix + "snote_popup_arrow_right_normal";

    private static final String popupArrowRightPressResName = resourcePrefix + "snote_popup_arrow_right_press";

    private static final String popupArrowRightFocusResName = resourcePrefix + "snote_popup_arrow_right_focus";

    private static final String plusNormalImageKey = resourcePrefix + "snote_popup_progress_btn_plus_normal";

    private static final String plusPressImageKey = resourcePrefix + "snote_popup_progress_btn_plus_press";

    private static final String plusFocusImageKey = resourcePrefix + "snote_popup_progress_btn_plus_focus";

    private static final String minusNormalImageKey = resourcePrefix + "snote_popup_progress_btn_minus_normal";

    private static final String minusPressImageKey = resourcePrefix + "snote_popup_progress_btn_minus_press";

    private static final String minusFocusImageKey = resourcePrefix + "snote_popup_progress_btn_minus_focus";

    private static final String handleNormalImageKey = resourcePrefix + "progress_handle_normal";

    private static final String handlePressImageKey = resourcePrefix + "progress_handle_press";

    private static final String handleFocusImageKey = resourcePrefix + "progress_handle_focus";

    private static final String progressBgImageKey = resourcePrefix + "progress_bg";

    private static final String progressShadowImageKey = resourcePrefix + "progress_shadow";

    private static final String progressBgAlphaImageKey = resourcePrefix + "progress_bg_alpha";

    private static final String penSettingPreviewAlphaResName = resourcePrefix + "snote_popup_pensetting_preview_alpha";

    private static final String beautifySwitchOffName = resourcePrefix + "beautify_switch_off";

    private static final String beautifySwitchOnName = resourcePrefix + "beautify_switch_on";

    private static final String beautifySwitchThumbName = resourcePrefix + "beautify_switch_thumb";

    private static final String popupBtnNormalName = resourcePrefix + "snote_popup_btn_normal";

    private static final String popupBtnFocusName = resourcePrefix + "snote_popup_btn_focus";

    private static final String popupBtnPressName = resourcePrefix + "snote_popup_btn_press";

    /**
     * Not final: the static block further down rebuilds this name and popupHandlerKey from
     * resourcePrefix.
     */
    private static String popupBgExpandKey = resourcePrefix + "snote_popup_bg_expand";

    private static String popupHandlerKey = resourcePrefix + "snote_popup_handler";

    private static final String addImageKey = resourcePrefix + "snote_add";

    private static final String addPressImageKey = resourcePrefix + "snote_add_press";

    private static final String addDimImageKey = resourcePrefix + "snote_add_dim";


    // One row of default advanced setting values per brush mode
    private static final int[][] defaultModeSettings = new int[][]{
            {11, 2, 5, 8, 1, 15, 70, 11, 0, 1},
            {12, 2, 5, 1, 1, 18, 70, 13, 0, 1},
            {5, 2, 2, 2, 1, 18, 70, 5, 0, 1},
            {6, 2, 3, 3, 1, 12, 70, 6, 0, 1},
            {1, 2, 2, 8, 1, 15, 70, 3, 0, 1},
            {3, 1, 3, 5, 1, 12, 70, 1, 0, 1}
    };


    /**
     * Wrapper holding penTabRow and the scrolling AdvancedPanel; it is added to bodyLayout above
     * popupBackground.
     */
    protected View scrollContent;

    /**
     * Background of the body. clampBodyHeight and updatePenSelection resize it to match the body
     * height.
     */
    protected View popupBackground;

    /**
     * Header button that appends the current pen as a preset; bindListeners gives it
     * addPresetClickListener.
     */
    protected View addPresetButton;

    protected View wideDivider;

    /**
     * Built in createButtonRow. initPresetPanel attaches colorSelectedListener, so a palette pick
     * reaches the pen.
     */
    protected ColorPalette colorPalette;

    /**
     * Gradation slider built in createGradationLayout. bindListeners attaches sliderColorListener
     * to it.
     */
    protected ColorSlider colorController;

    protected View narrowDivider;

    /**
     * The 163 dp color block holding the palette row and the gradation row. It is hidden while
     * advancedMode is on.
     */
    protected View colorSection;

    /**
     * Row with the alpha slider. Its visibility also selects the height cap in clampBodyHeight:
     * 428 dp while it is visible, 366 dp while it is hidden.
     */
    protected View alphaRow;

    /**
     * Dimmed to 0.2 alpha and disabled when the alpha slider reaches its maximum, and re-enabled
     * as soon as the slider moves away from it.
     */
    protected View alphaIncreaseButton;

    protected View colorDecreaseButton;

    protected View rightArrowButton;

    protected View leftArrowButton;

    protected View alphaDecreaseButton;

    /**
     * Background frame behind the color section. Its height is recomputed from the body height by
     * advancedHeightListener and clampBodyHeight.
     */
    protected View colorSectionFrame;

    protected View paletteRow;

    /**
     * Holds colorController. It sits 88 dp from the top, below the 83 dp palette row and that
     * row's 3 dp margin.
     */
    protected View gradationRow;

    /**
     * Column with the size row, the alpha row and the advanced rows, built by createSettingsList.
     */
    protected View settingsList;

    protected View presetRow;

    protected View sliderTrackView;

    protected TextView titleText;

    protected TextView dummyLabel;

    protected TextView sustenanceLabel;

    protected TextView modulationValueText;

    /**
     * Pen entries from penManager. Index i here matches penButtons index i and the id 1000 + i
     * given in buildPenButtonPanel.
     */
    protected ArrayList<PenItem> penItems;

    /**
     * Number of pens reported by penManager. The selection loops in updateSelection, selectPenView
     * and setPenInfo run up to it.
     */
    protected int penCount;

    /**
     * loadPresets creates it as an empty list if it is still null, and destroy clears it.
     */
    protected List<SpenSettingPenInfo> presetInfos;

    /**
     * Saved per-pen values, indexed like penItems. selectPenView reads an entry only the first
     * time a pen is chosen, before that pen's preset flag is set.
     */
    protected List<SpenSettingPenInfo> penInfos;

    /**
     * Adapter behind presetGrid. Its selectedPosition is kept equal to selectedPresetIndex.
     */
    protected SpenPenPresetListAdapter presetAdapter;

    /**
     * Popup color picker created by initSliderPanel. setVisibility and onWindowVisibilityChanged
     * check whether its popup is showing.
     */
    protected ColorChooser colorChooser;

    protected View sizeShadowView;

    protected View sizeProgressView;

    protected View penPanelAddButton;

    /**
     * Added to the parent's screen position in getAnchorRect to move the left edge of the allowed
     * area.
     */
    protected int anchorOffsetX;

    /**
     * Added to the parent's screen position in getAnchorRect to move the top edge of the allowed
     * area.
     */
    protected int anchorOffsetY;

	/**
	 * Body height in pixels from the last clampBodyHeight call. -2, the WRAP_CONTENT value, and 0
	 * both mean no height has been stored yet.
	 */
	protected int advancedBaseHeight = -2;

	/**
	 * Latest height change reported by scrollPanel. advancedHeightListener and clampBodyHeight add
	 * it to the colorSectionFrame height.
	 */
	protected int advancedHeightDelta = 0;

    /**
     * Shows the size value. Its x position follows the thumb and is set in
     * brushSizeSeekBarListener.
     */
    protected TextView sizeValueText;

    /**
     * On selects the Beautify pen and off selects the ChineseBrush pen, through
     * enableCheckedListener.
     */
    protected Switch beautifySwitch;

    /**
     * The six brush mode buttons. List index i is also the row of penDefaultTable and
     * defaultModeSettings for that mode.
     */
    protected ArrayList<ImageButton> brushModeButtons;

    /**
     * Cursive slider, 0 to 12; it writes field 2 of the advanced setting.
     */
    protected SeekBar cursiveSeekBar;

    /**
     * Slider under the dummy label, 0 to 20; it writes field 4 of the advanced setting.
     */
    protected SeekBar dummySeekBar;

    /**
     * Modulation slider, 0 to 100; it writes field 6 of the advanced setting.
     */
    protected SeekBar modulationSeekBar;

    protected View brushModeRow;

    protected View colorContainer;

    protected View sizeSliderView;

    protected View alphaIconView;

    protected View alphaSliderView;

    protected View alphaShadowView;

    protected View alphaProgressView;

    /**
     * Holds penButtonRow as child 0. loadPresets and removePresetAt read that child back.
     */
    protected ViewGroup penButtonContainer;

    protected Button resetButton;

    protected GridView presetGridView;

    /**
     * A 1 / scale dp strip whose top margin equals the body height, so its Y marks the bottom of
     * the body. updateSelection records that Y when the magic pen is entered or left.
     */
    protected View resizeHandle;

    protected View colorBackgroundView;

    protected View advancedSeparator;

    protected View alphaButtonRow;

    protected View closeButtonView;

    protected PenTypeLayout penTypeLayout;

    /**
     * Wraps the plugin manager. It maps pen class names to indexes and loads pen plugins. It stays
     * null when no plugin manager was found.
     */
    private PenManager penManager;

    /**
     * Timer of animateResizeStepped; each new call cancels and replaces it.
     */
    private Timer resizeTimer;

    /**
     * Timer of animateScroll; each new call cancels and replaces it.
     */
    private Timer scrollTimer;

	/**
	 * Index into penItems of the pen being edited. With the beautify switch on, it can hold the
	 * Beautify index while the ChineseBrush button is the one shown as selected.
	 */
	protected int selectedIndex = 0;

    protected int presetIndex;

    protected ImageView dividerImage;

    protected ImageView handleImage;

    protected ViewGroup brushPanel;

    /**
     * Scrolls the 400 dp pen row inside the 329 dp panel. bodyTouchListener and animateScroll set
     * its scroll position.
     */
    protected HorizontalScrollView penButtonScrollView;

    protected ViewGroup penButtonPanel;


	protected final int fullWidthDp = 504;

	protected final int panelWidthDp = 329;

	protected final int advancedModeHeightDp = 267;

    protected int penSize;

    protected float densityScale;

	private int bottomInset = 0;

    private TextView beautifyLabel;

    /**
     * Alpha pattern layer of the alpha slider track. In advanced mode its alpha is set to
     * penAlpha, so the track shows the chosen opacity.
     */
    private Drawable penAlphaDrawable;

    /**
     * Shown only for pens with attribute 4 other than Beautify. A click toggles the plugin's own
     * advanced setting view.
     */
    private View advancedButton;

    /**
     * Tracks whether the plugin's advanced view is open, so that the next click hides it.
     */
    private boolean advancedSettingShown;

    /**
     * loadPresets sets it to child 0 of penButtonContainer, which is penButtonRow. Its children
     * are the pen buttons followed by the overlay button.
     */
    private RelativeLayout presetLayout;

    protected AdvancedPanel settingPanel;

    /**
     * Shows the alpha percentage above the thumb; alphaSeekListener positions it.
     */
    protected TextView alphaPercentLabel;

    /**
     * Column of the four advanced sliders and the reset button. It is shown only for the Beautify
     * pen.
     */
    protected View advancedRows;

    /**
     * Middle child of this layout. clampBodyHeight sets its height to the body height plus the
     * strip.
     */
    protected RelativeLayout bodyLayout;

    protected RelativeLayout previewLayout;

    protected LinearLayout penTabRow;

    /**
     * Draws a sample stroke. Every change of name, size, color or advanced setting is pushed to it
     * and followed by invalidate.
     */
    protected PenPreviewView penPreview;

    /**
     * Strip shown under the preview for the magic pen. Its alpha follows the alpha slider and its
     * height follows the size slider.
     */
    protected RelativeLayout magicPenLayout;

    protected ViewGroup bodyContainer;

    /**
     * Range 0 to 99; alphaSeekListener maps its progress to the pen's alpha.
     */
    protected SeekBar alphaSeekBar;

    /**
     * Size slider. Its maximum is (max - min) * 10 of the pen's setting range, one step per 0.1
     * unit.
     */
    protected SeekBar sizeBar;

    /**
     * Fill of the size track, wrapped in a ClipDrawable. It holds the pen color at full alpha, or
     * transparent in advanced mode.
     */
    protected GradientDrawable sizeFillDrawable;

    /**
     * Fill of the alpha track. It holds the pen color with its alpha, or transparent in advanced
     * mode.
     */
    protected GradientDrawable alphaGradient;

    /**
     * One fill shared by all four advanced sliders, so a single setColor recolors all of them
     * before each one is invalidated.
     */
    protected GradientDrawable advancedFillDrawable;

    /**
     * Header row with title, dividers and buttons. Through the listeners bound to it, it consumes
     * touch and hover.
     */
    protected View headerLayout;

    protected View deleteButton;

    /**
     * Last orientation reported to onConfigurationChanged.
     */
    private int orientation = 1;

    /**
     * Link to the canvas. It is null until setViewInterface is called.
     */
    protected SpenSettingViewInterface viewInterface = null;

    /**
     * Set only through setPopupListener, which ignores null.
     */
    private PopupListener popupListener = null;

    /**
     * Alpha, 0 to 255, of pens with attribute 1. It is combined with picked RGB values as the top
     * byte of the color.
     */
    protected int penAlpha = 255;

    /**
     * Shorter side of the canvas in pixels, or 1080 when there is no canvas or it reports 0. Pen
     * sizes are kept in pixels scaled by canvasSize / 360.
     */
    protected int canvasSize = 1080;

    protected boolean isPresetVisible = false;

    protected boolean isPreviewShown = false;

    /**
     * Pen buttons in penItems order, without the overlay button; loadPresets fills it.
     */
    protected ArrayList<View> penButtons = new ArrayList<>();

    protected int currentPenIndex = 0;

    protected PresetListener presetListener = null;

    /**
     * Kept for callers; destroy sets it to null.
     */
    protected ActionListener actionListener = null;

    protected int presetOffset = 0;

    protected int panelHeight = -2;

    protected int panelX = 0;

    protected int panelY = 0;

    protected boolean isFirstLayout = true;

    /**
     * Created on the constructing thread. animateScroll posts each tick here, so scrolling runs on
     * that thread.
     */
    private final Handler scrollHandler = new Handler();

    /**
     * Pixels moved so far by animateResizeStepped, 5 per tick.
     */
    private int resizeOffsetPx = 0;

    private ColorPalette secondaryPalette = null;

	private final int maxWidth = 99999;

    /**
     * Resize handle Y recorded on leaving the magic pen. 99999 means none, and showAdvancedPanel
     * then uses the 267 dp default.
     */
    private int magicPenExitY = 99999;

    /**
     * Tick counter of animateScroll, reset to 0 on each call.
     */
    private int scrollStep;

	/**
	 * True while the magic pen is selected. clampBodyHeight then caps the body at 267 dp unless
	 * fixedHeightMode is set.
	 */
	private boolean advancedMode = false;

	/**
	 * The four long-press flags are set by a long click and cleared on touch up or cancel, or when
	 * the slider reaches its end. ProgressRepeater keeps stepping while one of them is set.
	 */
	private boolean sizePlusLongPressed = false;

	private boolean sizeMinusLongPressed = false;

    private ViewGroup sizeRow;

    /**
     * Assigned in the instance initializer. animateResizeStepped posts its ticks to it.
     */
    private final Handler handler;

	/**
	 * Runs ProgressRepeater ticks every 20 ms while a long press lasts.
	 */
	private final Handler longPressHandler = new Handler();

	private boolean alphaPlusLongPressed = false;

	private boolean alphaMinusLongPressed = false;

    private SpenPenInterface.ChangeListener penChangeListener;

	/**
	 * Brush mode row, 0 to 5, that updateAdvancedValue edits in penDefaultTable.
	 */
	private int selectedModeIndex = 0;

	/**
	 * Set to false in the constructor. While it is false, the beautify, brush mode and advanced
	 * rows stay hidden, and updatePenSelection takes its plain-pen branch.
	 */
	private boolean advancedEnabled = false;

    protected int layoutWidth;

    protected int layoutMinWidth;

    protected int titleHeight;

    protected int bodyPadding;

    protected int previewHeight;

    protected int sliderHeight;

    protected int buttonSize;

    protected int paletteHeight;

    protected int presetHeight;

    protected int advancedHeight;

    protected int itemMargin;

    protected int bottomHeight;

    protected boolean presetChanged;


	/**
	 * Handles palette picks. Action 12 closes an open color panel, action 13 opens the color
	 * picker, and any other value applies the color to the current pen.
	 */
	private final ColorPalette.OnColorSelectedListener colorSelectedListener = new ColorPalette.OnColorSelectedListener() {
		@Override
		public void onColorSelected(int color, int actionId) {
			// Action 12 closes an expanded color panel: the gradation slider returns, colorSection
			// goes back to 163 dp and the body is clamped again to 428 dp with no bottom inset.
			if (colorPanelOpen && actionId == 12) {
				colorController.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams imParam = new LinearLayout.LayoutParams(-1, dpConverter.dpToPx(163.0F));
				colorSection.setLayoutParams(imParam);
				colorPanelOpen = false;
				bottomInset = 0;
				clampBodyHeight(dpConverter.dpToPx(expandedPanelHeightDp));
			}

			// A name unknown to penManager gives -1. With -1, or with an index that differs from
			// selectedIndex, the pick changes nothing further.
			int newLocation = penManager.getPenIndex(currentPenInfo.name);

			if (newLocation != -1 && selectedIndex == newLocation && penItems.get(newLocation).getPenPlugin() != null) {
				// Every action except 13 applies the color; action 13 only opens the picker below.
				if (actionId != 13) {
					// The size track fill shows the picked color at full alpha. The advanced bars
					// share one fill, so each one is redrawn.
					sizeFillDrawable.setColor(color);
					sizeFillDrawable.setAlpha(255);
					advancedFillDrawable.setColor(color);
					cursiveSeekBar.invalidate();
					dummySeekBar.invalidate();
					sustenanceSeekBar.invalidate();
					modulationSeekBar.invalidate();

					if (viewInterface != null) {
						SpenSettingPenInfo penInfo = viewInterface.getPenSettingInfo();
						if (penInfo != null) {
							if (penItems.get(selectedIndex).getPenPlugin().getPenAttribute(1)) {
								// Alpha pens keep the slider's alpha and take only RGB from the
								// pick. For example, penAlpha = 0x80 and color 0xFF336699 give
								// 0x80336699. Other pens take the picked color as is.
								penInfo.color = (0xFF000000 & (penAlpha << 24)) | (0xFFFFFF & color);
							} else {
								penInfo.color = color;
							}
							// currentPenInfo, the canvas, the preview, the alpha track and the
							// plugin all get the same value, so they stay in step.
							currentPenInfo.color = penInfo.color;
							viewInterface.setPenSettingInfo(penInfo);
							penPreview.setPenColor(penInfo.color);
							penPreview.invalidate();
							alphaGradient.setColor(penInfo.color);
							penItems.get(selectedIndex).getPenPlugin().setColor(penInfo.color);
							// The picker starts from this color the next time it opens.
							colorChooser.setCurrentColor(penInfo.color);
						}
					}
				}
				if (actionId == 13) {
					if (viewInterface != null) {
						// The current actions of tool types 2 and 1 are saved before both are set
						// to 5. They are restored when the picker is confirmed or closed, or when
						// the panel's visibility changes.
						buttonToolAction = viewInterface.getToolTypeAction(2);
						pointerToolAction = viewInterface.getToolTypeAction(1);
						viewInterface.setToolTypeAction(2, 5);
						viewInterface.setToolTypeAction(1, 5);
					}

					// The palette mark is cleared while a custom color is being picked.
					colorPalette.clearSelection();
					// colorPickerShowing is static, so it is shared by every instance; it is cleared
					// again when the picker is confirmed or closed.
					colorPickerShowing = true;
					// The picker is not shown while the text settings layout reports that its own
					// picker is open.
					if (!SpenSettingTextLayout2.isColorPickerShowing) {
						colorChooser.show();

						// Only the first opening centers the picker in parentLayout; a 1080 x 1920
						// parent puts it at (540, 960). Later openings leave it where it was.
						if (!colorApplied) {
							colorChooser.moveTo(parentLayout.getWidth() / 2, parentLayout.getHeight() / 2);
							colorApplied = true;
						}
					}
				}
			}
		}
	};

    private ColorSlider.OnSliderChangeListener colorSliderListener;

	Handler delayHandler = new Handler();


	/**
	 * Drives the pen's alpha from the alpha slider and positions its percentage label.
	 */
	private final SeekBar.OnSeekBarChangeListener alphaSeekListener = new SeekBar.OnSeekBarChangeListener() {

		// Starts at -1, so the first callback is never treated as a repeat.
		int lastProgress = -1;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// In advanced mode the track alpha is set once more after the drag ends, posted at the
			// front of the queue so it runs ahead of other pending messages.
			if (advancedMode) {
				delayHandler.postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						penAlphaDrawable.setAlpha(penAlpha);
					}
				});
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// In advanced mode the track shows penAlpha from the moment the drag starts.
			if (advancedMode) {
				penAlphaDrawable.setAlpha(penAlpha);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The pen is found by name rather than by selectedIndex, so a Beautify pen chosen
			// through the switch is the one updated.
			int newLocation = penManager.getPenIndex(currentPenInfo.name);

			if (newLocation != -1 && penItems.get(newLocation).getPenPlugin() != null) {
				// A repeated value is skipped, so setting the same progress twice does no work.
				if (seekBar == alphaSeekBar && lastProgress != progress) {
					if (magicPenLayout.getVisibility() == View.VISIBLE) {
						// The magic pen strip takes progress / 100 as its alpha: 50 gives 0.5.
						magicPenLayout.setAlpha((float) (progress / 100.0));
					}
					// The label adds 1, so progress 0 to 99 reads as 1% to 100%.
					alphaPercentLabel.setText(String.valueOf(progress + 1) + "%");
					// Label x is 43 dp plus 193 dp scaled by progress / 99: 0 gives 43 dp and 99
					// gives 236 dp.
					int offset = dpConverter.dpToPx(43.0F) + (int) ((dpConverter.dpToPx(193.0F)) * (progress / 99f));
					alphaSeekBar.setContentDescription(alphaPercentLabel.getText().toString() + "\0");
					alphaPercentLabel.setX(offset);
					alphaPercentLabel.setY(dpConverter.dpToPx(5.0F));

					lastProgress = progress;
					if (viewInterface != null) {
						SpenSettingPenInfo penInfo = viewInterface.getPenSettingInfo();
						if (penInfo != null) {
							if (penItems.get(newLocation).getPenPlugin().getPenAttribute(1)) {
								// Maps 0 to 99 onto 0 to 255 with rounding: 50 gives round(128.79)
								// = 129 and 99 gives 255.
								penAlpha = Math.round(progress * 255f / 99f);
								penPreview.setPenAlpha(penAlpha);
								penPreview.invalidate();
								// Only the top byte changes: penAlpha 129 (0x81) with 0xFF336699
								// gives 0x81336699.
								penInfo.color = (penAlpha << 24) & 0xFF000000 | (penInfo.color & 0x00FFFFFF);
								alphaGradient.setColor(penInfo.color);
								currentPenInfo.color = penInfo.color;
							}
							// Pens without attribute 1 keep their color; the info is still written
							// back unchanged.
							viewInterface.setPenSettingInfo(penInfo);
							penItems.get(newLocation).getPenPlugin().setColor(penInfo.color);
						}
					}
					// At either end the matching step button is dimmed and disabled, and clearing
					// its long-press flag stops ProgressRepeater.
					if (alphaSeekBar.getProgress() == alphaSeekBar.getMax()) {
						alphaIncreaseButton.setAlpha(0.2f);
						alphaIncreaseButton.setSelected(false);
						alphaIncreaseButton.setEnabled(false);
						if (alphaPlusLongPressed) {
							alphaPlusLongPressed = false;
						}
					} else {
						alphaIncreaseButton.setAlpha(1f);
						alphaIncreaseButton.setEnabled(true);
					}
					if (alphaSeekBar.getProgress() == 0) {
						alphaDecreaseButton.setAlpha(0.2f);
						alphaDecreaseButton.setSelected(false);
						alphaDecreaseButton.setEnabled(false);
						if (alphaMinusLongPressed) {
							alphaMinusLongPressed = false;
						}
					} else {
						alphaDecreaseButton.setAlpha(1f);
						alphaDecreaseButton.setEnabled(true);
					}
					// In advanced mode the alpha pattern shows the chosen opacity and the colored
					// fill is cleared.
					if (advancedMode) {
						if (penAlphaDrawable != null) {
							penAlphaDrawable.setAlpha(penAlpha);
						}
						alphaGradient.setColor(0);
					}
				}
			}
		}
	};

	/**
	 * Turns size slider progress into a pen size in pixels, and updates the label, plugin,
	 * preview, canvas and step buttons.
	 */
	private final SeekBar.OnSeekBarChangeListener brushSizeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Uses selectedIndex, so the pen has to be chosen before the slider moves.
			if (penItems.get(selectedIndex).getPenPlugin() != null) {
				float minSize = penItems.get(selectedIndex).getPenPlugin().getMinSettingValue();
				float maxSize = penItems.get(selectedIndex).getPenPlugin().getMaxSettingValue();
				if (magicPenLayout.getVisibility() == View.VISIBLE) {
					// Strip height in dp runs from 2.7 at progress 0 to 9.0 at 140. The bottom
					// margin 9.5 - h / 2 keeps its middle 9.5 dp above the bottom, so a 9.0 dp
					// strip gets a 5 dp margin.
					float percent = (float) (2.7 + (progress * 6.3) / 140);
					RelativeLayout.LayoutParams rParam = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, dpConverter.dpToPx(percent));
					rParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					rParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					rParam.rightMargin = dpConverter.dpToPx(3.0F);
					rParam.leftMargin = dpConverter.dpToPx(2.0F);
					rParam.bottomMargin = dpConverter.dpToPx(9.5f - (percent / 2));
					magicPenLayout.setLayoutParams(rParam);
				}
				// The cast applies to minSize before the multiply: minSize 1.0 and progress 25
				// show 35.
				sizeValueText.setText(String.valueOf((int) minSize * 10 + progress));
				// Label x is 45 dp plus 197 dp scaled by the share of the range. With a range of
				// 9.9 the divisor is 99, so progress 99 gives 242 dp.
				int offset = dpConverter.dpToPx(45.0F)
						+ (int) ((dpConverter.dpToPx(197.0F)) * (progress / ((maxSize - minSize) * 10)));
				// Three-digit values start 3 dp further left, so the wider label stays over the
				// thumb.
				if (((int) minSize * 10 + progress) >= 100) {
					offset = dpConverter.dpToPx(42.0F)
							+ (int) ((progress / ((maxSize - minSize) * 10)) * dpConverter.dpToPx(197.0F));
				}
				sizeBar.setContentDescription(sizeValueText.getText().toString() + "\0");
				sizeValueText.setX(offset);
				sizeValueText.setY(dpConverter.dpToPx(5.0F));
				if (viewInterface != null) {
					// The shorter canvas side is the reference for sizes; 0, or no canvas, falls
					// back to 1080.
					if (viewInterface.getCanvasWidth() < viewInterface.getCanvasHeight()) {
						canvasSize = viewInterface.getCanvasWidth();
					} else {
						canvasSize = viewInterface.getCanvasHeight();
					}
					if (canvasSize == 0) {
						canvasSize = 1080;
					}
				} else {
					canvasSize = 1080;
				}
				// Size in pixels is (min + progress / 10) * canvasSize / 360: min 1, progress 40
				// and canvas 1080 give 5 * 3 = 15.
				currentPenInfo.size = ((minSize + (progress / 10f)) * canvasSize / 360);
				penItems.get(selectedIndex).getPenPlugin().setSize(currentPenInfo.size);
				penPreview.setPenSize(currentPenInfo.size);
				penPreview.invalidate();

				if (viewInterface != null) {
					SpenSettingPenInfo penInfo = viewInterface.getPenSettingInfo();
					if (penInfo != null) {
						penInfo.size = currentPenInfo.size;
						viewInterface.setPenSettingInfo(penInfo);
					}
				}
				// The plus button is disabled at the maximum, which also ends a long press there;
				// the minus button gets the same treatment at 0.
				if (sizeBar.getProgress() == sizeBar.getMax()) {
					sizePlusButton.setAlpha(0.2f);
					sizePlusButton.setSelected(false);
					sizePlusButton.setEnabled(false);
					if (sizePlusLongPressed) {
						sizePlusLongPressed = false;
					}
				} else {
					sizePlusButton.setAlpha(1f);
					sizePlusButton.setEnabled(true);
				}
				if (sizeBar.getProgress() == 0) {
					sizeMinusButton.setAlpha(0.2f);
					sizeMinusButton.setSelected(false);
					sizeMinusButton.setEnabled(false);
					if (sizeMinusLongPressed) {
						sizeMinusLongPressed = false;
					}
				} else {
					sizeMinusButton.setAlpha(1f);
					sizeMinusButton.setEnabled(true);
				}
			}
		}
	};

	/**
	 * Starts repeating size increments. Returning false leaves the press unconsumed.
	 */
	private final View.OnLongClickListener sizePlusLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			sizePlusLongPressed = true;
			sizePlusButton.setSelected(true);
			longPressHandler.post(new ProgressRepeater());
			return false;
		}
	};

	/**
	 * The transparent overlay above the pen row receives every touch. On release, the touch point
	 * is mapped to a pen slot.
	 */
	private final View.OnTouchListener brushTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// In fixed height mode releases are swallowed and the pen does not change.
				if (fixedHeightMode) {
					return true;
				}
				float fx = event.getX();
				float fy = event.getY();
				// pen buttons are laid out on a slant, so shift x by the height before mapping it to an index
				float delta = (float) dpConverter.dpToPx(65.0F) / dpConverter.dpToPx(89.0F);
				// Slots are 56 dp apart, shifted left by 65/89 of the distance above the row's
				// bottom. At density 1, x 100 and y 89 give (100 + 21) / 56 = 2, while y 0 gives
				// (100 - 65 + 21) / 56 = 1.
				int index = (int) ((fx - (dpConverter.dpToPx(89.0F) - fy) * delta + dpConverter.dpToPx(21.0F))
						/ dpConverter.dpToPx(56.0F));
				// Touches past either end select the first or the last button.
				if (index < 0) {
					index = 0;
				} else if (index > penButtons.size() - 1) {
					index = penButtons.size() - 1;
				}

				// Slots at or above defaultSelection are ignored. It starts at 6 and drops with
				// each removePresetAt.
				if (index >= defaultSelection) {
					return true;
				}
				// The view at the slot is looked up in presetLayout and matched back to its
				// penButtons index; selecting that index then clicks it.
				View view = presetLayout.getChildAt(index);

				for (int i = 0; i < penButtons.size(); i++) {

					if (view == penButtons.get(i)) {
						updateSelection(i);
					}
				}

			}
			// Asks this panel's parents not to take over the gesture, and consumes it.
			requestDisallowInterceptTouchEvent(true);
			return true;
		}
	};

	/**
	 * Maps hover over the overlay to the pen button beneath it, with the same slanted formula as
	 * the touch listener.
	 */
	private final View.OnHoverListener brushHoverListener = new View.OnHoverListener() {
		// Button that the last hover event went to.
		private int lastHoverIndex = 0;

		@Override
		public boolean onHover(View v, MotionEvent event) {
			float fx = event.getX();
			float fy = event.getY();
			float delta = (float) dpConverter.dpToPx(65.0F) / dpConverter.dpToPx(89.0F);
			int hoverId = (int) ((fx - (dpConverter.dpToPx(89.0F) - fy) * delta + dpConverter.dpToPx(21.0F))
					/ dpConverter.dpToPx(56.0F));

			if (hoverId < 0) {
				hoverId = 0;
			} else if (hoverId > penButtons.size() - 1) {
				hoverId = penButtons.size() - 1;
			}
			// The stored index is re-clamped because penButtons can shrink between hover events.
			if (lastHoverIndex < 0) {
				lastHoverIndex = 0;
			} else if (lastHoverIndex > penButtons.size() - 1) {
				lastHoverIndex = penButtons.size() - 1;
			}
			// On moving to another slot, the old button gets a hover exit and the new one an
			// accessibility hover enter.
			if (hoverId != lastHoverIndex) {
				// The same event object is reused: its action becomes exit for the old button,
				// then enter before it is passed to the new button below.
				event.setAction(MotionEvent.ACTION_HOVER_EXIT);
				penButtons.get(lastHoverIndex).dispatchGenericMotionEvent(event);

				event.setAction(MotionEvent.ACTION_HOVER_ENTER);
				penButtons.get(hoverId).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
			}

			// Within one slot the event is passed on unchanged.
			penButtons.get(hoverId).dispatchGenericMotionEvent(event);
			lastHoverIndex = hoverId;

			return true;
		}
	};

	/**
	 * Ends a size-plus long press on release or cancel. Returning false lets the normal click and
	 * long-click handling run.
	 */
	private final View.OnTouchListener sizePlusTouchUpListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (sizePlusLongPressed) {
					sizePlusButton.setSelected(false);
					sizePlusLongPressed = false;
				}
			}
			return false;
		}
	};

	/**
	 * Starts repeating size decrements.
	 */
	private final View.OnLongClickListener sizeMinusLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			sizeMinusLongPressed = true;
			sizeMinusButton.setSelected(true);
			longPressHandler.post(new ProgressRepeater());
			return false;
		}
	};

	/**
	 * Ends a size-minus long press on release or cancel, without consuming the event.
	 */
	private final View.OnTouchListener sizeMinusTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (sizeMinusLongPressed) {
					sizeMinusButton.setSelected(false);
					sizeMinusLongPressed = false;
				}
			}
			return false;
		}
	};

	/**
	 * Starts repeating alpha increments; alphaPlusTouchListener ends them.
	 */
	private final View.OnLongClickListener alphaPlusLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			alphaPlusLongPressed = true;
			alphaIncreaseButton.setSelected(true);
			longPressHandler.post(new ProgressRepeater());
			return false;
		}
	};

	/**
	 * Ends an alpha-plus long press on release or cancel.
	 */
	private final View.OnTouchListener alphaPlusTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (alphaPlusLongPressed) {
					alphaIncreaseButton.setSelected(false);
					alphaPlusLongPressed = false;
				}
			}
			return false;
		}
	};

	/**
	 * Starts repeating alpha decrements; alphaMinusTouchListener ends them.
	 */
	private final View.OnLongClickListener alphaMinusLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			alphaMinusLongPressed = true;
			alphaDecreaseButton.setSelected(true);
			longPressHandler.post(new ProgressRepeater());
			return false;
		}
	};

	/**
	 * Ends an alpha-minus long press on release or cancel.
	 */
	private final View.OnTouchListener alphaMinusTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (alphaMinusLongPressed) {
					alphaDecreaseButton.setSelected(false);
					alphaMinusLongPressed = false;
				}
			}
			return false;
		}
	};

	/**
	 * incrementProgressBy stops at the maximum and calls brushSizeSeekBarListener; the size is
	 * then worked out again from the new progress.
	 */
	private final View.OnClickListener sizePlusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sizeBar.incrementProgressBy(1);
			float minSize = penItems.get(selectedIndex).getPenPlugin().getMinSettingValue();
			if (viewInterface != null) {
				if (viewInterface.getCanvasWidth() < viewInterface.getCanvasHeight()) {
					canvasSize = viewInterface.getCanvasWidth();
				} else {
					canvasSize = viewInterface.getCanvasHeight();
				}
				if (canvasSize == 0) {
					canvasSize = 1080;
				}
			} else {
				canvasSize = 1080;
			}
			currentPenInfo.size = ((minSize + (sizeBar.getProgress() / 10f)) * canvasSize / 360);
			penItems.get(selectedIndex).getPenPlugin().setSize(currentPenInfo.size);
		}
	};

	private final View.OnClickListener sizeMinusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// At 0 the decrement is skipped.
			if (sizeBar.getProgress() > 0) {
				sizeBar.incrementProgressBy(-1);
			}
			float minSize = penItems.get(selectedIndex).getPenPlugin().getMinSettingValue();
			if (viewInterface != null) {
				if (viewInterface.getCanvasWidth() < viewInterface.getCanvasHeight()) {
					canvasSize = viewInterface.getCanvasWidth();
				} else {
					canvasSize = viewInterface.getCanvasHeight();
				}
				if (canvasSize == 0) {
					canvasSize = 1080;
				}
			} else {
				canvasSize = 1080;
			}
			currentPenInfo.size = ((minSize + (sizeBar.getProgress() / 10f)) * canvasSize / 360);
			// A negative result is stored as 0 and is not passed to the plugin.
			if (currentPenInfo.size >= 0) {
				penItems.get(selectedIndex).getPenPlugin().setSize(currentPenInfo.size);
			} else {
				currentPenInfo.size = 0;
			}
		}
	};

	/**
	 * The slider stops at 99, and alphaSeekListener applies the change.
	 */
	private final View.OnClickListener alphaPlusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			alphaSeekBar.incrementProgressBy(1);
		}
	};

	/**
	 * The slider stops at 0, and alphaSeekListener applies the change.
	 */
	private final View.OnClickListener alphaMinusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			alphaSeekBar.incrementProgressBy(-1);
		}
	};

    private View.OnClickListener titleClickListener;

	/**
	 * Pen button clicks, including those sent by performClick in updateSelection, all go to
	 * selectPenView.
	 */
	private final View.OnClickListener penButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectPenView(v);
		}
	};

	/**
	 * Confirm button of the picker. It takes the color the canvas now holds, marks it in the
	 * palette, restores the saved tool actions and hides the picker.
	 */
	private final View.OnClickListener colorConfirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (viewInterface != null) {
				SpenSettingPenInfo penInfo2 = viewInterface.getPenSettingInfo();
				if (penInfo2 != null) {
					currentPenInfo.color = penInfo2.color;
					penPreview.setPenColor(penInfo2.color);
					penPreview.invalidate();
					viewInterface.setPenSettingInfo(penInfo2);
				}
			}

			colorPalette.setSelectedColor(currentPenInfo.color);
			colorPalette.invalidate();

			if (viewInterface != null) {
				viewInterface.setToolTypeAction(2, buttonToolAction);
				viewInterface.setToolTypeAction(1, pointerToolAction);
			}
			colorPickerShowing = false;
			colorChooser.hide();
			// Goes through the overridden setVisibility, which also closes an open picker and
			// leaves fixed height mode.
			setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Shared by popupShowButton and popupHideButton; the clicked view decides which popup event is
	 * sent.
	 */
	private final View.OnClickListener panelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == popupShowButton) {
				if (popupListener != null) {
					popupListener.onPopup(true);
				}
			} else if (v == popupHideButton) {
				if (popupListener != null) {
					popupListener.onPopup(false);
				}
			}
		}
	};

	/**
	 * Click on the picker's track. It applies the picker's color if the picker is visible, then
	 * closes the plugin's advanced view for pens with attribute 4.
	 */
	private final View.OnClickListener colorPickerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (colorChooser.getViewVisibility() == View.VISIBLE) {
				// A color of 0 is not applied; the picker just closes.
				if (colorChooser.getCurrentColor() != 0) {
					if (viewInterface != null) {
						viewInterface.setToolTypeAction(2, buttonToolAction);
						viewInterface.setToolTypeAction(1, pointerToolAction);
					}

					penPreview.setPenColor(colorChooser.getCurrentColor());
					penPreview.invalidate();
					currentPenInfo.color = colorChooser.getCurrentColor();
					if (viewInterface != null) {
						SpenSettingPenInfo penInfo = viewInterface.getPenSettingInfo();
						if (penInfo != null) {
							penInfo.color = colorChooser.getCurrentColor();
							viewInterface.setPenSettingInfo(penInfo);
						}
					}

					// The palette marks the picked color as well.
					colorPalette.setPickedColor(colorChooser.getCurrentColor());
					colorPalette.invalidate();
				}
				colorChooser.hide();
			}
			if (penItems.get(selectedIndex).getPenPlugin() != null) {
				if (penItems.get(selectedIndex).getPenPlugin().getPenAttribute(4)) {
					penItems.get(selectedIndex).getPenPlugin().hideAdvancedSetting();
					advancedSettingShown = false;
				}
			}
			colorPickerShowing = false;
		}
	};

	/**
	 * Consumes every touch on the views it is bound to, so the touch stops there, and asks parents
	 * not to intercept.
	 */
	private final View.OnTouchListener panelTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			requestDisallowInterceptTouchEvent(true);
			return true;
		}
	};

	/**
	 * Consumes hover events so they stop at the header, the backgrounds and the handle.
	 */
	private final View.OnHoverListener hoverBlockListener = new View.OnHoverListener() {
		@Override
		public boolean onHover(View v, MotionEvent event) {
			return true;
		}
	};

	/**
	 * Toggles the plugin's own advanced setting view, attached to this panel's parent;
	 * advancedChangeListener receives its changes.
	 */
	private final View.OnClickListener advancedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (penItems.get(selectedIndex).getPenPlugin() != null) {

				if (advancedSettingShown) {
					penItems.get(selectedIndex).getPenPlugin().hideAdvancedSetting();
				} else {
					penItems.get(selectedIndex).getPenPlugin().showAdvancedSetting(context, advancedChangeListener,
							(ViewGroup) getParent());
				}
				advancedSettingShown = !advancedSettingShown;
			}
		}
	};

	/**
	 * Appends the current pen as a preset, up to 36 of them, and selects it; an identical entry
	 * shows a toast instead.
	 */
	private final View.OnClickListener addPresetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Created on demand when the static list is null, for example after destroy.
			if (presetItems == null) {
				presetItems = new ArrayList<PresetItem>();
			}
			if (presetItems.size() < 36) {
				for (PresetItem item : presetItems) {
					// A preset is a duplicate when name, size, color and advanced setting all
					// match.
					if (item.getPenName().equals(currentPenInfo.name) && item.getPenSize() == currentPenInfo.size
						&& item.getPenColor() == currentPenInfo.color
						&& item.getAdvancedSetting().equals(currentPenInfo.advancedSetting)) {
						String limitMsg = stringResolver.getString("string_already_exists");
						Toast.makeText(context, limitMsg, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				PresetItem item = new PresetItem();
				item.setPenName(currentPenInfo.name);
				item.setImageSize(dpConverter.dpToPx(65.0F), dpConverter.dpToPx(65.0F));
				item.setPenSize(currentPenInfo.size);
				item.setPenColor(currentPenInfo.color);
				item.setAdvancedSetting(currentPenInfo.advancedSetting);
				// The preset image comes from the adapter, looked up by pen name.
				item.setPresetImage(presetAdapter.getPresetImage(currentPenInfo.name));
				presetItems.add(item);
				// The new item, at the end of the list, becomes the selection in both the adapter
				// and this panel.
				presetAdapter.selectedPosition = presetItems.size() - 1;
				selectedPresetIndex = presetItems.size() - 1;
				presetAdapter.notifyDataSetChanged();
				updateEmptyState();
				if (presetListener != null) {
					presetListener.onAdded(currentPenInfo);
				}
				// Scrolls the grid so the new preset is in view.
				presetGrid.smoothScrollToPosition(presetItems.size() - 1);

			} else {
				String limitMsg = stringResolver.getString("string_reached_maximum_preset");

				if (limitMsg != null) {
					// The message takes the limit, 36, as its format argument.
					String msg = String.format(limitMsg, 36);
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

    View.OnTouchListener popupTouchListener;

	/**
	 * Swaps between the Beautify and ChineseBrush pens when one of them is current; the rows below
	 * the switch follow the new state.
	 */
	private final CompoundButton.OnCheckedChangeListener enableCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			// The rows are updated first, whatever pen is current.
			updateBeautifyViews(isChecked);
			if (isBeautifyName(currentPenInfo.name) || isChineseBrushName(currentPenInfo.name)) {
				if (isChecked) {
					// The pen index follows the switch: on picks Beautify, off picks ChineseBrush.
					selectedIndex = penManager.getPenIndex("com.samsung.android.sdk.pen.pen.preload.Beautify");
				} else {
					selectedIndex = penManager.getPenIndex("com.samsung.android.sdk.pen.pen.preload.ChineseBrush");
				}
				currentPenInfo.name = penItems.get(selectedIndex).getName();
				refreshAdvancedSetting();
				setBeautifySecondRowVisible(isChecked);
				// updatePenSelection then resizes the body for the new pen.
				updatePenSelection(currentPenInfo.name);
			}
		}
	};

	/**
	 * Selects the tapped brush mode and loads that mode's default values into the four advanced
	 * sliders.
	 */
	private final View.OnClickListener brushModeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (brushModeButtons != null) {
				int buttonIndex = 0;
				for (ImageButton button : brushModeButtons) {
					if (button.equals(v)) {
						// Tapping the mode that is already selected stops the loop early, but its
						// defaults are still reloaded below.
						if (buttonIndex == selectedModeIndex) {
							break;
						}
						// selectedModeIndex holds the index of the selected brush mode button.
						selectedModeIndex = buttonIndex;
						button.setSelected(true);
					} else {
						button.setSelected(false);
					}
					buttonIndex++;
				}
				// The sliders fire their listeners, which store the values into penDefaultTable
				// through updateAdvancedValue and push them to the canvas.
				applyDefaultModeSetting(selectedModeIndex);
			}
		}
	};

	/**
	 * Cursive slider: updates the label, field 2 of the advanced setting, the canvas and the
	 * preview.
	 */
	private final SeekBar.OnSeekBarChangeListener cursiveSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			String format = stringResolver.getString("string_cursive");
			String label = format + " " + progress;
			cursiveTextView.setText(label);
			// Writes field 2 into the current mode's row and into the plugin, then pushes
			// currentPenInfo to the canvas.
			updateAdvancedValue(2, progress);
			refreshAdvancedSetting();
			penPreview.setAdvancedSetting(currentPenInfo.advancedSetting);
			penPreview.invalidate();
		}
	};

	/**
	 * Sustenance slider: the same path, for field 3.
	 */
	private final SeekBar.OnSeekBarChangeListener sustenanceSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			String label = sustenanceLabelText + " " + progress;
			sustenanceLabel.setText(label);
			updateAdvancedValue(3, progress);
			refreshAdvancedSetting();
			penPreview.setAdvancedSetting(currentPenInfo.advancedSetting);
			penPreview.invalidate();
		}
	};

	/**
	 * Dummy slider: the same path, for field 4.
	 */
	private final SeekBar.OnSeekBarChangeListener dummySeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			String format = stringResolver.getString("string_dummy");
			String label = format + " " + progress;
			dummyLabel.setText(label);
			updateAdvancedValue(4, progress);
			refreshAdvancedSetting();
			penPreview.setAdvancedSetting(currentPenInfo.advancedSetting);
			penPreview.invalidate();
		}
	};

	/**
	 * Modulation slider: the same path, for field 6.
	 */
	private final SeekBar.OnSeekBarChangeListener modulationSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			String format = stringResolver.getString("string_modulation");
			String label = format + " " + progress;
			modulationValueText.setText(label);
			updateAdvancedValue(6, progress);
			refreshAdvancedSetting();
			penPreview.setAdvancedSetting(currentPenInfo.advancedSetting);
			penPreview.invalidate();
		}
	};

	/**
	 * The plus and minus buttons of each advanced slider step it by one. The slider stops at 0 and
	 * at its maximum, and its listener does the rest.
	 */
	private final View.OnClickListener cursiveIncrementListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cursiveSeekBar.incrementProgressBy(1);
		}
	};

	private final View.OnClickListener cursiveDecrementListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cursiveSeekBar.incrementProgressBy(-1);
		}
	};

	private final View.OnClickListener sustenanceIncrementListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sustenanceSeekBar.incrementProgressBy(1);
		}
	};

	private final View.OnClickListener sustenanceDecrementListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sustenanceSeekBar.incrementProgressBy(-1);
		}
	};

	private final View.OnClickListener dummyIncrementListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dummySeekBar.incrementProgressBy(1);
		}
	};

	private final View.OnClickListener dummyDecrementListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dummySeekBar.incrementProgressBy(-1);
		}
	};

	private final View.OnClickListener modulationIncrementListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			modulationSeekBar.incrementProgressBy(1);
		}
	};

	private final View.OnClickListener modulationDecrementListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			modulationSeekBar.incrementProgressBy(-1);
		}
	};

	/**
	 * Reset reloads the current mode's defaults, not the stored row.
	 */
	private final View.OnClickListener resetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			applyDefaultModeSetting(selectedModeIndex);
		}
	};

	/**
	 * D-pad left and right step the size slider while it has focus. At either end false is
	 * returned so the key can be handled elsewhere; other left and right events are consumed.
	 */
	private final View.OnKeyListener brushSizeKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (sizeBar.isFocused() && event.getAction() == KeyEvent.ACTION_DOWN) {
						if (sizeBar.getProgress() == 0) {
							return false;
						}
						sizeBar.incrementProgressBy(-1);
					}
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (sizeBar.isFocused() && event.getAction() == KeyEvent.ACTION_DOWN) {
						if (sizeBar.getProgress() == sizeBar.getMax()) {
							return false;
						}
						sizeBar.incrementProgressBy(1);
					}
					return true;
			}
			return false;
		}
	};

	/**
	 * The same key handling for the alpha slider.
	 */
	private final View.OnKeyListener alphaKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (alphaSeekBar.isFocused() && event.getAction() == KeyEvent.ACTION_DOWN) {
						if (alphaSeekBar.getProgress() == 0) {
							return false;
						}
						alphaSeekBar.incrementProgressBy(-1);
					}
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (alphaSeekBar.isFocused() && event.getAction() == KeyEvent.ACTION_DOWN) {
						if (alphaSeekBar.getProgress() == alphaSeekBar.getMax()) {
							return false;
						}
						alphaSeekBar.incrementProgressBy(1);
					}
					return true;
			}
			return false;
		}
	};

	/**
	 * When a drag of the pen row ends past 55 dp, the row scrolls back to 55 dp, the furthest
	 * resting point. Returning false keeps normal scrolling.
	 */
	private final View.OnTouchListener bodyTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (penButtonScrollView.getScrollX() > dpConverter.dpToPx(55.0F)) {
					animateScroll(10, penButtonScrollView.getScrollX(), dpConverter.dpToPx(55.0F));
				}
			}
			return false;
		}
	};

    private int presetScrollX;

	private boolean colorPanelOpen = false;

	/**
	 * Number of pen slots the overlay accepts; removePresetAt lowers it.
	 */
	int defaultSelection = 6;

	private final AdvancedPanel.OnHeightChangedListener advancedHeightListener = new AdvancedPanel.OnHeightChangedListener() {
		@Override
		public void onHeightChanged(int heightDelta) {
			// Kept so that clampBodyHeight adds the same delta later.
			advancedHeightDelta = heightDelta;
			RelativeLayout.LayoutParams imParam;
			if (alphaRow.getVisibility() == View.VISIBLE) {
				// Height is 163dp minus the gap between the full panel height (428dp when
				// alphaRow is visible, 366dp otherwise) and advancedBaseHeight, plus the
				// reported delta. For example, in dp: base 400 and delta 20 give 163 - 28 + 20 =
				// 155.
				imParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					dpConverter.dpToPx(163.0F) - (dpConverter.dpToPx(expandedPanelHeightDp) - advancedBaseHeight)
						+ advancedHeightDelta);
			} else {
				imParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					dpConverter.dpToPx(163.0F) - (dpConverter.dpToPx(expandedHeightDp) - advancedBaseHeight)
						+ advancedHeightDelta);
			}
			imParam.setMargins(0, 0, dpConverter.dpToPx(-1.5f), 0);
			// A negative height is not applied; the frame keeps its earlier size.
			if (imParam.height >= 0) {
				colorSectionFrame.setLayoutParams(imParam);
			}
		}
	};


	/**
	 * Text and content description of the beautify row label.
	 */
	protected String beautifyPenKey = "Beautify";

    protected String currentPenName;


	/**
	 * Per-instance advanced values for the six modes, one row each, with the mode code in field 0.
	 * Unlike defaultModeSettings, this copy is edited by applyAdvancedString and
	 * updateAdvancedValue.
	 */
	private final int[][] penDefaultTable = {
		{11, 2, 5, 8, 1, 15, 70, 11, 0, 1},
		{12, 2, 5, 1, 1, 18, 70, 13, 0, 1},
		{5, 2, 2, 2, 1, 18, 70, 5, 0, 1},
		{6, 2, 3, 3, 1, 12, 70, 6, 0, 1},
		{1, 2, 2, 8, 1, 15, 70, 3, 0, 1},
		{3, 1, 3, 5, 1, 12, 70, 1, 0, 1},
	};

    /**
     * Converts dp to pixels for this panel's scale and builds its drawables; destroy releases
     * views through it.
     */
    protected DpConverter dpConverter;

    /**
     * Looks up localized strings by key.
     */
    protected LayoutHelper stringResolver;

    /**
     * Loads and applies button and background images; setVisibility triggers its first load.
     */
    private ButtonDrawableHelper imageLoader;

    /**
     * Set to null by destroy.
     */
    protected Context context;

    /**
     * Container the panel lives in. Its size and screen position bound the panel and center the
     * picker.
     */
    protected RelativeLayout parentLayout;

    protected SpenPluginManager pluginManager;

    /**
     * Working copy of the current pen's settings, changed by every listener and pushed to the
     * canvas.
     */
    protected SpenSettingPenInfo currentPenInfo;

    /**
     * Allowed screen area, refilled from getAnchorRect before each check.
     */
    protected Rect bounds;


    /**
     * On each visibility change, a selected pen button with id 1005 puts the panel back into magic
     * pen mode. A NullPointerException, such as from a call before the views exist or after
     * destroy, is caught and that step is skipped.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        try {
            if (!suppressVisibilityAction) {
                for (int i = 0; i < this.penButtons.size(); i++) {
                    if ((this.penButtons.get(i)).isSelected()) {
                        // Id 1005 is the id buildPenButtonPanel first gives to the button of pen
                        // index 5, since ids are 1000 plus the index.
                        if (this.penButtons.get(i).getId() == 1005) {
                            // Restores the body height recorded when the magic pen was last left.
                            this.showAdvancedPanel(this.magicPenExitY);
                            this.magicPenLayout.setVisibility(VISIBLE);
                            // At progress 0 the label is reset to 1% at the left end of the track.
                            if (this.alphaSeekBar.getProgress() == 0) {
                                this.alphaPercentLabel.setText("1%");
                                this.alphaPercentLabel.setX(this.dpConverter.toPixel(45.0F));
                                this.alphaPercentLabel.setY(this.dpConverter.toPixel(5.0F));
                            }
                            // The alpha is read when the runnable runs, 200 ms later, not when it
                            // is posted. A change to penAlpha during that delay is the value
                            // applied.
                            this.delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SpenSettingPenLayout2.this.penAlphaDrawable.setAlpha
                                            (SpenSettingPenLayout2.this.penAlpha);
                                }
                            }, 200L);
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
        }

        // Only changes to this view itself trigger the check; visibility
        // changes of ancestors do not.
        if (changedView == this && visibility == View.VISIBLE) {
            int[] location = new int[2];
            this.getLocationOnScreen(location);
            this.bounds.set(this.getAnchorRect());
            // If the panel is not wholly inside the allowed area, its margins are pulled back in.
            if (!this.bounds.contains(new Rect(location[0],
                    location[1], location[0] + this.getWidth(), location[1] + this.getHeight()))) {
                this.clampWithinScreen();
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }


    /**
     * Records the orientation and, after the first layout, realigns the panel within its new
     * bounds; the picker is given the canvas size. A NullPointerException ends the method.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        try {
            this.orientation = newConfig.orientation;
            if (!this.isFirstLayout) {
                this.bounds.set(this.getAnchorRect());
                // A GONE panel is not moved.
                if (this.getVisibility() != GONE) {
                    this.alignToAnchor();
                }
            }
            super.onConfigurationChanged(newConfig);
            if (this.colorChooser != null) {
                this.colorChooser.setCanvasSize(this.viewInterface.getCanvasWidth(),
                        this.viewInterface.getCanvasHeight());
            }
        } catch (NullPointerException e) {
        }

    }

	protected static String defaultPenName = "";

	protected View palettePrevButton;

	protected View paletteNextButton;

	protected View popupShowButton;

	protected View popupHideButton;

	protected View penOptionView;

	protected TextView cursiveTextView;

	/**
	 * Action of tool type 2, saved before the picker opens and restored when it closes.
	 */
	protected int buttonToolAction;

	/**
	 * Action of tool type 1, saved and restored the same way.
	 */
	protected int pointerToolAction;

	protected TextView messageTextView;

	protected SeekBar sustenanceSeekBar;

	protected GridView presetGrid;

	protected AdvancedPanel advancedSettingPanel;

	protected View sizePlusButton;

	protected View sizeMinusButton;

	/**
	 * Selected preset, or -1 for none; kept equal to presetAdapter.selectedPosition.
	 */
	protected int selectedPresetIndex = -1;

	private int savedWidth = 99999;

	private int savedHeight = 99999;

	private boolean layoutChanged = false;

	/**
	 * When true, pen row releases are ignored and the 267 dp advanced cap is not applied.
	 * setVisibility resets it.
	 */
	private boolean fixedHeightMode = false;

	private RelativeLayout overlayLayout = null;

	/**
	 * Body height in dp while the alpha row is hidden.
	 */
	protected final int expandedHeightDp = 366;

	/**
	 * Body height in dp while the alpha row is visible.
	 */
	protected final int expandedPanelHeightDp = 428;

	/**
	 * Header height in dp, which is also the height of the collapsed panel.
	 */
	protected final int headerHeightDp = 41;

	protected final int marginSize = 42;

	protected final int marginSmall = 42;

	protected final int marginLarge = 42;

	protected final int lineWidthDp = 1;

	protected final int fontSizeDp = 17;

	protected final int buttonSizeDp = 40;


	/**
	 * Set after the picker is first centered, so later openings keep its place.
	 */
	protected boolean colorApplied = false;

	/**
	 * Prefix of the sustenance label text.
	 */
	protected String sustenanceLabelText = "Sustenance";


	/**
	 * Receives setting strings from the plugin's advanced view and writes them to the canvas.
	 */
	private final SpenPenInterface.ChangeListener advancedChangeListener = new SpenPenInterface.ChangeListener() {
		@Override
		public void onChanged(String advancedSetting) {
			if (viewInterface != null) {
				SpenSettingPenInfo penInfo = viewInterface.getPenSettingInfo();
				if (penInfo != null) {
					penInfo.advancedSetting = advancedSetting;
					viewInterface.setPenSettingInfo(penInfo);
				}
				// The preview is redrawn even when the canvas has no info to update.
				penPreview.invalidate();
			}
		}
	};


	/**
	 * Construction order matters: the static scale is set before any dp conversion, the pen
	 * manager before the views that list pens, the views before bindListeners, and bounds last.
	 */
	public SpenSettingPenLayout2(Context context, String filePath, RelativeLayout parentLayout, float screenRatio) {
		super(context);
		scale = screenRatio;
		// filePath also goes to loadPresets, for custom preset images.
		this.dpConverter = new DpConverter(context, filePath, screenRatio);
		this.stringResolver = new LayoutHelper(context);
		this.imageLoader = new ButtonDrawableHelper(dpConverter);

		this.context = context;

		this.parentLayout = parentLayout;

		advancedBaseHeight = -2;
		pluginManager = SpenPluginManager.getInstance(context);
		// Without a plugin manager, penManager stays null.
		if (pluginManager != null) {
			initPenManager(context);
		}
		advancedEnabled = false;
		this.currentPenInfo = new SpenSettingPenInfo();

		// Must run before loadPresets: fitTextSize reads headerButtonDp, which gives a title width
		// of 329 - 84 - 8 = 237 dp.
		updateLayoutSizes();

		// Builds every view and ends with the panel hidden.
		loadPresets(filePath);

		// Runs after loadPresets, so every listener finds its view.
		bindListeners();

		bounds = new Rect();
	}


	/**
	 * Preset grid callbacks from the adapter: delete, select and scroll.
	 */
	private final SpenPenPresetListAdapter.OnClickPresetItemListener presetItemClickListener = new SpenPenPresetListAdapter.OnClickPresetItemListener() {
		@Override
		public void deletePresetItem(int presetItemIndex) {
			if (presetItems.size() > 0) {
				if (presetItems.get(presetItemIndex) != null) {
					// The item is released before it is removed, so it frees what it holds.
					presetItems.get(presetItemIndex).release();
					presetItems.remove(presetItemIndex);
				}
				// Keeps the selection on the same preset after the list shifts: deleting index 1
				// while 3 is selected moves the selection to 2, and deleting the selected preset
				// clears it.
				if (selectedPresetIndex == presetItemIndex) {
					selectedPresetIndex = -1;
					presetAdapter.selectedPosition = -1;
				} else if (selectedPresetIndex > presetItemIndex) {
					selectedPresetIndex--;
					presetAdapter.selectedPosition = selectedPresetIndex;
				} else {
					presetAdapter.selectedPosition = selectedPresetIndex;
				}
				presetAdapter.notifyDataSetChanged();
				updateEmptyState();
				if (presetListener != null) {
					presetListener.onDeleted(presetItemIndex);
				}
			}
		}

		@Override
		public void selectPresetItem(int presetItemIndex) {
			// Deselects every pen button, then selects the one whose pen matches the preset.
			for (int i = 0; i < penButtons.size(); i++) {
				if (penButtons.get(i) != null) {
					penButtons.get(i).setSelected(false);
					// penItems and penButtons are indexed in parallel; the view at i is the
					// button for penItems at i.
					if (penItems.get(i).getName().equals(presetItems.get(presetItemIndex).getPenName())) {
						// A ChineseBrush preset selects the ChineseBrush button; every other
						// preset selects the button at i.
						int buttonIndex = isChineseBrushName(presetItems.get(presetItemIndex).getPenName())
								? penManager.getPenIndex("com.samsung.android.sdk.pen.pen.preload.ChineseBrush")
								: i;
						presetAdapter.selectedPosition = presetItemIndex;
						selectedPresetIndex = presetItemIndex;
						presetAdapter.notifyDataSetChanged();
						updateEmptyState();
						// A magic pen preset turns on advanced mode and its strip; any other
						// preset turns it off and shows the color section.
						if (presetItems.get(presetItemIndex).getPenName()
								.equals("com.samsung.android.sdk.pen.pen.preload.MagicPen")) {
							advancedMode = true;
							magicPenLayout.setVisibility(View.VISIBLE);
						} else {
							magicPenLayout.setVisibility(View.GONE);
							advancedMode = false;
							colorSection.setVisibility(View.VISIBLE);
						}
						penButtons.get(buttonIndex).setSelected(true);
					}
				}
			}
			if (viewInterface != null) {
				SpenSettingPenInfo penInfo = viewInterface.getPenSettingInfo();
				if (penInfo != null) {
					// Each preset field is written to both the canvas info and currentPenInfo.
					currentPenInfo.name = penInfo.name = presetItems.get(presetItemIndex).getPenName();
					currentPenInfo.size = penInfo.size = presetItems.get(presetItemIndex).getPenSize();
					currentPenInfo.color = penInfo.color = presetItems.get(presetItemIndex).getPenColor();
					currentPenInfo.advancedSetting = penInfo.advancedSetting = presetItems.get(presetItemIndex)
							.getAdvancedSetting();
					viewInterface.setPenSettingInfo(penInfo);
					// setPenInfo applies the values to the plugin, sliders and fills, and clamps
					// the size to the pen's range.
					setPenInfo(currentPenInfo);
					penPreview.setPenName(currentPenInfo.name);
					penPreview.setPenSize(currentPenInfo.size);
					penPreview.setPenColor(currentPenInfo.color);
					penPreview.setAdvancedSetting(currentPenInfo.advancedSetting);
					penPreview.invalidate();
				}
			}
			if (presetListener != null) {
				// Listeners hear of the selection after the panel has been updated.
				presetListener.onSelected(presetItemIndex);
			}
			refreshPenViews();
		}

		// Lets the adapter scroll the grid to an item.
		@Override
		public void setScrollPresetGridToIndex(int index) {
			presetGrid.smoothScrollToPosition(index);
		}
	};

	/**
	 * Gradation slider changes apply the color like a palette pick and also mark it in the
	 * palette.
	 */
	private final ColorSlider.OnColorChangedListener sliderColorListener = new ColorSlider.OnColorChangedListener() {
		@Override
		public void onColorChanged(int color, int alpha, int mode) {
			// A -1 index, from a pen name penManager does not know, ignores the change.
			int newLocation = penManager.getPenIndex(currentPenInfo.name);

			if (newLocation != -1 && penItems.get(newLocation).getPenPlugin() != null) {
				sizeFillDrawable.setColor(color);
				sizeFillDrawable.setAlpha(255);
				advancedFillDrawable.setColor(color);
				cursiveSeekBar.invalidate();
				dummySeekBar.invalidate();
				sustenanceSeekBar.invalidate();
				modulationSeekBar.invalidate();

				if (viewInterface != null) {
					SpenSettingPenInfo penInfo = viewInterface.getPenSettingInfo();
					if (penInfo != null) {
						if (penItems.get(newLocation).getPenPlugin().getPenAttribute(1)) {
							// Alpha pens keep their alpha and take only the RGB bits, as with
							// palette picks.
							penInfo.color = (0xFF000000 & (penAlpha << 24)) | (0xFFFFFF & color);
						} else {
							penInfo.color = color;
						}
						currentPenInfo.color = penInfo.color;
						viewInterface.setPenSettingInfo(penInfo);
						alphaGradient.setColor(penInfo.color);
						penPreview.setPenColor(penInfo.color);
						penPreview.invalidate();
						colorPalette.setSelectedColor(penInfo.color);
						penItems.get(newLocation).getPenPlugin().setColor(penInfo.color);
						colorChooser.setCurrentColor(penInfo.color);
					}
				}
			}
		}
	};

	/**
	 * Palette pages run from 2 to 3 here. Going back from page 3 re-enables next, and reaching
	 * page 2 dims and disables previous.
	 */
	private final View.OnClickListener previousPageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int previousMode = colorPalette.getPageIndex();
			if (previousMode == 3) {
				paletteNextButton.setAlpha(1f);
				paletteNextButton.setEnabled(true);
			}
			colorPalette.showPreviousPage(previousMode);
			// The current color is marked again on the new page.
			colorPalette.refreshColor(currentPenInfo.color);
			if (colorPalette.getPageIndex() == 2) {
				palettePrevButton.setAlpha(0.2f);
				palettePrevButton.setEnabled(false);
			}
		}
	};

	/**
	 * Paging forward: leaving page 2 re-enables previous, and reaching page 3 dims and disables
	 * next.
	 */
	private final View.OnClickListener nextPageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int previousMode = colorPalette.getPageIndex();
			if (previousMode == 2) {
				palettePrevButton.setAlpha(1f);
				palettePrevButton.setEnabled(true);
			}
			colorPalette.showNextPage(previousMode);
			colorPalette.refreshColor(currentPenInfo.color);
			if (colorPalette.getPageIndex() == 3) {
				paletteNextButton.setAlpha(0.2f);
				paletteNextButton.setEnabled(false);
			}
		}
	};


	/**
	 * Consumes touches and asks parents not to intercept them.
	 */
	View.OnTouchListener consumeTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			requestDisallowInterceptTouchEvent(true);
			return true;
		}
	};

    /**
     * Views taken from colorChooser by initSliderPanel.
     */
    protected View sliderHandleView;

    protected View sliderButtonView;

    protected View dismissButton;

    /**
     * Loads and saves pen infos, preset items and the current pen name.
     */
    private PenInfoStore penHolder;

    protected View closeButton;

    /**
     * AdvancedPanel holding the scrolling content; it reports height changes to
     * advancedHeightListener.
     */
    protected AdvancedPanel scrollPanel;

    /**
     * Header button width in dp, set by updateLayoutSizes.
     */
    protected int headerButtonDp;

    protected float alphaValue;

    protected int iconHeight;

    protected View sustenanceMinusButton;

    protected View sustenancePlusButton;

    protected View cursiveMinusButton;

    protected View cursivePlusButton;

    protected View dummyPlusButton;

    protected View modulationPlusButton;

    protected View dummyMinusButton;

    protected View modulationMinusButton;

    protected View optionPanelView;

    protected TextView emptyView;

    protected RelativeLayout contentLayout;

    View.OnTouchListener noInterceptTouchListener;


    /**
     * Header sizes used by the layout builders. alphaValue is 17 - (scale - 1) * 2, so a scale of
     * 1.5 gives 16.
     */
    private void updateLayoutSizes(){
        this.headerButtonDp=42;
        this.iconHeight=42;
        this.alphaValue=17.0F-(scale-1.0F)*2.0F;
    }

    private void initLayout(){
        // The panel is 329 dp wide and wraps its height until clampBodyHeight or setPanelHeight
        // sets one.
        this.setLayoutParams(new LayoutParams(this.dpConverter.dpToPx(panelWidthDp),LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.VERTICAL);
        // createHeaderLayout assigns the header button and divider fields, so it must run
        // before anything that reads them.
        this.headerLayout=createHeaderLayout();
        this.bodyLayout=createBodyLayout();
        this.previewLayout=createPreviewLayout();
        this.addView(headerLayout);
        this.addView(bodyLayout);
        this.addView(previewLayout);

    }

    /**
     * Children are added back to front, so the buttons draw over the background and the title.
     */
    private ViewGroup createHeaderLayout(){
        RelativeLayout header=new RelativeLayout(context);
        header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,dpConverter.dpToPx(headerHeightDp)));
        this.closeButton=createCloseButton();
        this.dismissButton=createDismissButton();
        this.narrowDivider=createNarrowDivider();
        this.addPresetButton=createAddButton();
        this.wideDivider=createWideDivider();
        header.addView(createBackgroundLayout());
        header.addView(createTitleText());
        header.addView(this.wideDivider);
        header.addView(this.narrowDivider);
        header.addView(this.closeButton);
        header.addView(this.dismissButton);
        header.addView(this.addPresetButton);
        // The panel starts expanded-style, with dismissButton shown and closeButton hidden.
        this.closeButton.setVisibility(View.GONE);
        return header;
    }

    /**
     * Title background of the header; hover events stop here.
     */
    private View createBackgroundLayout(){
        RelativeLayout layout=new RelativeLayout(context);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        ImageView backgroundTop=new ImageView(context);
        RelativeLayout.LayoutParams topParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        topParams.alignWithParent=true;
        topParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        backgroundTop.setLayoutParams(topParams);
        imageLoader.setImage(backgroundTop,popupTitleBgResName);
        ImageView backgroundBottom=new ImageView(context);
        RelativeLayout.LayoutParams bottomParams=new RelativeLayout.LayoutParams(dpConverter.dpToPx(125.3F), LayoutParams.MATCH_PARENT);
        bottomParams.alignWithParent=true;
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        backgroundBottom.setLayoutParams(bottomParams);
        imageLoader.setImage(backgroundTop,popupTitleBgResName);
        layout.addView(backgroundTop);
        layout.setOnHoverListener(hoverBlockListener);
        return layout;
    }

    /**
     * Starts at 20 dp; loadPresets later shrinks it with fitTextSize so it fits between the header
     * buttons.
     */
    private View createTitleText(){
        this.titleText = new TextView(context);
        this.titleText.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        this.titleText.setTextColor(Color.rgb(250, 250, 250));
        this.titleText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        this.titleText.setFocusable(true);
        this.titleText.setSingleLine(true);
        this.titleText.setEllipsize(TextUtils.TruncateAt.END);
        this.titleText.setText(stringResolver.getString("string_pen_settings"));
        this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpConverter.dpToPx(20.0F));
        this.titleText.setTypeface(SpenFont.getTypeFace("Roboto-Regular"), Typeface.NORMAL);
        this.titleText.setContentDescription(stringResolver.getString("string_pen_settings"));
        this.titleText.setPadding(this.dpConverter.dpToPx(13.0F), 0, 0, 0);
        return  this.titleText;
    }

    /**
     * Animates the panel between collapsed (header only) and expanded heights in dp. Expanded
     * height is body height plus the 41 dp header plus the 200 dp preview row. With alphaSeekBar
     * hidden that is 428 + 41 + 200 = 669 dp. In advanced mode it is 267 + 41 + 200 = 508 dp,
     * otherwise 366 + 41 + 200 = 607 dp. It reads alphaSeekBar, which destroy nulls, so it must
     * not be called after destroy.
     */
    public void setPanelExpanded(boolean expanded){
        if(expanded){
            // closeButton and dismissButton share one spot at the right edge of the header, so exactly one
            // of them is shown at a time.
            this.closeButton.setVisibility(View.GONE);
            this.dismissButton.setVisibility(View.VISIBLE);
            int i;
            int j;
            if(this.alphaSeekBar.getVisibility()!=View.VISIBLE){
                i=expandedPanelHeightDp;
            }else{
                if(this.advancedMode){
                    i=advancedModeHeightDp;
                }else{
                    i=expandedHeightDp;
                }
            }
            j=i+headerHeightDp;
            this.animateResize(2,this.getHeight(), this.dpConverter.dpToPx(j+200));
        }else{
            this.closeButton.setVisibility(View.VISIBLE);
            this.dismissButton.setVisibility(View.GONE);
            this.animateResize(2,this.getHeight(), this.dpConverter.dpToPx(headerHeightDp));
        }
    }

    /**
     * Body: the background, then the scrolling content, then the resize strip on top.
     */
    private RelativeLayout createBodyLayout(){
        RelativeLayout body=new RelativeLayout(context);
        body.setLayoutParams(new RelativeLayout.LayoutParams(this.dpConverter.dpToPx(panelWidthDp),RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.scrollContent=createScrollContent();
        this.popupBackground=createPopupBackground();
        body.addView(this.popupBackground);
        body.addView(this.scrollContent);
        this.resizeHandle=createHandleLayout();
        this.resizeHandle.setContentDescription(stringResolver.getString("string_resize"));
        body.addView(this.resizeHandle);
        // The strip starts invisible; clampBodyHeight only moves it.
        this.resizeHandle.setVisibility(View.INVISIBLE);
        // createPresetGridLayout sets presetGrid and emptyView. The later call in
        // createPreviewLayout sets them again, so in the end they point at the preset area's grid.
        createPresetTab();
        createPresetGridLayout();
        return body;
    }

    /**
     * The 200 dp preset area: background, preset tab and grid.
     */
    private RelativeLayout createPreviewLayout(){
        RelativeLayout previewLayout=new RelativeLayout(context);
        previewLayout.setLayoutParams(new RelativeLayout.LayoutParams(this.dpConverter.dpToPx(panelWidthDp),this.dpConverter.dpToPx(200.0F)));
        previewLayout.addView(createPopupBackground());
        previewLayout.addView(createPresetTabRow());
        previewLayout.addView(createPresetGridLayout());
        return previewLayout;
    }


    /**
     * Animates the panel height from one value to the other over 200 ms, with one setPanelHeight
     * per frame.
     */
    private void animateResize(int property,int from, int to){
        ValueAnimator animator=ValueAnimator.ofInt(new int[]{from,to});
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPanelHeight((Integer) animation.getAnimatedValue());
            }
        });
        animator.setDuration(200L);
        animator.start();
    }

    /**
     * Expects LinearLayout params, which initLayout sets; the new height takes effect at the next
     * layout.
     */
    public void setPanelHeight(int height){
        LayoutParams params=(LinearLayout.LayoutParams)this.getLayoutParams();
        params.height=height;
        this.setLayoutParams(params);
    }

    /**
     * A null listener is ignored, so the last one set stays.
     */
    public void setPopupListener(PopupListener listener){
        if(listener!=null){
            this.popupListener=listener;
        }
    }

    /**
     * Allowed area in screen pixels: the parent's screen rectangle with its left and top edges
     * moved in by the anchor offsets.
     */
    private Rect getAnchorRect(){
        int[] position=new int[2];
        Rect rect=new Rect();
        this.parentLayout.getLocationOnScreen(position);
        rect.left=position[0]+this.anchorOffsetX;
        rect.top=position[1]+this.anchorOffsetY;
        rect.right=position[0]+this.parentLayout.getWidth();
        rect.bottom=position[1]+this.parentLayout.getHeight();
        return rect;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    /**
     * Saves state, unloads every pen plugin, releases the views and then sets the fields to null.
     * Static state such as presetItems and resourcePrefix is cleared too, and that state is shared
     * with other instances. Methods that use the nulled views cannot run afterwards.
     */
    public void destroy(){
        // Runs first, while penItems and the plugins can still be read.
        this.savePenState();
        if(this.dpConverter!=null){
            for(int i=0;i<this.penCount;i++){
                this.currentPenInfo.name=this.penItems.get(i).getName();
                // Each plugin drops its bitmap before it is unloaded.
                if(this.penItems.get(i).getPlugin()!=null){
                    this.penItems.get(i).getPlugin().setBitmap(null);
                    this.pluginManager.unloadPlugin(this.penItems.get(i).getPlugin());
                }
            }
            this.dpConverter.release(this);
            this.dpConverter.release(this.scrollPanel);
            this.scrollPanel=null;
            if(this.penPreview!=null){
                this.penPreview.close();
                this.dpConverter.release(this.penPreview);
                this.penPreview=null;
            }
            this.dpConverter.release(this.penButtonPanel);
            this.penButtonPanel=null;
            this.dpConverter.release(this.alphaSeekBar);
            this.alphaSeekBar=null;
            this.dpConverter.release(this.sizeBar);
            this.sizeBar=null;
            if(this.colorPalette!=null){
                this.colorPalette.close();
                this.dpConverter.release(this.colorPalette);
                this.colorPalette=null;
            }
            if(this.colorController!=null){
                this.colorController.close();
                this.dpConverter.release(this.colorController);
                this.colorController=null;
            }
            this.dpConverter.release(this.alphaRow);
            this.alphaRow=null;
            this.dpConverter.release(this.resizeHandle);
            this.resizeHandle=null;
            this.dpConverter.release(this.sizeRow);
            this.sizeRow=null;
            this.dpConverter.release(this.settingsList);
            this.settingsList=null;
            this.dpConverter.release(this.colorSection);
            this.colorSection=null;
            this.dpConverter.release(this.advancedRows);
            this.advancedRows=null;
            this.dpConverter.release(this.beautifyLabel);
            this.beautifyLabel=null;
            this.dpConverter.release(this.beautifySwitch);
            this.beautifySwitch=null;
            this.dpConverter.release(this.brushModeRow);
            this.brushModeRow=null;
            if(this.brushModeButtons!=null){
                for(int i=0;i<this.brushModeButtons.size();i++){
                    ImageButton button=this.brushModeButtons.get(i);
                    this.dpConverter.release(button);
                }
                this.brushModeButtons.clear();
                this.brushModeButtons=null;
            }
            this.dpConverter.release(this.penPanelAddButton);
            this.penPanelAddButton=null;
            this.dpConverter.release(this.cursiveTextView);
            this.cursiveTextView=null;
            this.dpConverter.release(this.sustenanceLabel);
            this.sustenanceLabel=null;
            this.dpConverter.release(this.dummyLabel);
            this.dummyLabel=null;
            this.dpConverter.release(this.modulationValueText);
            this.modulationValueText=null;
            this.dpConverter.release(this.cursiveSeekBar);
            this.cursiveSeekBar=null;
            this.dpConverter.release(this.sustenanceSeekBar);
            this.sustenanceSeekBar=null;
            this.dpConverter.release(this.dummySeekBar);
            this.dummySeekBar=null;
            this.dpConverter.release(this.modulationSeekBar);
            this.modulationSeekBar=null;
            this.dpConverter.release(this.cursivePlusButton);
            this.cursivePlusButton=null;
            this.dpConverter.release(this.sustenancePlusButton);
            this.sustenancePlusButton=null;
            this.dpConverter.release(this.dummyPlusButton);
            this.dummyPlusButton=null;
            this.dpConverter.release(this.modulationPlusButton);
            this.modulationPlusButton=null;
            this.dpConverter.release(this.cursiveMinusButton);
            this.cursiveMinusButton=null;
            this.dpConverter.release(this.sustenanceMinusButton);
            this.sustenanceMinusButton=null;
            this.dpConverter.release(this.dummyMinusButton);
            this.dummyMinusButton=null;
            this.dpConverter.release(this.modulationMinusButton);
            this.modulationMinusButton=null;
            this.dpConverter.release(this.resetButton);
            this.resetButton=null;
            this.dpConverter.release(this.optionPanelView);
            this.optionPanelView=null;
            this.dpConverter.release(this.presetGrid);
            this.presetGrid=null;
            this.dpConverter.release(this.emptyView);
            this.emptyView=null;
            this.dpConverter.release(this.addPresetButton);
            this.addPresetButton=null;
            this.dpConverter.release(this.sliderHandleView);
            this.sliderHandleView=null;
            this.dpConverter.release(this.sliderButtonView);
            this.sliderButtonView=null;
            this.dpConverter.release(this.sliderTrackView);
            this.sliderTrackView=null;
            this.dpConverter.release(this.penButtonContainer);
            this.penButtonContainer=null;
            this.dpConverter.release(this.headerLayout);
            this.headerLayout=null;
            this.dpConverter.release(this.popupBackground);
            this.popupBackground=null;
            this.dpConverter.release(this.bodyLayout);
            this.bodyLayout=null;
            this.colorChooser.close();
            this.dpConverter.release(this.colorChooser);
            this.colorChooser=null;
            if(this.penButtons!=null){
                this.penButtons.clear();
                this.penButtons=null;
            }
            if(this.presetAdapter!=null){
                this.presetAdapter.close();
                this.presetAdapter=null;
            }
            if(this.penItems!=null){
                this.penItems.clear();
                this.penItems=null;
            }
            if(this.presetInfos!=null){
                this.presetInfos.clear();
                this.presetInfos=null;
            }
            // presetItems is static, so this empties it for every instance.
            if(presetItems!=null){
                for (int i=0;i<presetItems.size();i++){
                    presetItems.get(i).release();
                }
                presetItems.clear();
                presetItems=null;
            }
            if(this.penInfos!=null){
                this.penInfos.clear();
                this.penInfos=null;
            }
            // With the prefix null, later name building in createBrushModeRow leaves it out.
            resourcePrefix=null;
            this.sizeFillDrawable=null;
            this.advancedFillDrawable=null;
            this.alphaGradient=null;
            this.presetListener=null;
            this.actionListener=null;
            this.currentPenInfo=null;
            this.context=null;
            this.parentLayout=null;
            this.viewInterface=null;
            this.dpConverter.release(this);
            this.dpConverter=null;
            this.imageLoader.close();
            this.imageLoader=null;
            // Reset so that a new panel does not see a picker as open.
            colorPickerShowing=false;
        }
    }


    /**
     * Loads saved pens and presets, builds the views and the pen button list, and leaves the panel
     * hidden. penItems must already be set, so initPenManager has to have run.
     */
    protected void loadPresets(String customImagePath) {
        this.penHolder = new PenInfoStore(this.context, this.penItems, scale);
        this.penInfos = this.penHolder.loadPenInfos();
        presetItems = this.penHolder.loadPresetItems();
        // Empty lists replace missing data, so later code can use them without null checks.
        if (presetItems == null) {
            presetItems = new ArrayList<>();
        }

        if (this.penInfos == null) {
            this.penInfos = new ArrayList<>();
        }

        if (this.presetInfos == null) {
            this.presetInfos = new ArrayList<>();
        }

        this.presetAdapter = new SpenPenPresetListAdapter(this.context, 0, presetItems, customImagePath, this.penItems, scale);
        this.presetAdapter.setPenManager(this.penManager);
        // Builds every view; the calls below read fields it sets.
        this.initLayout();
        // Width left for the title between the header buttons: 329 - 42 * 2 - 8 = 237 dp.
        this.fitTextSize(this.titleText, this.dpConverter.dpToPx(panelWidthDp - this.headerButtonDp * 2 - 8));
        if (this.presetGrid != null) {
            this.presetGrid.setAdapter(this.presetAdapter);
        }
        // The first child of penButtonContainer holds the pen buttons.
        this.presetLayout = (RelativeLayout)this.penButtonContainer.getChildAt(0);

        // The last child is the overlay button, so it is left out.
        for(int i = 0; i < this.presetLayout.getChildCount() - 1; ++i) {
            this.penButtons.add(this.presetLayout.getChildAt(i));
        }
        // Hides the brush mode and advanced rows at the start.
        this.updateBeautifyViews(false);
        this.initPresetPanel();
        // Has to come before setVisibility below, which returns early while colorChooser is null.
        this.initSliderPanel();
        this.presetAdapter.notifyDataSetChanged();
        this.updateEmptyState();


        // Goes through the override, which now finds colorChooser and so really hides the panel.
        this.setVisibility(GONE);
    }


    /**
     * Selects the pen saved by penHolder. An unknown name is reset and index 1 is selected
     * instead. Selecting clicks the button, which runs selectPenView.
     */
    public void restorePenSelection() {
        if (this.penHolder != null && this.penManager != null && this.penButtons != null && this.currentPenInfo != null) {
            String penName = this.penHolder.getCurrentPenName();
            int penIndex = this.penManager.getPenIndex(penName);
            if (penIndex < 0) {
                this.penHolder.resetCurrentPenName();
                penIndex = 1;
            }

            this.updateSelection(penIndex);
            // penHolder is closed after this use.
            this.penHolder.close();
        }
    }


    /**
     * Saves the name, size and color of each pen, the current pen name and the presets.
     */
    public void savePenState() {
        if (this.penHolder != null && this.currentPenInfo != null) {
            ArrayList<SpenSettingPenInfo> infoList = new ArrayList<>();
            Iterator<PenItem> iterator = this.penItems.iterator();

            for(int i = 0; i < this.penItems.size() && iterator.hasNext(); ++i) {
                PenItem penItem = iterator.next();
                // An unloaded pen is loaded so its values can be read. A pen that still fails to
                // load is left out, so later entries shift down by one.
                if (penItem.getPlugin() == null) {
                    this.penManager.loadPen(this.context, penItem.getName());
                    if (penItem.getPlugin() == null) {
                        continue;
                    }
                }

                SpenSettingPenInfo info = new SpenSettingPenInfo();
                info.name = penItem.getName();
                info.size = penItem.getPlugin().getSize();
                info.color = penItem.getPlugin().getColor();
                infoList.add(info);
            }

            if (this.penHolder != null && this.currentPenInfo != null) {
                this.penHolder.savePenInfos(infoList);
                this.penHolder.saveCurrentPenName(this.currentPenInfo.name);
                if (presetItems != null) {
                    // Each preset's index is rewritten to its list position before saving.
                    for(int i = 0; i < presetItems.size(); ++i) {
                        presetItems.get(i).setIndex(i);
                    }

                    this.penHolder.savePresetItems(presetItems);
                }

            }
        }
    }


    /**
     * Every view is null-checked because some of them are built only in certain layouts.
     * penButtonScrollView is used unchecked, so it must exist before this runs.
     */
    private void bindListeners() {
        if (this.headerLayout != null) {
            // The header consumes touch and hover so they stop at the panel.
            this.headerLayout.setOnTouchListener(this.panelTouchListener);
            this.headerLayout.setOnHoverListener(this.hoverBlockListener);
        }

        if (this.closeButton != null) {
            // closeButton and dismissButton share panelClickListener, so the handler has to tell them apart
            // by the view it receives.
            this.closeButton.setOnClickListener(this.panelClickListener);
        }

        if (this.dismissButton != null) {
            this.dismissButton.setOnClickListener(this.panelClickListener);
        }

        int i;
        if (this.penButtons != null) {
            for(i = 0; i < this.penButtons.size(); ++i) {
                if (this.penButtons.get(i) != null) {
                    this.penButtons.get(i).setOnClickListener(this.penButtonClickListener);
                }
            }
        }

        // The size slider gets its change and key listeners; the alpha slider below gets the same
        // pair.
        if (this.sizeBar != null) {
            this.sizeBar.setOnSeekBarChangeListener(this.brushSizeSeekBarListener);
            this.sizeBar.setOnKeyListener(this.brushSizeKeyListener);
        }

        if (this.alphaSeekBar != null) {
            this.alphaSeekBar.setOnSeekBarChangeListener(this.alphaSeekListener);
            this.alphaSeekBar.setOnKeyListener(this.alphaKeyListener);
        }

        if (this.colorController != null) {
            this.colorController.setSliderListener(this.sliderColorListener);
        }

        if (this.resizeHandle != null) {
            this.resizeHandle.setOnTouchListener(this.noInterceptTouchListener);
        }

        // Each step button gets three listeners: a click steps once, a long click starts
        // ProgressRepeater, and the touch listener stops it on release.
        if (this.sizePlusButton != null) {
            this.sizePlusButton.setOnClickListener(this.sizePlusClickListener);
            this.sizePlusButton.setOnLongClickListener(this.sizePlusLongClickListener);
            this.sizePlusButton.setOnTouchListener(this.sizePlusTouchUpListener);
        }

        if (this.sizeMinusButton != null) {
            this.sizeMinusButton.setOnClickListener(this.sizeMinusClickListener);
            this.sizeMinusButton.setOnLongClickListener(this.sizeMinusLongClickListener);
            this.sizeMinusButton.setOnTouchListener(this.sizeMinusTouchListener);
        }

        if (this.alphaIncreaseButton != null) {
            this.alphaIncreaseButton.setOnClickListener(this.alphaPlusClickListener);
            this.alphaIncreaseButton.setOnLongClickListener(this.alphaPlusLongClickListener);
            this.alphaIncreaseButton.setOnTouchListener(this.alphaPlusTouchListener);
        }

        if (this.alphaDecreaseButton != null) {
            this.alphaDecreaseButton.setOnClickListener(this.alphaMinusClickListener);
            this.alphaDecreaseButton.setOnLongClickListener(this.alphaMinusLongClickListener);
            this.alphaDecreaseButton.setOnTouchListener(this.alphaMinusTouchListener);
        }

        if (this.rightArrowButton != null) {
            this.rightArrowButton.setOnClickListener(this.previousPageClickListener);
        }

        if (this.leftArrowButton != null) {
            this.leftArrowButton.setOnClickListener(this.nextPageClickListener);
        }

        if (this.addPresetButton != null) {
            this.addPresetButton.setOnClickListener(this.addPresetClickListener);
        }

        if (this.advancedButton != null) {
            this.advancedButton.setOnClickListener(this.advancedClickListener);
        }

        // Delete, select and scroll requests from the preset grid go to presetItemClickListener.
        if (this.presetAdapter != null) {
            this.presetAdapter.setOnClickPresetItemListener(this.presetItemClickListener);
        }

        if (this.beautifySwitch != null) {
            this.beautifySwitch.setOnCheckedChangeListener(this.enableCheckedListener);
        }

        if (this.brushModeButtons != null) {
            for(i = 0; i < this.brushModeButtons.size(); ++i) {
                this.brushModeButtons.get(i).setOnClickListener(this.brushModeClickListener);
            }
        }

        if (this.cursiveSeekBar != null) {
            this.cursiveSeekBar.setOnSeekBarChangeListener(this.cursiveSeekListener);
        }

        if (this.sustenanceSeekBar != null) {
            this.sustenanceSeekBar.setOnSeekBarChangeListener(this.sustenanceSeekListener);
        }

        if (this.dummySeekBar != null) {
            this.dummySeekBar.setOnSeekBarChangeListener(this.dummySeekListener);
        }

        if (this.modulationSeekBar != null) {
            this.modulationSeekBar.setOnSeekBarChangeListener(this.modulationSeekListener);
        }

        if (this.cursivePlusButton != null) {
            this.cursivePlusButton.setOnClickListener(this.cursiveIncrementListener);
        }

        if (this.sustenancePlusButton != null) {
            this.sustenancePlusButton.setOnClickListener(this.sustenanceIncrementListener);
        }

        if (this.dummyPlusButton != null) {
            this.dummyPlusButton.setOnClickListener(this.dummyIncrementListener);
        }

        if (this.modulationPlusButton != null) {
            this.modulationPlusButton.setOnClickListener(this.modulationIncrementListener);
        }

        if (this.cursiveMinusButton != null) {
            this.cursiveMinusButton.setOnClickListener(this.cursiveDecrementListener);
        }

        if (this.sustenanceMinusButton != null) {
            this.sustenanceMinusButton.setOnClickListener(this.sustenanceDecrementListener);
        }

        if (this.dummyMinusButton != null) {
            this.dummyMinusButton.setOnClickListener(this.dummyDecrementListener);
        }

        if (this.modulationMinusButton != null) {
            this.modulationMinusButton.setOnClickListener(this.modulationDecrementListener);
        }

        if (this.resetButton != null) {
            this.resetButton.setOnClickListener(this.resetClickListener);
        }

        // The scrolling panel reports its height changes to advancedHeightListener.
        if (this.scrollPanel != null) {
            this.scrollPanel.setHeightListener(this.advancedHeightListener);
        }

        // Dragging the pen row past 55 dp springs back on release.
        this.penButtonScrollView.setOnTouchListener(this.bodyTouchListener);
    }


    /**
     * Creates the color picker and binds its track and button: a track click applies the picked
     * color, and the button confirms it.
     */
    private void initSliderPanel() {
        this.colorChooser = new ColorChooser(this.context, this.parentLayout, scale, 0, 0);
        if (this.colorChooser != null) {
            this.sliderTrackView = this.colorChooser.trackView;
            this.sliderTrackView.setOnClickListener(this.colorPickerClickListener);
            this.sliderHandleView = this.colorChooser.handleView;
            this.sliderButtonView = this.colorChooser.buttonView;
            this.sliderButtonView.setOnClickListener(this.colorConfirmListener);
        }

    }


    /**
     * Sends palette picks to colorSelectedListener.
     */
    private void initPresetPanel() {
        if (this.colorPalette != null) {
            this.colorPalette.setColorListener(this.colorSelectedListener, 0);
        }

    }


    /**
     * Shrinks the text 1 dp at a time from 20 dp until its natural width fits maxWidth, then sets
     * that size.
     */
    private void fitTextSize(TextView textView, int maxWidth) {
        float textSize = 20.0F;

        while(true) {

            // measure(0, 0) is unspecified in both directions, which gives the text's natural
            // width.
            textView.measure(0, 0);
            if (textView.getMeasuredWidth() <= maxWidth) {
                break;
            }
            textSize -= 1.0F;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.dpConverter.dpToPx(textSize));
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.dpConverter.dpToPx(textSize));
    }

    /**
     * Close button, shown while the panel is collapsed; it shares its spot with the dismiss
     * button.
     */
    private View createCloseButton(){
        ImageButton button=new ImageButton(context);
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(dpConverter.dpToPx(BUTTON_WIDTH_DP),dpConverter.dpToPx(BUTTON_WIDTH_DP));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.rightMargin=dpConverter.dpToPx(4.0F);
        button.setLayoutParams(layoutParams);
        button.setFocusable(true);
        button.setContentDescription(stringResolver.getString("string_close"));
        imageLoader.setButtonImages(button,arrowMaxResName, arrowMaxResName, arrowMaxResName, 42, 42);
        return button;
    }

    /**
     * Dismiss button, shown while the panel is expanded; same size and spot as the close button,
     * with a different image.
     */
    private View createDismissButton(){
        ImageButton button=new ImageButton(context);
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(dpConverter.dpToPx(BUTTON_WIDTH_DP),dpConverter.dpToPx(BUTTON_WIDTH_DP));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.rightMargin=dpConverter.dpToPx(4.0F);
        button.setLayoutParams(layoutParams);
        button.setFocusable(true);
        button.setContentDescription(stringResolver.getString("string_close"));
        imageLoader.setButtonImages(button,popupArrowMinNormalResName, popupArrowMinNormalResName, popupArrowMinNormalResName, 42, 42);
        return button;
    }


    /**
     * Class name of the Beautify pen, looked up in penManager.
     */
    private static final String BEAUTIFY_PEN = "com.samsung.android.sdk.pen.pen.preload.Beautify";


    /**
     * API level 16. Below it, setBackgroundDrawable is used and the switch keeps its default look.
     */
    private static final int VERSION_JELLYBEAN = 16;

    /**
     * Number of brush mode buttons, one per row of the mode tables.
     */
    private static final int STYLE_COUNT = 6;

    /**
     * Size in dp of the header buttons.
     */
    protected static final float BUTTON_WIDTH_DP = 42.0f;

    /**
     * Width of a brush mode button in dp; the height is the next constant.
     */
    protected static final float SETTING_BTN_WIDTH_DP = 38.0f;

    protected static final float SETTING_BTN_HEIGHT_DP = 33.0f;

    protected static final float TAB_BAR_HEIGHT_DP = 42.0f;

    /**
     * Extra right margin in dp for the wide divider; it is 0 unless set.
     */
    protected float dividerOffset;

    protected View beautifyRow;


    /**
     * Creates the add preset button.
     */
    private View createAddButton() {
        ImageButton addButton = new ImageButton(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpConverter.dpToPx(BUTTON_WIDTH_DP), dpConverter.dpToPx(BUTTON_WIDTH_DP));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // A 42 dp right margin puts it just left of the close or dismiss button.
        layoutParams.rightMargin = dpConverter.dpToPx(BUTTON_WIDTH_DP);
        addButton.setLayoutParams(layoutParams);
        addButton.setFocusable(true);
        addButton.setContentDescription(stringResolver.getString("string_add_preset"));
        imageLoader.applySizedStateDrawable(addButton, popupAddBgName, popupAddPressBgName, popupAddFocusBgName, 32, 32);
        return addButton;
    }


    /**
     * Creates a vertical divider placed further from the right edge.
     */
    private View createWideDivider() {
        // headerButtonDp is counted twice. With buttonSize 0, headerButtonDp 42 and dividerOffset 0
        // (their values here) the right margin is 84 dp.
        float rightMarginDp = buttonSize + headerButtonDp + dividerOffset + headerButtonDp;
        ImageView divider = new ImageView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                dpConverter.dpToPx(1.0f),
                dpConverter.dpToPx(17.0f));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.rightMargin = dpConverter.dpToPx(rightMarginDp);
        divider.setLayoutParams(lp);

        imageLoader.applyDrawable(divider, popupDividerName);
        return divider;
    }


    /**
     * Creates a vertical divider placed closer to the right edge.
     */
    private View createNarrowDivider() {
        // This is the same sum without dividerOffset and the second headerButtonDp. With buttonSize 0
        // and headerButtonDp 42 it gives 42 dp, so this divider sits closer to the right edge than the
        // wide one.
        float rightMarginDp = buttonSize + headerButtonDp;
        ImageView divider = new ImageView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                dpConverter.dpToPx(1.0f),
                dpConverter.dpToPx(17.0f));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.rightMargin = dpConverter.dpToPx(rightMarginDp);
        divider.setLayoutParams(lp);

        imageLoader.applyDrawable(divider, popupDividerName);
        return divider;
    }


    /**
     * Creates the popup background layout.
     */
    private ViewGroup createPopupBackground() {
        RelativeLayout popupLayout = new RelativeLayout(context);
        popupLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        ImageView background = new ImageView(context);
        RelativeLayout.LayoutParams bgLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        bgLayout.alignWithParent = true;
        bgLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bgLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        background.setLayoutParams(bgLayout);
        imageLoader.applyDrawable(background, popupBgResName);

        // Consumes touch and hover so they stop at the background.
        popupLayout.setOnTouchListener(panelTouchListener);
        popupLayout.setOnHoverListener(hoverBlockListener);
        popupLayout.addView(background);

        return popupLayout;
    }


    /**
     * Creates the secondary popup background layout.
     */
    private ViewGroup createPopupFrame() {
        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        layout.setLayoutParams(lp);
        imageLoader.applyDrawable(layout, popupBg02ResName);
        return layout;
    }


    /**
     * Creates the row holding the pen tab.
     */
    private LinearLayout createPenTabRow() {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                dpConverter.dpToPx(TAB_BAR_HEIGHT_DP)));
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(createPenTab());
        return row;
    }


    /**
     * Creates the row holding the preset tab.
     */
    private LinearLayout createPresetTabRow() {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                dpConverter.dpToPx(TAB_BAR_HEIGHT_DP)));
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(createPresetTab());
        return row;
    }


    /**
     * Creates the selected pen tab.
     */
    private View createPenTab() {
        LinearLayout tabLayout = new LinearLayout(context);
        tabLayout.setLayoutParams(new LinearLayout.LayoutParams(
                dpConverter.dpToPx(panelWidthDp),
                dpConverter.dpToPx(TAB_BAR_HEIGHT_DP)));
        tabLayout.setOrientation(LinearLayout.VERTICAL);

        TextView tabLabel = new TextView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tabLabel.setLayoutParams(lp);
        lp.weight = 1.0f;

        imageLoader.applyStateDrawable(tabLabel, pageNumBgName, pageNumBgPressName, pageNumBgFocusName);
        tabLabel.setSingleLine();
        tabLabel.setGravity(Gravity.CENTER);
        tabLabel.setText(stringResolver.getString("string_pen"));
        // The size is already converted by dpToPx and is not scaled
        // again.
        tabLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpConverter.dpToPx(19.0f));
        tabLabel.setTypeface(SpenFont.getTypeFace("Roboto-Regular"), Typeface.BOLD);

        View underline = new View(context);
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                dpConverter.dpToPx(2.0f));
        ulp.leftMargin = dpConverter.dpToPx(11.0f);
        ulp.rightMargin = dpConverter.dpToPx(15.0f);
        underline.setLayoutParams(ulp);
        imageLoader.applyDrawable(underline, "vienna_subtitle_line");
        tabLayout.setContentDescription(
                stringResolver.getString("string_pen_tab")
                + stringResolver.getString("string_selected"));

        // ColorStateList uses the first matching set: neither pressed nor selected gives black,
        // and pressed or selected gives blue.
        int[][] states = {
                new int[] {-android.R.attr.state_pressed, -android.R.attr.state_selected},
                new int[] {android.R.attr.state_pressed},
                new int[] {android.R.attr.state_selected}
        };
        int[] colors = new int[] {
                Color.rgb(0x00, 0x00, 0x00),
                Color.rgb(0x01, 0x8b, 0xd2),
                Color.rgb(0x01, 0x8b, 0xd2)
        };
        tabLabel.setTextColor(new ColorStateList(states, colors));

        tabLabel.setClickable(true);
        tabLabel.setFocusable(true);
        tabLabel.setPadding(0, 0, 0, 0);
        // The label is disabled, so it marks the tab without reacting to input.
        tabLabel.setEnabled(false);

        tabLayout.addView(tabLabel);
        tabLayout.addView(underline);
        return tabLayout;
    }


    /**
     * Creates the unselected preset tab.
     */
    private View createPresetTab() {
        LinearLayout tabLayout = new LinearLayout(context);
        tabLayout.setLayoutParams(new LinearLayout.LayoutParams(
                dpConverter.dpToPx(panelWidthDp),
                dpConverter.dpToPx(TAB_BAR_HEIGHT_DP)));
        tabLayout.setOrientation(LinearLayout.VERTICAL);

        TextView tabLabel = new TextView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tabLabel.setLayoutParams(lp);
        lp.weight = 1.0f;

        // The pressed image also serves as the focused image.
        imageLoader.applyStateDrawable(tabLabel, pageNumBgName, pageNumBgPressName, pageNumBgPressName);
        tabLabel.setSingleLine();
        tabLabel.setGravity(Gravity.CENTER);
        tabLabel.setText(stringResolver.getString("string_preset"));
        tabLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpConverter.dpToPx(19.0f));
        tabLabel.setTypeface(SpenFont.getTypeFace("Roboto-Regular"));

        View underline = new View(context);
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                dpConverter.dpToPx(2.0f));
        ulp.leftMargin = dpConverter.dpToPx(12.0f);
        ulp.rightMargin = dpConverter.dpToPx(15.0f);
        underline.setLayoutParams(ulp);
        imageLoader.applyDrawable(underline, "vienna_subtitle_line");
        tabLayout.setContentDescription(
                stringResolver.getString("string_preset_tab")
                + stringResolver.getString("string_not_selected"));

        int[][] states = {
                new int[] {-android.R.attr.state_pressed, -android.R.attr.state_selected},
                new int[] {android.R.attr.state_pressed},
                new int[] {android.R.attr.state_selected}
        };
        int[] colors = new int[] {
                Color.rgb(0x00, 0x00, 0x00),
                Color.rgb(0x1c, 0x7e, 0xc4),
                Color.rgb(0x1c, 0x7e, 0xc4)
        };
        tabLabel.setTextColor(new ColorStateList(states, colors));

        tabLabel.setClickable(false);
        tabLabel.setFocusable(true);
        tabLabel.setPadding(0, 0, 0, 0);

        tabLayout.addView(tabLabel);
        tabLayout.addView(underline);
        // The whole tab is disabled.
        tabLayout.setEnabled(false);
        return tabLayout;
    }


    /**
     * Creates the scrollable pen settings content below the tab row.
     */
    private ViewGroup createScrollContent() {
        scrollPanel = new AdvancedPanel(context);
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The top margin equals the tab bar height. This keeps the scrolling panel below
        // penTabRow, which is added first to the same RelativeLayout at its top.
        scrollParams.setMargins(0, dpConverter.dpToPx(TAB_BAR_HEIGHT_DP), dpConverter.dpToPx(1.5f), 0);
        scrollPanel.setLayoutParams(scrollParams);
        scrollPanel.setVerticalFadingEdgeEnabled(false);
        scrollPanel.setFadingEdgeLength(0);
        scrollPanel.setVerticalScrollBarEnabled(true);
        scrollPanel.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        ScrollContainer container = new ScrollContainer(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);

        // Each builder stores its result in a field, and later code reads those fields.
        // createSettingsList also sets alphaRow, sizeRow and advancedRows. The order of
        // addView below, not the order of creation, sets the top-to-bottom order on screen.
        penButtonPanel = buildPenButtonPanel();
        colorSection = createSliderLayout();
        beautifyRow = createBeautifySwitchRow();
        brushModeRow = createBrushModeRow();
        settingsList = createSettingsList();
        penTabRow = createPenTabRow();

        LinearLayout divider = new LinearLayout(context);
        // The divider is 1 / scale dp high: a scale of 2 gives 0.5 dp.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                dpConverter.dpToPx(1.0f / scale));

        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(0);

        // The pen preview (createPreviewPanel), which nothing else adds, heads the list.
        container.addView(createPreviewPanel());
        container.addView(penButtonPanel);
        container.addView(beautifyRow);
        container.addView(brushModeRow);
        container.addView(settingsList);
        container.addView(colorSection);
        container.addView(divider);
        scrollPanel.addView(container);

        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        // penTabRow is added first; the scrolling panel relies on its top margin to stay below
        // it.
        layout.addView(penTabRow);
        layout.addView(scrollPanel);
        return layout;
    }


    /**
     * Creates the preset grid and the text shown when there are no presets.
     */
    private LinearLayout createPresetGridLayout() {
        LinearLayout presetLayout = new LinearLayout(context);
        int topPadding = dpConverter.dpToPx(TAB_BAR_HEIGHT_DP);
        presetLayout.setPadding(dpConverter.dpToPx(18.0f), topPadding,
                dpConverter.dpToPx(15.0f), dpConverter.dpToPx(5.0f));
        // Four columns with no spacing; the adapter supplies the cells.
        presetGrid = new GridView(context);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-1, -1);
        presetGrid.setLayoutParams(gridParams);
        presetGrid.setBackgroundColor(0);
        presetGrid.setCacheColorHint(0);
        presetGrid.setVerticalScrollBarEnabled(true);
        presetGrid.setHorizontalScrollBarEnabled(false);
        presetGrid.setVerticalSpacing(dpConverter.dpToPx(0.0f));
        presetGrid.setHorizontalSpacing(dpConverter.dpToPx(0.0f));
        presetGrid.setFocusable(false);
        presetGrid.setNumColumns(4);
        emptyView = new TextView(context);
        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(
                        dpConverter.dpToPx(283.0f),
                        LinearLayout.LayoutParams.MATCH_PARENT);
        emptyParams.setMargins(dpConverter.dpToPx(8.0f), 0, 0, 0);
        emptyView.setLayoutParams(emptyParams);
        emptyView.setTypeface(Typeface.SANS_SERIF);
        emptyView.setTextColor(Color.rgb(139, 139, 139));
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpConverter.dpToPx(12.0f));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(stringResolver.getString("string_no_preset"));
        emptyView.setFocusable(false);
        // Hidden until updateEmptyState finds the grid empty.
        emptyView.setVisibility(View.GONE);
        emptyView.setContentDescription(stringResolver.getString("string_no_preset"));
        // A 100 dp top padding lowers the empty text within the area.
        emptyView.setPadding(0, dpConverter.dpToPx(100.0f), 0, 0);
        presetLayout.addView(presetGrid);
        presetLayout.addView(emptyView);
        return presetLayout;
    }


    /**
    * Creates the row with the beautify label and switch.
    */
    private View createBeautifySwitchRow() {
        RelativeLayout beautifyRow = new RelativeLayout(context);
        LinearLayout.LayoutParams row4Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                dpConverter.dpToPx(39.0f));
        row4Params.leftMargin = dpConverter.dpToPx(6.5f);
        row4Params.rightMargin = dpConverter.dpToPx(5.5f);
        beautifyRow.setLayoutParams(row4Params);

        ImageView separator = new ImageView(context);
        RelativeLayout.LayoutParams sepLayout = new RelativeLayout.LayoutParams(
                                   RelativeLayout.LayoutParams.MATCH_PARENT,
                                   dpConverter.dpToPx(1.0f));
        sepLayout.alignWithParent = true;
        sepLayout.addRule(RelativeLayout.ALIGN_TOP);
        separator.setLayoutParams(sepLayout);
        imageLoader.applyDrawable(separator, lineImageKey);
        beautifyRow.addView(separator);


        beautifyLabel = new TextView(context);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.alignWithParent = true;
        titleParams.leftMargin = dpConverter.dpToPx(13.5f);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);

        beautifyLabel.setLayoutParams(titleParams);

        beautifyLabel.setTypeface(Typeface.SANS_SERIF);
        beautifyLabel.setTextColor(Color.BLACK);
        beautifyLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpConverter.dpToPx(15.0f));
        beautifyLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        beautifyLabel.setText(beautifyPenKey);
        beautifyLabel.setFocusable(false);
        beautifyLabel.setContentDescription(beautifyPenKey);

        beautifySwitch = new Switch(context);
        int sdk = Build.VERSION.SDK_INT;
        RelativeLayout.LayoutParams swLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                dpConverter.dpToPx(25.0f));
        swLayout.alignWithParent = true;
        swLayout.rightMargin = dpConverter.dpToPx(8.5f);
        swLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        swLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        beautifySwitch.setLayoutParams(swLayout);


        // Custom thumb and track images are used only from API 16 on.
        if (sdk >= VERSION_JELLYBEAN) {
            beautifySwitch.setThumbDrawable(dpConverter.getSizedDrawable(beautifySwitchThumbName, 24, 24));
            beautifySwitch.setTrackDrawable(dpConverter.getCheckedStateDrawable(beautifySwitchOffName, beautifySwitchOnName, 46, 25));
            beautifySwitch.setSwitchMinWidth(dpConverter.dpToPx(46.0f));
            beautifySwitch.setThumbTextPadding(1);
        }
        // Starts off, so ChineseBrush is the default of the pair.
        beautifySwitch.setChecked(false);
        beautifyRow.addView(beautifyLabel);
        beautifyRow.addView(beautifySwitch);
        return beautifyRow;
    }


    /**
     * Only the brush mode row and advancedRows follow the ink flag here. The beautify switch row
     * has its own setter and is left unchanged.
     */
    private void updateBeautifyViews(boolean isInk) {
        setBeautifySecondRowVisible(isInk);
        setBeautifyThirdRowVisible(isInk);
    }


    /**
     * Shows the beautify switch row only when requested, enabled and the beautify pen is available.
     */
    private void setBeautifyRowVisible(boolean visible) {
        // The three row setters share one rule: a row is shown only when asked, advancedEnabled is
        // true and penManager has the Beautify pen. The visibility is set only when it changes.
        int visibility =  visible && advancedEnabled && isBeautifyAvailable() ? View.VISIBLE : View.GONE;
        if (beautifyRow != null && this.beautifyRow.getVisibility() != visibility) {
            this.beautifyRow.setVisibility(visibility);
        }
    }


    /**
     * Shows the brush mode row only when requested, enabled and the beautify pen is available.
     */
    private void setBeautifySecondRowVisible(boolean visible) {
        int visibility =  visible && advancedEnabled && isBeautifyAvailable() ? View.VISIBLE : View.GONE;
        if (brushModeRow != null && this.brushModeRow.getVisibility() != visibility) {
            this.brushModeRow.setVisibility(visibility);
        }
    }


    /**
     * Same rule again, applied to advancedRows, which createSettingsList fills with the content
     * layout.
     */
    private void setBeautifyThirdRowVisible(boolean visible) {
        int visibility =  visible && advancedEnabled && isBeautifyAvailable() ? View.VISIBLE : View.GONE;
        if (advancedRows != null && this.advancedRows.getVisibility() != visibility) {
            this.advancedRows.setVisibility(visibility);
        }
    }


    /**
     * penManager returns -1 for a pen it does not have.
     */
    private boolean isBeautifyAvailable() {
        return -1 < penManager.getPenIndex(BEAUTIFY_PEN);
    }


    /**
     * Creates the row of brush mode buttons.
     */
    private View createBrushModeRow() {
        LinearLayout shapeLayout = new LinearLayout(context);
        LinearLayout.LayoutParams wrapParentP = new LinearLayout.LayoutParams(-1, dpConverter.dpToPx(43.0f));
        shapeLayout.setLayoutParams(wrapParentP);
        int height = dpConverter.dpToPx(4.0f);
        shapeLayout.setPadding(dpConverter.dpToPx(11.0f), dpConverter.dpToPx(6.0f), dpConverter.dpToPx(11.0f), height);

        if (brushModeButtons == null) {
            brushModeButtons = new ArrayList<>();
        }

        for (int i = 0; i < STYLE_COUNT; i++) {
            // i from 0 to 5 gives names ending in 01 to 06.
            String btnNorName = "chinabrush_mode_0" + (i + 1);
            String btnPressName = "chinabrush_mode_0" + (i + 1) + "_press";
            if (resourcePrefix != null) {
                btnNorName = resourcePrefix + btnNorName;
                btnPressName = resourcePrefix + btnPressName;
            }

            ImageButton button = new ImageButton(context);
            LinearLayout.LayoutParams style = new LinearLayout.LayoutParams(
                    dpConverter.dpToPx(SETTING_BTN_WIDTH_DP),
                    dpConverter.dpToPx(SETTING_BTN_HEIGHT_DP));

            button.setLayoutParams(style);
            button.setPadding(dpConverter.dpToPx(5.0f),
                    dpConverter.dpToPx(4.0f),
                    dpConverter.dpToPx(5.0f),
                    dpConverter.dpToPx(5.0f));

            Drawable btnNor = dpConverter.getStateDrawable(btnNorName, btnPressName, btnPressName, 28, 24);

            button.setImageDrawable(btnNor);
            imageLoader.applySizedStateDrawable(button, popupBtnNormalName, popupBtnPressName,
                                 popupBtnFocusName, dpConverter.dpToPx(SETTING_BTN_WIDTH_DP),
                                 dpConverter.dpToPx(SETTING_BTN_HEIGHT_DP));

            if (i == 0) {
                button.setSelected(true);
            }

            shapeLayout.addView(button);
            brushModeButtons.add(button);
        }
        RelativeLayout bgLayout = new RelativeLayout(context);
        ImageView separatorImage = new ImageView(context);
        RelativeLayout.LayoutParams pawl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                dpConverter.dpToPx(1.0f));
        pawl.alignWithParent = true;
        pawl.addRule(RelativeLayout.ALIGN_TOP);
        separatorImage.setLayoutParams(pawl);
        // The margins go on the params object already set on the image, so they apply at the next
        // layout.
        pawl.leftMargin = dpConverter.dpToPx(6.0f);
        pawl.rightMargin = dpConverter.dpToPx(5F);
        imageLoader.applyDrawable(separatorImage, lineImageKey);

        bgLayout.setLayoutParams(wrapParentP);
        bgLayout.addView(separatorImage);
        bgLayout.addView(shapeLayout);
        return bgLayout;
    }


    /**
     * Maps the mode code of a pen to the index of its brush mode button.
     */
    private int modeToIndex(String mode) {
        int index = 0;
        // Mode codes 11, 12, 5, 6, 1 and 3 map to 0 to 5, the rows whose field 0 holds that code.
        // Any other code, or a malformed string, gives 0.
        switch (parseSettingField(mode, 0)) {
        case 1:
            index = 4;
            break;
        case 3:
            index = 5;
            break;
        case 5:
            index = 2;
            break;
        case 6:
            index = 3;
            break;
        case 12:
            index = 1;
            break;
        default:
            break;
        }
        return index;
    }


    /**
     * Selects the button for the mode coded in the setting string and deselects the rest.
     */
    private void updateModeSelection(String mode) {
        int selectedIndex = modeToIndex(mode);
        // selectedModeIndex receives the selected button index (0 to 5).
        selectedModeIndex = selectedIndex;
        // This assumes createBrushModeRow has already filled brushModeButtons. If it has not,
        // brushModeButtons is null and this loop throws. Exactly one button ends up selected: the one
        // whose list index equals selectedIndex.
        for (int i = 0; i < brushModeButtons.size(); i++) {
            ImageButton button = brushModeButtons.get(i);
            button.setSelected(selectedIndex == i);
        }
    }


    /**
     * Creates the vertical list of setting controls.
     */
    private View createSettingsList() {
        // Order on screen: size, then alpha, then the advanced rows.
        LinearLayout helperLayout = new LinearLayout(context);
        LinearLayout.LayoutParams block = new LinearLayout.LayoutParams(-1, -2);
        helperLayout.setLayoutParams(block);
        helperLayout.setPadding(dpConverter.dpToPx(12.0f), 0, dpConverter.dpToPx(12.0f), 0);
        helperLayout.setOrientation(LinearLayout.VERTICAL);

        alphaRow = buildAlphaControl();
        sizeRow = buildSizeControl();
        advancedRows = buildContentLayout();
        helperLayout.addView(sizeRow);
        helperLayout.addView(alphaRow);
        helperLayout.addView(advancedRows);

        return helperLayout;
    }


    /**
     * Creates the pen preview area.
     */
    private View createPreviewPanel() {
        RelativeLayout previewLayout = new RelativeLayout(context);
        // The 97 dp area holds the magic pen strip, the preview on top of it, then the advanced
        // button.
        RelativeLayout.LayoutParams previewWrapP = new RelativeLayout.LayoutParams(-1, dpConverter.dpToPx(97.0f));
        previewLayout.setLayoutParams(previewWrapP);
        previewLayout.setBackgroundColor(0);

        penPreview = new PenPreviewView(context);
        penPreview.setPenManager(penManager);
        RelativeLayout.LayoutParams previewP = new RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Negative margins let the preview reach slightly past the edges of its area.
        previewP.setMargins(
                dpConverter.dpToPx(-5.8f),
                dpConverter.dpToPx(-1.0f),
                dpConverter.dpToPx(-3.0f), 0);

        penPreview.setLayoutParams(previewP);
        penPreview.setBackgroundColor(0);
        magicPenLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams magicPenRP = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        dpConverter.dpToPx(30.0f));
        magicPenLayout.setLayoutParams(magicPenRP);

        magicPenRP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        magicPenRP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        magicPenRP.rightMargin = dpConverter.dpToPx(18f);
        magicPenRP.leftMargin = dpConverter.dpToPx(2f);
        magicPenRP.bottomMargin = dpConverter.dpToPx(5f);
        // API 16 added setBackground; older versions use setBackgroundDrawable.
        if (sdkVersion < VERSION_JELLYBEAN) {
            magicPenLayout.setBackgroundDrawable(dpConverter.getDrawable(penSettingPreviewAlphaResName));
        } else {
            magicPenLayout.setBackground(dpConverter.getDrawable(penSettingPreviewAlphaResName));
        }

        magicPenLayout.setVisibility(View.GONE);
        previewLayout.addView(magicPenLayout);
        previewLayout.addView(penPreview);

        // advancedButton is added last so it draws above the preview. It starts hidden.
        advancedButton = createAdvancedButton();
        advancedButton.setVisibility(View.GONE);
        previewLayout.addView(advancedButton);


        return previewLayout;
    }

  protected View drawingRow;

  protected View sizeSmoothRow;

  protected View sizeSmoothDivider;

  private int brushRowY;

  private boolean magicPenActive;

  private RelativeLayout penButtonRow;


  /**
   * Button with normal, pressed, focused and disabled images; its click toggles the plugin's
   * advanced view.
   */
  private View createAdvancedButton() {
    ImageButton focusButton = new ImageButton(this.context);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    focusButton.setLayoutParams(layoutParams);
    focusButton.setFocusable(true);
    focusButton.setBackgroundDrawable(dpConverter.createButtonBackground(addImageKey, addPressImageKey, addPressImageKey, addDimImageKey));
    return focusButton;
  }


  /**
   * Marks the preset at selectedIndex as selected and clicks it, and deselects the rest. It also
   * switches between the magic pen panel and the advanced panel, saving and restoring positions as
   * it goes. penButtons must hold at least penCount views, and penAlphaDrawable must already
   * exist, so createAlphaSeekBar has to run first. An index outside 0..penCount-1 leaves every
   * preset deselected.
   */
  private void updateSelection(int selectedIndex) {
    for (int index = 0; index < penCount; ++index) {
      // This test depends only on selectedIndex, so every pass of the loop takes the same branch.
      if (selectedIndex == this.penManager.getPenIndex("com.samsung.android.sdk.pen.pen.preload.MagicPen")) {
        this.magicPenLayout.setVisibility(View.VISIBLE);
        this.colorSection.setVisibility(View.GONE);
        if (!this.magicPenActive) {
          // On entering the magic pen, the current handle Y is kept so the earlier height can be
          // restored on leaving.
          this.brushRowY = (int)this.resizeHandle.getY();
        }

        // magicPenExitY holds a Y position here, the one recorded when the magic pen was last
        // left.
        this.showAdvancedPanel(this.magicPenExitY);
        this.magicPenActive = true;
        // The alpha track shows the pen's opacity while in magic pen mode.
        this.penAlphaDrawable.setAlpha(this.penAlpha);
      } else {
        this.magicPenLayout.setVisibility(View.GONE);
        if (this.magicPenActive) {
          // Records where resizeHandle sits at the moment of leaving the magic pen, for the next
          // showAdvancedPanel call.
          this.magicPenExitY = (int)this.resizeHandle.getY();
        }

        this.advancedMode = false;
        // Outside magic pen mode the alpha pattern is drawn opaque.
        this.penAlphaDrawable.setAlpha(255);

        this.colorSection.setVisibility(View.VISIBLE);
        // 99999 marks a position that has not been measured yet
        if (this.brushRowY == 99999) {
          this.clampBodyHeight(this.dpConverter.toPx(expandedPanelHeightDp));
          this.brushRowY = (int)this.resizeHandle.getY();
        } else if (this.magicPenActive) {
          // Returning from the magic pen restores the height saved on entry.
          this.clampBodyHeight(this.brushRowY);
        }

        this.magicPenActive = false;
      }

      if (selectedIndex == index) {
        this.penButtons.get(index).setSelected(true);
        // performClick runs penButtonClickListener, which applies the pen.
        this.penButtons.get(index).performClick();
      } else {
        this.penButtons.get(index).setSelected(false);
      }
    }

  }


  /**
   * Builds the pen buttons in a 400 x 97 dp row that scrolls inside the 329 dp panel, with an add
   * button beside it.
   */
  private ViewGroup buildPenButtonPanel() {
    this.penButtonRow = new RelativeLayout(this.context);
    // The same params object is given to penButtonRow and penButtonContainer, so both start at 400 x 97
    // dp.
    RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(this.dpConverter.toPx(400.0F), this.dpConverter.toPx(97.0F));
    this.penButtonRow.setLayoutParams(rowParams);
    this.penButtonContainer = new RelativeLayout(this.context);
    this.penButtonContainer.setLayoutParams(rowParams);
    this.penItems = this.penManager.getPenItems();
    int index = 0;

    RelativeLayout.LayoutParams layoutParams;
    for (PenItem penItem : this.penItems) {
      ImageButton imageButton = new ImageButton(this.context);
      String iconImageUri = penItem.getInfo().iconImageUri;
      String selectedIconImageUri = penItem.getInfo().selectedIconImageUri;
      String focusedIconImageUri = penItem.getInfo().focusedIconImageUri;
      // Placeholder image names are replaced with the default brush images.
      if ("iconImageUri".equals(iconImageUri)) {
        iconImageUri = "snote_popup_pensetting_brush";
      }

      if ("selectedIconImageURI".equals(selectedIconImageUri)) {
        selectedIconImageUri = "snote_popup_pensetting_brush_select";
      }

      if ("uriInfo".equals(focusedIconImageUri)) {
        focusedIconImageUri = "snote_popup_pensetting_brush_focus";
      }

      this.imageLoader.applyImages(imageButton, iconImageUri, selectedIconImageUri, focusedIconImageUri, 89, 89);
      this.penButtonRow.setBackgroundColor(0);
      imageButton.setFocusable(true);
      // Ids are 1000 plus the index, so each button can be placed to the right of the one before.
      imageButton.setId(index + 1000);
      if (penItem.getInfo().canonicalClassName.equals("Brush")) {
        imageButton.setContentDescription(this.stringResolver.getString("string_brush"));
      } else if (penItem.getInfo().canonicalClassName.equals("ChineseBrush")) {
        imageButton.setContentDescription(this.stringResolver.getString("string_chinese_brush"));
      } else if (penItem.getInfo().canonicalClassName.equals("InkPen")) {
        imageButton.setContentDescription(this.stringResolver.getString("string_pen"));
      } else if (penItem.getInfo().canonicalClassName.equals("Marker")) {
        imageButton.setContentDescription(this.stringResolver.getString("string_marker"));
      } else if (penItem.getInfo().canonicalClassName.equals("Pencil")) {
        imageButton.setContentDescription(this.stringResolver.getString("string_pencil"));
      } else if (penItem.getInfo().canonicalClassName.equals("MagicPen")) {
        imageButton.setContentDescription(this.stringResolver.getString("string_magic_pen"));
      }

      if (this.isPenHidden(penItem.getPenId())) {
        imageButton.setVisibility(View.GONE);
      }

      layoutParams = new RelativeLayout.LayoutParams(this.dpConverter.toPx(89.0F), this.dpConverter.toPx(89.0F));
      if (index > 0) {
        // The 89 dp buttons overlap by 26.5 dp, one every 62.5 dp: button 1 starts at 6 + 62.5 =
        // 68.5 dp.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, imageButton.getId() - 1);
        layoutParams.leftMargin = this.dpConverter.toPx(-26.5F);
        this.penButtonRow.addView(imageButton, layoutParams);
      } else {
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.leftMargin = this.dpConverter.toPx(6.0F);
        this.penButtonRow.addView(imageButton, layoutParams);
      }

      ++index;
    }

    // transparent overlay button that receives touch and hover events over the row
    ImageButton overlayButton = new ImageButton(this.context);
    layoutParams = new RelativeLayout.LayoutParams(-1, this.dpConverter.toPx(89.0F));
    overlayButton.setFocusable(false);
    overlayButton.setBackgroundColor(0);
    // Because the overlay covers the buttons, touch and hover are mapped to a pen slot from their
    // position.
    overlayButton.setOnTouchListener(this.brushTouchListener);
    overlayButton.setOnHoverListener(this.brushHoverListener);
    this.penButtonRow.addView(overlayButton, layoutParams);
    this.penButtonContainer.addView(this.penButtonRow);
    this.penButtonScrollView = new HorizontalScrollView(this.context);
    // The 400 dp row sits in a scroll view inside a 329 dp panel, so the pen buttons scroll sideways.
    this.penButtonScrollView.addView(this.penButtonContainer);
    this.penButtonScrollView.setFadingEdgeLength(0);
    this.penButtonScrollView.setHorizontalScrollBarEnabled(false);
    this.penButtonScrollView.setPadding(0, 0, 0, this.dpConverter.toPx(8.0F));
    this.brushPanel = new RelativeLayout(this.context);
    layoutParams = new RelativeLayout.LayoutParams(this.dpConverter.toPx(panelWidthDp), this.dpConverter.toPx(97.0F));
    this.brushPanel.setLayoutParams(layoutParams);
    this.brushPanel.setPadding(0, 0, this.dpConverter.toPx(4.0F), 0);
    // A second add button, separate from the one in the header.
    this.penPanelAddButton = this.createAddButton();
    this.brushPanel.addView(this.penPanelAddButton);
    this.brushPanel.addView(this.penButtonScrollView);
    return this.brushPanel;
  }


  /**
   * Size row: minus on the left, plus on the right, a 229 dp slider centered between them and a
   * value label that follows the thumb.
   */
  private ViewGroup buildSizeControl() {
    RelativeLayout row = new RelativeLayout(this.context);
    row.setLayoutParams(new RelativeLayout.LayoutParams(-1, this.dpConverter.toPx(62.0F)));
    row.setPadding(0, 0, 0, this.dpConverter.toPx(5.0F));
    ImageView bottomLine = new ImageView(this.context);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, this.dpConverter.toPx(1.0F));
    lp.alignWithParent = true;
    lp.addRule(RelativeLayout.ALIGN_TOP);
    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    lp.topMargin = this.dpConverter.toPx(0.5F);
    lp.leftMargin = this.dpConverter.toPx(2.0F);
    bottomLine.setLayoutParams(lp);
    this.imageLoader.applyImage(bottomLine, SpenSettingPenLayout2.lineImageKey);
    row.addView(bottomLine);
    this.sizePlusButton = new ImageButton(this.context);
    lp = new RelativeLayout.LayoutParams(this.dpConverter.toPx(36.0F), this.dpConverter.toPx(36.0F));
    lp.bottomMargin = this.dpConverter.toPx(5.0F);
    lp.alignWithParent = true;
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.addRule(RelativeLayout.ALIGN_BOTTOM);
    lp.setMargins(this.dpConverter.toPx(2.0F), 0, this.dpConverter.toPx(0.0F), this.dpConverter.toPx(5.0F));
    this.sizePlusButton.setLayoutParams(lp);
    this.sizePlusButton.setContentDescription(this.stringResolver.getString("string_plus"));
    this.imageLoader.applyImages(this.sizePlusButton, plusNormalImageKey, plusPressImageKey, plusFocusImageKey, 36, 36);
    this.sizeMinusButton = new ImageButton(this.context);
    lp = new RelativeLayout.LayoutParams(this.dpConverter.toPx(36.0F), this.dpConverter.toPx(36.0F));
    lp.bottomMargin = this.dpConverter.toPx(5.0F);
    lp.alignWithParent = true;
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_BOTTOM);
    lp.setMargins(this.dpConverter.toPx(0.0F), 0, this.dpConverter.toPx(2.0F), this.dpConverter.toPx(5.0F));
    this.sizeMinusButton.setLayoutParams(lp);
    this.sizeMinusButton.setContentDescription(this.stringResolver.getString("string_minus"));
    this.imageLoader.applyImages(this.sizeMinusButton, minusNormalImageKey, minusPressImageKey, minusFocusImageKey, 36, 36);
    this.sizeBar = this.createSizeSeekBar();
    this.sizeValueText = new TextView(this.context);
    this.sizeValueText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    this.sizeValueText.setTextColor(Color.rgb(86, 87, 91));
    this.sizeValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.dpConverter.toPx(12.0F));
    lp = new RelativeLayout.LayoutParams(-2, this.dpConverter.toPx(13.0F));
    lp.addRule(RelativeLayout.ALIGN_BASELINE);
    this.sizeValueText.setLayoutParams(lp);
    row.addView(this.sizeValueText);
    row.addView(this.sizeBar);
    row.addView(this.sizePlusButton);
    row.addView(this.sizeMinusButton);
    return row;
  }


  /**
   * Starts with a maximum of 99; selectPenView, setPenInfo and refreshSizeBar replace it with the
   * pen's range.
   */
  private SeekBar createSizeSeekBar() {
    SeekBar seekBar = new SeekBar(this.context);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.dpConverter.toPx(229.0F), this.dpConverter.toPx(33.0F));
    params.setMargins(this.dpConverter.toPx(2.0F), 0, 0, this.dpConverter.toPx(5.0F));
    params.alignWithParent = true;
    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    params.addRule(RelativeLayout.ALIGN_BOTTOM);
    seekBar.setLayoutParams(params);
    seekBar.setPadding(this.dpConverter.toPx(15.0F), 0, this.dpConverter.toPx(15.0F), 0);
    seekBar.setMax(99);
    Drawable thumbDrawable = this.dpConverter.createStateDrawable(handleNormalImageKey, handlePressImageKey, handleFocusImageKey, 33, 33);
    seekBar.setThumb(thumbDrawable);
    this.sizeFillDrawable = new GradientDrawable();
    // The fill starts fully transparent and only shows once a colour is set on sizeFillDrawable.
    this.sizeFillDrawable.setColor(0);
    this.sizeFillDrawable.setCornerRadius(this.dpConverter.toPx(7.0F));
    ClipDrawable clipDrawable = new ClipDrawable(this.sizeFillDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
    Drawable progressBgDrawable = this.dpConverter.createTrackDrawable(progressBgImageKey, 229, 12);
    Drawable shadowDrawable = this.dpConverter.createTrackDrawable(progressShadowImageKey, 229, 12);
    int padding = 0;
    InsetDrawable insetProgress = new InsetDrawable(progressBgDrawable, padding, padding, padding, padding);
    InsetDrawable insetShadow = new InsetDrawable(shadowDrawable, padding, padding, padding, padding);
    // Layers from the bottom: track, shadow and the colored fill, which the ClipDrawable clips
    // from the left.
    LayerDrawable progressSetting = new LayerDrawable(new Drawable[] { insetProgress, insetShadow, clipDrawable });

    seekBar.setProgressDrawable(progressSetting);
    // Marks the bar selected while pressed, for its pressed images; returning false leaves
    // dragging to the SeekBar.
    seekBar.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            seekBar.setSelected(true);
            break;
          case MotionEvent.ACTION_UP:
            seekBar.setSelected(false);
        }
        return false;
      }
    });
    return seekBar;
  }


  /**
   * Alpha row, laid out like the size row.
   */
  private ViewGroup buildAlphaControl() {
    RelativeLayout row = new RelativeLayout(this.context);
    row.setLayoutParams(new RelativeLayout.LayoutParams(-1, this.dpConverter.toPx(62.0F)));
    row.setPadding(0, 0, 0, this.dpConverter.toPx(5.0F));
    ImageView bottomLine = new ImageView(this.context);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, this.dpConverter.toPx(1.0F));
    lp.alignWithParent = true;
    lp.addRule(RelativeLayout.ALIGN_TOP);
    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    lp.topMargin = this.dpConverter.toPx(0.5F);
    lp.leftMargin = this.dpConverter.toPx(2.0F);
    bottomLine.setLayoutParams(lp);
    this.imageLoader.applyImage(bottomLine, SpenSettingPenLayout2.lineImageKey);
    row.addView(bottomLine);
    this.alphaIncreaseButton = new ImageButton(this.context);
    lp = new RelativeLayout.LayoutParams(this.dpConverter.toPx(36.0F), this.dpConverter.toPx(36.0F));
    lp.bottomMargin = this.dpConverter.toPx(5.0F);
    lp.alignWithParent = true;
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.addRule(RelativeLayout.ALIGN_BOTTOM);
    lp.setMargins(this.dpConverter.toPx(2.0F), 0, this.dpConverter.toPx(0.0F), this.dpConverter.toPx(5.0F));
    this.alphaIncreaseButton.setLayoutParams(lp);
    this.alphaIncreaseButton.setContentDescription(this.stringResolver.getString("string_plus"));
    this.imageLoader.applyImages(this.alphaIncreaseButton, plusNormalImageKey, plusPressImageKey, plusFocusImageKey, 36, 36);
    this.alphaDecreaseButton = new ImageButton(this.context);
    lp = new RelativeLayout.LayoutParams(this.dpConverter.toPx(36.0F), this.dpConverter.toPx(36.0F));
    lp.bottomMargin = this.dpConverter.toPx(5.0F);
    lp.alignWithParent = true;
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_BOTTOM);
    lp.setMargins(this.dpConverter.toPx(0.0F), 0, this.dpConverter.toPx(2.0F), this.dpConverter.toPx(5.0F));
    this.alphaDecreaseButton.setLayoutParams(lp);
    this.alphaDecreaseButton.setContentDescription(this.stringResolver.getString("string_minus"));
    this.imageLoader.applyImages(this.alphaDecreaseButton, minusNormalImageKey, minusPressImageKey, minusFocusImageKey, 36, 36);
    this.alphaSeekBar = this.createAlphaSeekBar();
    this.alphaPercentLabel = new TextView(this.context);
    this.alphaPercentLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    this.alphaPercentLabel.setTextColor(Color.rgb(86, 87, 91));
    this.alphaPercentLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.dpConverter.toPx(12.0F));
    lp = new RelativeLayout.LayoutParams(-2, this.dpConverter.toPx(13.0F));
    lp.addRule(RelativeLayout.ALIGN_BASELINE);
    this.alphaPercentLabel.setLayoutParams(lp);
    row.addView(this.alphaPercentLabel);
    row.addView(this.alphaSeekBar);
    row.addView(this.alphaIncreaseButton);
    row.addView(this.alphaDecreaseButton);
    return row;
  }


  private SeekBar createAlphaSeekBar() {
    SeekBar seekBar = new SeekBar(this.context);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.dpConverter.toPx(229.0F), this.dpConverter.toPx(33.0F));
    params.setMargins(this.dpConverter.toPx(2.0F), 0, 0, this.dpConverter.toPx(5.0F));
    params.alignWithParent = true;
    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    params.addRule(RelativeLayout.ALIGN_BOTTOM);
    seekBar.setLayoutParams(params);
    seekBar.setPadding(this.dpConverter.toPx(15.0F), 0, this.dpConverter.toPx(15.0F), 0);
    seekBar.setMax(99);
    Drawable thumbDrawable = this.dpConverter.createStateDrawable(handleNormalImageKey, handlePressImageKey, handleFocusImageKey, 33, 33);
    seekBar.setThumb(thumbDrawable);
    this.alphaGradient = new GradientDrawable();
    this.alphaGradient.setColor(0);
    this.alphaGradient.setCornerRadius(this.dpConverter.toPx(7.0F));
    ClipDrawable clipDrawable = new ClipDrawable(this.alphaGradient, Gravity.LEFT, ClipDrawable.HORIZONTAL);
    Drawable shadowDrawable = this.dpConverter.createTrackDrawable(progressShadowImageKey, 229, 12);
    // Kept in a field so the alpha pattern's alpha can be changed later.
    this.penAlphaDrawable = this.dpConverter.createTrackDrawable(progressBgAlphaImageKey, 229, 12);
    int padding = 0;
    InsetDrawable insetShadow = new InsetDrawable(shadowDrawable, padding, padding, padding, padding);
    InsetDrawable insetProgress = new InsetDrawable(this.penAlphaDrawable, padding, padding, padding, padding);
    // Shadow first, then the alpha pattern, then the colored fill.
    LayerDrawable alphaSettingDrawable = new LayerDrawable(new Drawable[] { insetShadow, insetProgress, clipDrawable });

    seekBar.setProgressDrawable(alphaSettingDrawable);
    seekBar.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            seekBar.setSelected(true);
            break;
          case MotionEvent.ACTION_UP:
            seekBar.setSelected(false);
        }
        return false;
      }
    });
    return seekBar;
  }


  /**
   * The four advanced sliders, then the reset button.
   */
  private View buildContentLayout() {
    LinearLayout layout = new LinearLayout(this.context);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
    layout.setLayoutParams(layoutParams);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(this.buildCursiveRow());
    layout.addView(this.createSustenanceRow());
    layout.addView(this.createDummyRow());
    layout.addView(this.createModulationRow());
    layout.addView(this.createResetButton());
    return layout;
  }


  private View buildCursiveRow() {
    LinearLayout container = new LinearLayout(this.context);
    LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(-1, -1);
    container.setLayoutParams(fillParams);
    container.setOrientation(LinearLayout.VERTICAL);
    container.setGravity(Gravity.CENTER_HORIZONTAL);
    this.cursiveTextView = new TextView(this.context);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
    labelParams.topMargin = this.dpConverter.toPx(5.0F);
    this.cursiveTextView.setLayoutParams(labelParams);
    this.cursiveTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.dpConverter.toPx(12.0F));
    this.cursiveTextView.setGravity(Gravity.LEFT);
    this.cursiveTextView.setTypeface(null, Typeface.BOLD);
    this.cursiveTextView.setPadding(this.dpConverter.toPx(35.0F), 0, this.dpConverter.toPx(35.0F), 0);
    this.cursiveTextView.setTextColor(Color.rgb(86, 87, 91));
    this.cursiveTextView.setText(this.stringResolver.getString("string_cursive"));
    this.cursivePlusButton = new ImageButton(this.context);
    RelativeLayout.LayoutParams plusLayoutParams = new RelativeLayout.LayoutParams(this.dpConverter.toPx(25.0F), this.dpConverter.toPx(25.0F));
    plusLayoutParams.alignWithParent = true;
    plusLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    plusLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    this.cursivePlusButton.setLayoutParams(plusLayoutParams);
    this.cursivePlusButton.setContentDescription(this.stringResolver.getString("string_plus"));
    this.imageLoader.applyImages(this.cursivePlusButton, plusNormalImageKey, plusPressImageKey, plusFocusImageKey, 25, 25);
    this.cursiveMinusButton = new ImageButton(this.context);
    RelativeLayout.LayoutParams minusLayoutParams = new RelativeLayout.LayoutParams(this.dpConverter.toPx(25.0F), this.dpConverter.toPx(25.0F));
    minusLayoutParams.alignWithParent = true;
    minusLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    minusLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    this.cursiveMinusButton.setLayoutParams(minusLayoutParams);
    this.cursiveMinusButton.setContentDescription(this.stringResolver.getString("string_minus"));
    this.imageLoader.applyImages(this.cursiveMinusButton, minusNormalImageKey, minusPressImageKey, minusFocusImageKey, 25, 25);
    RelativeLayout seekRow = new RelativeLayout(this.context);
    LinearLayout.LayoutParams seekRowParams = new LinearLayout.LayoutParams(-1, this.dpConverter.toPx(25.0F));
    seekRowParams.bottomMargin = this.dpConverter.toPx(3.0F);
    seekRow.setLayoutParams(seekRowParams);
    // resolveMaxValue gives 12 for field 2.
    int maxValue = this.resolveMaxValue(2);
    this.cursiveSeekBar = this.createProgressBar();
    this.cursiveSeekBar.setMax(maxValue);
    seekRow.addView(this.cursiveMinusButton);
    seekRow.addView(this.cursiveSeekBar);
    seekRow.addView(this.cursivePlusButton);
    container.addView(this.cursiveTextView);
    container.addView(seekRow);
    // The wrapper draws a separator line across the top of the row.
    ImageView topLine = new ImageView(this.context);
    RelativeLayout.LayoutParams topLineParams = new RelativeLayout.LayoutParams(-1, this.dpConverter.toPx(1.0F));
    topLineParams.alignWithParent = true;
    topLineParams.addRule(RelativeLayout.ALIGN_TOP);
    topLine.setLayoutParams(topLineParams);
    topLineParams.leftMargin = this.dpConverter.toPx(1.0F);
    this.imageLoader.applyImage(topLine, SpenSettingPenLayout2.lineImageKey);
    RelativeLayout wrapper = new RelativeLayout(this.context);
    wrapper.setLayoutParams(fillParams);
    wrapper.addView(topLine);
    wrapper.addView(container);
    return wrapper;
  }


    private View createSustenanceRow() {
        LinearLayout layout = new LinearLayout(this.context);
        layout.setLayoutParams(new LayoutParams(-1, -1));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        this.sustenanceLabel = new TextView(this.context);
        LayoutParams p1 = new LayoutParams(-1, -2);
        p1.topMargin = this.dpConverter.toPixels(5.0F);
        this.sustenanceLabel.setLayoutParams(p1);
        this.sustenanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.dpConverter.toPixels(12.0F));
        this.sustenanceLabel.setGravity(Gravity.LEFT);
        this.sustenanceLabel.setTypeface(null, Typeface.BOLD);
        this.sustenanceLabel.setPadding(this.dpConverter.toPixels(35.0F), 0, this.dpConverter.toPixels(35.0F), 0);
        this.sustenanceLabel.setTextColor(Color.rgb(86, 87, 91));
        this.sustenanceLabel.setText(this.stringResolver.getString("string_sustenance"));
        this.sustenancePlusButton = new ImageButton(this.context);
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(25.0F), this.dpConverter.toPixels(25.0F));
        p2.alignWithParent = true;
        // Plus is pinned to the right edge and centred vertically; the minus button below is
        // pinned to the left edge.
        p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p2.addRule(RelativeLayout.CENTER_VERTICAL);
        this.sustenancePlusButton.setLayoutParams(p2);
        this.sustenancePlusButton.setContentDescription(this.stringResolver.getString("string_plus"));
        this.imageLoader.setButtonImages(this.sustenancePlusButton, plusNormalImageKey, plusPressImageKey, plusFocusImageKey, 25, 25);
        this.sustenanceMinusButton = new ImageButton(this.context);
        RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(25.0F), this.dpConverter.toPixels(25.0F));
        p3.alignWithParent = true;
        p3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p3.addRule(RelativeLayout.CENTER_VERTICAL);
        this.sustenanceMinusButton.setLayoutParams(p3);
        this.sustenanceMinusButton.setContentDescription(this.stringResolver.getString("string_minus"));
        this.imageLoader.setButtonImages(this.sustenanceMinusButton, minusNormalImageKey, minusPressImageKey, minusFocusImageKey, 25, 25);
        RelativeLayout seekBarRow = new RelativeLayout(this.context);
        LayoutParams rowParams = new LayoutParams(-1, this.dpConverter.toPixels(25.0F));
        rowParams.bottomMargin = this.dpConverter.toPixels(3.0F);
        seekBarRow.setLayoutParams(rowParams);
        // Maximum of 16 for field 3.
        int max = this.resolveMaxValue(3);
        this.sustenanceSeekBar = this.createProgressBar();
        this.sustenanceSeekBar.setMax(max);
        seekBarRow.addView(this.sustenanceMinusButton);
        seekBarRow.addView(this.sustenanceSeekBar);
        seekBarRow.addView(this.sustenancePlusButton);
        layout.addView(this.sustenanceLabel);
        layout.addView(seekBarRow);
        return layout;
    }


    private View createDummyRow() {
        LinearLayout layout = new LinearLayout(this.context);
        layout.setLayoutParams(new LayoutParams(-1, -1));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        this.dummyLabel = new TextView(this.context);
        LayoutParams p1 = new LayoutParams(-1, -2);
        p1.topMargin = this.dpConverter.toPixels(5.0F);
        this.dummyLabel.setLayoutParams(p1);
        this.dummyLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.dpConverter.toPixels(12.0F));
        this.dummyLabel.setGravity(Gravity.LEFT);
        this.dummyLabel.setTypeface(null, Typeface.BOLD);
        this.dummyLabel.setPadding(this.dpConverter.toPixels(35.0F), 0, this.dpConverter.toPixels(35.0F), 0);
        this.dummyLabel.setTextColor(Color.rgb(86, 87, 91));
        this.dummyLabel.setText(this.stringResolver.getString("string_dummy"));
        this.dummyPlusButton = new ImageButton(this.context);
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(25.0F), this.dpConverter.toPixels(25.0F));
        p2.alignWithParent = true;
        p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p2.addRule(RelativeLayout.CENTER_VERTICAL);
        this.dummyPlusButton.setLayoutParams(p2);
        this.dummyPlusButton.setContentDescription(this.stringResolver.getString("string_plus"));
        this.imageLoader.setButtonImages(this.dummyPlusButton, plusNormalImageKey, plusPressImageKey, plusFocusImageKey, 25, 25);
        this.dummyMinusButton = new ImageButton(this.context);
        RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(25.0F), this.dpConverter.toPixels(25.0F));
        p3.alignWithParent = true;
        p3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p3.addRule(RelativeLayout.CENTER_VERTICAL);
        this.dummyMinusButton.setLayoutParams(p3);
        this.dummyMinusButton.setContentDescription(this.stringResolver.getString("string_minus"));
        this.imageLoader.setButtonImages(this.dummyMinusButton, minusNormalImageKey, minusPressImageKey, minusFocusImageKey, 25, 25);
        RelativeLayout seekBarRow = new RelativeLayout(this.context);
        LayoutParams rowParams = new LayoutParams(-1, this.dpConverter.toPixels(25.0F));
        rowParams.bottomMargin = this.dpConverter.toPixels(3.0F);
        seekBarRow.setLayoutParams(rowParams);
        // Maximum of 20 for field 4.
        int max = this.resolveMaxValue(4);
        this.dummySeekBar = this.createProgressBar();
        this.dummySeekBar.setMax(max);
        seekBarRow.addView(this.dummyMinusButton);
        seekBarRow.addView(this.dummySeekBar);
        seekBarRow.addView(this.dummyPlusButton);
        layout.addView(this.dummyLabel);
        layout.addView(seekBarRow);
        return layout;
    }


    private View createModulationRow() {
        LinearLayout layout = new LinearLayout(this.context);
        layout.setLayoutParams(new LayoutParams(-1, -1));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        this.modulationValueText = new TextView(this.context);
        LayoutParams p1 = new LayoutParams(-1, -2);
        p1.topMargin = this.dpConverter.toPixels(5.0F);
        this.modulationValueText.setLayoutParams(p1);
        this.modulationValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.dpConverter.toPixels(12.0F));
        this.modulationValueText.setGravity(Gravity.LEFT);
        this.modulationValueText.setTypeface(null, Typeface.BOLD);
        this.modulationValueText.setPadding(this.dpConverter.toPixels(35.0F), 0, this.dpConverter.toPixels(35.0F), 0);
        this.modulationValueText.setTextColor(Color.rgb(86, 87, 91));
        this.modulationValueText.setText(this.stringResolver.getString("string_modulation"));
        this.modulationPlusButton = new ImageButton(this.context);
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(25.0F), this.dpConverter.toPixels(25.0F));
        p2.alignWithParent = true;
        p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p2.addRule(RelativeLayout.CENTER_VERTICAL);
        this.modulationPlusButton.setLayoutParams(p2);
        this.modulationPlusButton.setContentDescription(this.stringResolver.getString("string_plus"));
        this.imageLoader.setButtonImages(this.modulationPlusButton, plusNormalImageKey, plusPressImageKey, plusFocusImageKey, 25, 25);
        this.modulationMinusButton = new ImageButton(this.context);
        RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(25.0F), this.dpConverter.toPixels(25.0F));
        p3.alignWithParent = true;
        p3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p3.addRule(RelativeLayout.CENTER_VERTICAL);
        this.modulationMinusButton.setLayoutParams(p3);
        this.modulationMinusButton.setContentDescription(this.stringResolver.getString("string_minus"));
        this.imageLoader.setButtonImages(this.modulationMinusButton, minusNormalImageKey, minusPressImageKey, minusFocusImageKey, 25, 25);
        RelativeLayout seekBarRow = new RelativeLayout(this.context);
        LayoutParams rowParams = new LayoutParams(-1, this.dpConverter.toPixels(25.0F));
        rowParams.bottomMargin = this.dpConverter.toPixels(3.0F);
        seekBarRow.setLayoutParams(rowParams);
        // Maximum of 100 for field 6.
        int max = this.resolveMaxValue(6);
        this.modulationSeekBar = this.createProgressBar();
        this.modulationSeekBar.setMax(max);
        seekBarRow.addView(this.modulationMinusButton);
        seekBarRow.addView(this.modulationSeekBar);
        seekBarRow.addView(this.modulationPlusButton);
        layout.addView(this.modulationValueText);
        layout.addView(seekBarRow);
        return layout;
    }


    /**
     * A 190 dp advanced slider; the caller sets its maximum.
     */
    private SeekBar createProgressBar() {
        SeekBar bar = new SeekBar(this.context);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(190.0F), -2);
        progressBarParams.alignWithParent = true;
        progressBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressBarParams.addRule(RelativeLayout.CENTER_VERTICAL);
        bar.setLayoutParams(progressBarParams);
        bar.setPadding(this.dpConverter.toPixels(10.0F), 0, this.dpConverter.toPixels(10.0F), 0);
        Drawable thumbDrawable = this.dpConverter.createSelectorDrawable(handleNormalImageKey, handlePressImageKey, handleFocusImageKey, 22, 22);
        bar.setThumb(thumbDrawable);
        // Made once, for the first bar, and shared by the next three.
        if(this.advancedFillDrawable == null) {
            this.advancedFillDrawable = new GradientDrawable();
            this.advancedFillDrawable.setColor(0);
            this.advancedFillDrawable.setCornerRadius(this.dpConverter.toPixels(4.5F));
        }

        ClipDrawable clip = new ClipDrawable(this.advancedFillDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        Drawable bgDrawable = this.dpConverter.createDrawable(progressBgImageKey, 190, 9);
        InsetDrawable inset = new InsetDrawable(bgDrawable, 0, 0, 0, 0);
        LayerDrawable progressDrawable = new LayerDrawable(new Drawable[]{inset, clip});
        bar.setProgressDrawable(progressDrawable);
        return bar;
    }


private Button createResetButton() {
    this.resetButton = new Button(this.context);
    // 40 / scale dp high: a scale of 2 gives 20 dp.
    LayoutParams p1 = new LayoutParams(-1, this.dpConverter.toPixels(40.0F / scale));
    p1.topMargin = this.dpConverter.toPixels(5.0F);
    p1.bottomMargin = this.dpConverter.toPixels(5.0F);
    this.resetButton.setLayoutParams(p1);
    this.imageLoader.setButtonBackground(this.resetButton, popupBtnNormalName, popupBtnPressName, popupBtnFocusName);
    this.resetButton.setTextColor(Color.BLACK);
    this.resetButton.setGravity(Gravity.CENTER);
    this.resetButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.dpConverter.toPixels(14.0F));
    this.resetButton.setText(this.stringResolver.getString("string_reset"));
    return this.resetButton;
}


    /**
     * Maximum slider value for an advanced field: 12 for field 2, 16 for 3, 100 for 6 and 20 for
     * any other, matching the clamps in setSliderValues.
     */
    private int resolveMaxValue(int index) {
        int maxValue = 20;
        switch(index) {
            case 2:
                maxValue = 12;
                break;
            case 3:
                maxValue = 16;
                break;
            case 6:
                maxValue = 100;
                break;
            default:
                break;
        }

        return maxValue;
    }


    /**
     * True only for the exact Beautify class name.
     */
    private boolean isBeautifyName(String str) {
        return str != null && "com.samsung.android.sdk.pen.pen.preload.Beautify".equals(str);
    }


    /**
     * The same test, on the name of the pen at that index.
     */
    private boolean isBeautifyAt(int index) {
        String str = this.penItems.get(index).getPenName();
        return str != null && "com.samsung.android.sdk.pen.pen.preload.Beautify".equals(str);
    }


    /**
     * True only for the exact ChineseBrush class name.
     */
    private boolean isChineseBrushName(String str) {
        return str != null && "com.samsung.android.sdk.pen.pen.preload.ChineseBrush".equals(str);
    }


    // The advanced setting is a ';'-separated list of 10 integers
    private int parseSettingField(String name, int index) {
        // split drops a trailing empty field, so "11;2;5;8;1;15;70;11;0;1;" gives 10 values. An
        // empty string or any other count returns 0, and a field that is not a number throws
        // NumberFormatException.
        String[] values = name.split(";");
        return !name.isEmpty() && values.length == 10?Integer.parseInt(values[index]):0;
    }


    /**
     * Returns 0 for a null array or one whose length is not 10.
     */
    private int readArrayValue(int[] array, int index) {
        return array != null && array.length == 10?array[index]:0;
    }


    /**
     * Joins 10 values, each followed by ';': row 0 gives "11;2;5;8;1;15;70;11;0;1;". The array
     * needs at least 10 entries.
     */
    private String toSettingString(int[] array) {
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < 10; ++i) {
            buffer.append(array[i]);
            buffer.append(';');
        }

        return buffer.toString();
    }


    private void applyAdvancedString(String advancedSetting) {
        // selectedModeIndex is updated even when the string is rejected below. In that case the table
        // row keeps its earlier values, and later edits through updateAdvancedValue go to that
        // row.
        int modeIndex = this.modeToIndex(advancedSetting);
        String[] values = advancedSetting.split(";");
        this.selectedModeIndex = modeIndex;
        // Only a well-formed string replaces the row.
        if(!advancedSetting.isEmpty() && values.length == 10) {
            for(int i = 0; i < 10; ++i) {
                this.penDefaultTable[modeIndex][i] = Integer.parseInt(values[i]);
            }
        }
    }


    /**
     * Loads fields 2, 3, 4 and 6 of a setting string into the sliders: the row 0 string gives 5,
     * 8, 1 and 70.
     */
    private void applyAdvancedValues(String advancedSetting) {
        int cursive = this.parseSettingField(advancedSetting, 2);
        int sustenance = this.parseSettingField(advancedSetting, 3);
        int dummy = this.parseSettingField(advancedSetting, 4);
        int modulation = this.parseSettingField(advancedSetting, 6);
        this.setSliderValues(cursive, sustenance, dummy, modulation);
    }


    /**
     * The same, from an array: row 0 gives 5, 8, 1 and 70.
     */
    private void applyAdvancedArray(int[] values) {
        int cursive = this.readArrayValue(values, 2);
        int sustenance = this.readArrayValue(values, 3);
        int dummy = this.readArrayValue(values, 4);
        int modulation = this.readArrayValue(values, 6);
        this.setSliderValues(cursive, sustenance, dummy, modulation);
    }


    /**
     * Clamps each value to its slider's range, then sets the progress. Each change fires that
     * slider's listener, which stores the value and pushes it to the canvas. Null sliders are
     * skipped.
     */
    private void setSliderValues(int cursive, int sustenance, int dummy, int modulation) {
        byte adjustedCursive = 12;
        // Cursive is kept within 0 to 12.
        if(12 < cursive) {
            adjustedCursive = 12;
        } else if(cursive < 0) {
            adjustedCursive = 0;
        } else {
            adjustedCursive = (byte)cursive;
        }

        if(16 < sustenance) {
            sustenance = 16;
        } else if(sustenance < 0) {
            sustenance = 0;
        }

        if(20 < dummy) {
            dummy = 20;
        } else if(dummy < 0) {
            dummy = 0;
        }

        if(100 < modulation) {
            modulation = 100;
        } else if(modulation < 0) {
            modulation = 0;
        }

        if(this.cursiveSeekBar != null) {
            this.cursiveSeekBar.setProgress(adjustedCursive);
        }

        if(this.sustenanceSeekBar != null) {
            this.sustenanceSeekBar.setProgress(sustenance);
        }

        if(this.dummySeekBar != null) {
            this.dummySeekBar.setProgress(dummy);
        }

        if(this.modulationSeekBar != null) {
            this.modulationSeekBar.setProgress(modulation);
        }

    }


    /**
     * The index must be a valid row of defaultModeSettings. Only fields 2, 3, 4 and 6 of the row
     * reach the sliders.
     */
    private void applyDefaultModeSetting(int index) {
        int[] defaults = defaultModeSettings[index];
        this.applyAdvancedArray(defaults);
    }


    /**
     * Reads the size and advanced setting from the plugin and writes name, size, color and setting
     * to the canvas. Returns early if the pen cannot be loaded.
     */
    private void applyPenSettings() {
        if(this.penItems.get(this.selectedIndex).getPen() == null) {
            this.penManager.loadPen(this.context, this.currentPenInfo.name);
            if(this.penItems.get(this.selectedIndex).getPen() == null) {
                return;
            }
        }

        this.currentPenInfo.size = this.penItems.get(this.selectedIndex).getPen().getSize();
        if(this.penItems.get(this.selectedIndex).getPen().getPenAttribute(4)) {
            this.currentPenInfo.advancedSetting = this.penItems.get(this.selectedIndex).getPen().getAdvancedSetting();
        }

        if(this.viewInterface != null) {
            SpenSettingPenInfo penInfo = this.viewInterface.getPenSettingInfo();
            if(penInfo != null) {
                penInfo.name = this.currentPenInfo.name;
                penInfo.size = this.currentPenInfo.size;
                penInfo.color = this.currentPenInfo.color;
                penInfo.advancedSetting = this.currentPenInfo.advancedSetting;
                this.viewInterface.setPenSettingInfo(penInfo);
            }
        }

    }


    /**
     * Only pens with attribute 4 take advanced values. The field is stored in the current mode's
     * row, and the whole row is sent to the plugin as a string.
     */
    private void updateAdvancedValue(int valueIndex, int value) {
        if(this.penItems.get(this.selectedIndex).getPen().getPenAttribute(4)) {
            this.penDefaultTable[this.selectedModeIndex][valueIndex] = value;
            String advancedSetting = this.toSettingString(this.penDefaultTable[this.selectedModeIndex]);
            this.penItems.get(this.selectedIndex).getPen().setAdvancedSetting(advancedSetting);
        }
    }


    private void refreshSizeBar(boolean applyAdvanced) {
        float minValue = this.penItems.get(this.selectedIndex).getPen().getMinSettingValue();
        float maxValue = this.penItems.get(this.selectedIndex).getPen().getMaxSettingValue();
        if(this.viewInterface != null) {
            if(this.viewInterface.getCanvasWidth() < this.viewInterface.getCanvasHeight()) {
                this.canvasSize = this.viewInterface.getCanvasWidth();
            } else {
                this.canvasSize = this.viewInterface.getCanvasHeight();
            }

            if(this.canvasSize == 0) {
                this.canvasSize = 1080;
            }
        } else {
            this.canvasSize = 1080;
        }

        // Inverse of the size formula: size 15 on a 1080 canvas with min 1 gives 15 * 360 / 1080 =
        // 5, so progress is (5 - 1) * 10 = 40. The maximum is set before the progress.
        float newProgress = this.currentPenInfo.size * 360.0F / this.canvasSize;
        int penSizeProgress = Math.round((newProgress - minValue) * 10.0F);
        int penSizeMax = Math.round((maxValue - minValue) * 10.0F);
        this.sizeBar.setMax(penSizeMax);
        this.sizeBar.setProgress(penSizeProgress);
        // With true, the advanced sliders are also loaded from currentPenInfo.
        if(applyAdvanced) {
            this.applyAdvancedValues(this.currentPenInfo.advancedSetting);
        }

        this.penPreview.setPenName(this.currentPenInfo.name);
        this.penPreview.setPenSize(this.currentPenInfo.size);
        this.penPreview.setPenColor(this.currentPenInfo.color);
        this.penPreview.setAdvancedSetting(this.currentPenInfo.advancedSetting);
        this.penPreview.invalidate();
    }


    /**
     * A 261 x 65 dp slider area placed 88 dp from the top.
     */
    private ViewGroup createGradationLayout() {
        RelativeLayout layout = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(261.0F), this.dpConverter.toPixels(65.0F));
        p1.leftMargin = this.dpConverter.toPixels(34.0F);
        p1.rightMargin = this.dpConverter.toPixels(34.0F);
        p1.topMargin = this.dpConverter.toPixels(88.0F);
        layout.setLayoutParams(p1);
        this.colorController = this.createColorSlider();
        layout.addView(this.colorController);
        return layout;
    }


    /**
     * The 163 dp color section: the frame, then the palette row, then the gradation row on top.
     */
    private ViewGroup createSliderLayout() {
        RelativeLayout layout = new RelativeLayout(this.context);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(-1, this.dpConverter.toPixels(163.0F)));
        this.gradationRow = this.createGradationLayout();
        this.paletteRow = this.createButtonRow();
        this.colorSectionFrame = this.createPopupFrame();
        layout.addView(this.colorSectionFrame);
        layout.addView(this.paletteRow);
        layout.addView(this.gradationRow);
        return layout;
    }

    
    /**
     * The 83 dp palette row, with the arrows at the left and right edges.
     */
    private ViewGroup createButtonRow() {
        RelativeLayout layout = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(-1, this.dpConverter.toPixels(83.0F));
        p1.setMargins(this.dpConverter.toPixels(4.0F), this.dpConverter.toPixels(3.0F), this.dpConverter.toPixels(4.0F), 0);
        layout.setLayoutParams(p1);
        this.rightArrowButton = new ImageButton(this.context);
        // Both arrow buttons are 27 x 83 dp. The right arrow is "next" and the left arrow
        // is "back", with the 261 dp palette centered between them.
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(27.0F), this.dpConverter.toPixels(83.0F));
        p2.alignWithParent = true;
        p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p2.addRule(RelativeLayout.CENTER_VERTICAL);
        this.rightArrowButton.setLayoutParams(p2);
        this.rightArrowButton.setContentDescription(this.stringResolver.getString("string_next"));
        this.imageLoader.setButtonImages(this.rightArrowButton, popupArrowRightNormalResName, popupArrowRightPressResName, popupArrowRightFocusResName, 27, 83);
        this.leftArrowButton = new ImageButton(this.context);
        p2 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(27.0F), this.dpConverter.toPixels(83.0F));
        p2.alignWithParent = true;
        p2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p2.addRule(RelativeLayout.CENTER_VERTICAL);
        this.leftArrowButton.setLayoutParams(p2);
        this.leftArrowButton.setContentDescription(this.stringResolver.getString("string_back"));
        this.imageLoader.setButtonImages(this.leftArrowButton, popupArrowLeftNormalResName, popupArrowLeftPressResName, popupArrowLeftFocusResName, 27, 83);
        this.colorPalette = this.createColorPalette();
        layout.addView(this.leftArrowButton);
        layout.addView(this.colorPalette);
        layout.addView(this.rightArrowButton);
        return layout;
    }


    /**
     * A 261 dp palette centered in its row; clickable and focusable.
     */
    private ColorPalette createColorPalette() {
        ColorPalette palette = new ColorPalette(this.context, this.dpConverter.resources, scale);
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(261.0F), -2);
        p1.alignWithParent = true;
        p1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p1.addRule(RelativeLayout.CENTER_VERTICAL);
        palette.setLayoutParams(p1);
        palette.setClickable(true);
        palette.setFocusable(true);
        return palette;
    }


    /**
     * A 261 x 65 dp gradation slider.
     */
    private ColorSlider createColorSlider() {
        ColorSlider slider = new ColorSlider(this.context, this.dpConverter.resources, scale);
        slider.setLayoutParams(new RelativeLayout.LayoutParams(this.dpConverter.toPixels(261.0F), this.dpConverter.toPixels(65.0F)));
        slider.setClickable(true);
        slider.setContentDescription(this.stringResolver.getString("string_gradation"));
        slider.setPadding(0, 0, 0, 0);
        return slider;
    }


    /**
     * Latest height from onSizeChanged; updatePenSelection checks it before growing the body.
     */
    protected int lastHeight = 0;


    protected int maxCount;


    protected int minCount;


    /**
     * The value 0 is View.VISIBLE.
     */
    protected int lastVisibility = 0;


    /**
     * With 1, clampBodyHeight limits by the screen height; any other value limits by the screen
     * width.
     */
    private int rotation = 1;


    static {
        // Static blocks run in textual order, after the initializers above, so these keys are
        // rebuilt from resourcePrefix at class load.
        popupBgExpandKey = SpenSettingPenLayout2.resourcePrefix + "snote_popup_bg_expand";
        popupHandlerKey = SpenSettingPenLayout2.resourcePrefix + "snote_popup_handler";
    }


    /**
     * Pulls the margins back so a 250 x 163 dp area of the panel stays within bounds. At density
     * 1, a panel at the right edge of a 1000 px wide area gets a leftMargin of 750. A computed
     * margin below 0 becomes 0.
     */
    private void clampWithinScreen() {
        int[] screenPos = new int[2];
        int panelWidth = dpConverter.toPixels(250f);
        int panelHeight = dpConverter.toPixels(163f);
        getLocationOnScreen(screenPos);

        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (screenPos[0] < bounds.left) {
            margins.leftMargin = 0;
        }
        if (screenPos[1] < bounds.top) {
            margins.topMargin = 0;
        }
        if (bounds.right - screenPos[0] < panelWidth) {
            margins.leftMargin = bounds.width() - panelWidth;
            if (margins.leftMargin < 0) {
                margins.leftMargin = 0;
            }
        }
        if (bounds.bottom - screenPos[1] < panelHeight) {
            margins.topMargin = bounds.height() - panelHeight;
            if (margins.topMargin < 0) {
                margins.topMargin = 0;
            }
        }
        setLayoutParams(margins);
    }


    /**
     * Shows or hides the alpha, beautify, brush mode and advanced rows for the named pen and
     * resizes the body to suit. Returns early if the pen is unknown or cannot be loaded.
     */
    protected void updatePenSelection(String penName) {
        int selectedIndex;

        if (penManager == null || penItems == null) return;
        selectedIndex = penManager.getPenIndex(penName);
        if (selectedIndex == -1) return;

        if (penItems.get(selectedIndex).getPen() == null) {
            penManager.loadPen(context, currentPenInfo.name);
            if (penItems.get(selectedIndex).getPen() == null) return;
        }

        // Plain-pen branch, taken unless the pen is Beautify or ChineseBrush, advancedEnabled is
        // set and the Beautify pen exists.
        if ((!isBeautifyName(currentPenInfo.name) && !isChineseBrushName(currentPenInfo.name)) || !advancedEnabled || !isBeautifyAvailable()) {
            // Pens with attribute 1 show the alpha row.
            if (penItems.get(selectedIndex).getPen().getPenAttribute(1)) {
                if (alphaRow.getVisibility() == View.VISIBLE) {
                    if (beautifyRow.getVisibility() == View.VISIBLE) {
                        setBeautifyRowVisible(false);
                    }
                    // The alpha row is already shown, so only the stored height is clamped again.
                    clampBodyHeight(advancedBaseHeight);
                } else {
                    alphaRow.setVisibility(View.VISIBLE);
                    if (beautifyRow.getVisibility() == View.VISIBLE) {
                        setBeautifyRowVisible(false);
                    }
                    // With no stored height yet, the 428 dp alpha layout is requested.
                    if (advancedBaseHeight <= 0) {
                        clampBodyHeight(dpConverter.toPixels(expandedPanelHeightDp));
                    } else if (advancedBaseHeight >= dpConverter.toPixels(expandedHeightDp)) {
                        // The height grows by 62dp only when lastHeight leaves room for it plus
                        // 41dp and the strip. Otherwise it changes only when lastVisibility is
                        // GONE, and the raw 1000px request is clamped down by clampBodyHeight.
                        if (lastHeight > advancedBaseHeight + dpConverter.toPixels(headerHeightDp + 1f / scale + 62f)) {
                            clampBodyHeight(advancedBaseHeight + dpConverter.toPixels(62f));
                        } else if (lastVisibility == View.GONE) {
                            clampBodyHeight(1000);
                        }
                    }
                }
            } else {
                // Pens without attribute 1 hide the alpha row; with no stored height they get 366
                // dp.
                if (alphaRow.getVisibility() == View.GONE && beautifyRow.getVisibility() == View.GONE) {
                    setBeautifyRowVisible(false);
                    clampBodyHeight(advancedBaseHeight);
                } else {
                    alphaRow.setVisibility(View.GONE);
                    setBeautifyRowVisible(false);
                    if (advancedBaseHeight <= 0) {
                        clampBodyHeight(dpConverter.toPixels(expandedHeightDp));
                    } else {
                        clampBodyHeight(advancedBaseHeight);
                    }
                }
            }
            return;
        }

        // Beautify or ChineseBrush branch: the switch follows the pen and the beautify row is
        // shown; for Beautify, the mode row and the preview take its setting.
        boolean isBeautifyPen = isBeautifyName(currentPenInfo.name);
        if (beautifySwitch.isChecked() != isBeautifyPen) {
            beautifySwitch.setChecked(isBeautifyPen);
        }
        setBeautifyRowVisible(true);

        if (brushModeRow.getVisibility() != View.VISIBLE) {
            if (isBeautifyPen) {
                beautifySwitch.setEnabled(true);
            }
            setBeautifyThirdRowVisible(isBeautifyPen);
        }

        if (isBeautifyPen) {
            applyAdvancedString(currentPenInfo.advancedSetting);
            updateBeautifyPreview(currentPenInfo.advancedSetting);
        }

        if (alphaRow.getVisibility() == View.VISIBLE) {
            alphaRow.setVisibility(View.GONE);
        }

        // For Beautify, a stored height above 0 and under 366 dp plus the strip is kept. Otherwise
        // the body is set to 504 dp, or to the parent's height less the header when the parent is
        // shorter.
        if (isBeautifyPen) {
            if ((advancedBaseHeight - dpConverter.toPixels(1f / scale)) < dpConverter.toPixels(expandedHeightDp)
                    && advancedBaseHeight != -2
                    && advancedBaseHeight != 0) {

                LinearLayout.LayoutParams penLayoutParams = new LinearLayout.LayoutParams(-1, advancedBaseHeight);
                bodyLayout.setLayoutParams(penLayoutParams);
                RelativeLayout.LayoutParams beautifyParams = new RelativeLayout.LayoutParams(-1, dpConverter.toPixels(1f / scale));
                beautifyParams.setMargins(0, advancedBaseHeight - dpConverter.toPixels(1f / scale), 0, 0);
                resizeHandle.setLayoutParams(beautifyParams);
                clampBodyHeight(dpConverter.toPixels(504f));
            } else {
                int brushModeVisibleHeight = dpConverter.toPixels(504f);
                int brushModeHiddenHeight = brushModeVisibleHeight - dpConverter.toPixels(1f / scale);
                if (parentLayout.getHeight() > 0 && parentLayout.getHeight() < brushModeVisibleHeight) {
                    brushModeVisibleHeight = parentLayout.getHeight() - dpConverter.toPixels(headerHeightDp);

                    brushModeHiddenHeight = brushModeVisibleHeight - dpConverter.toPixels(1f / scale);
                }
                LinearLayout.LayoutParams penLayoutParams = new LinearLayout.LayoutParams(-1, brushModeVisibleHeight);
                bodyLayout.setLayoutParams(penLayoutParams);
                // The background stops 130 dp above the bottom of the body.
                RelativeLayout.LayoutParams beautifyBottomParams = new RelativeLayout.LayoutParams(-1, brushModeVisibleHeight - dpConverter.toPixels(130f));
                popupBackground.setLayoutParams(beautifyBottomParams);

                RelativeLayout.LayoutParams beautifyParams = new RelativeLayout.LayoutParams(-1, dpConverter.toPixels(1f / scale));
                beautifyParams.setMargins(0, brushModeHiddenHeight, 0, 0);
                resizeHandle.setLayoutParams(beautifyParams);

                // Stored so the next call sees this height.
                advancedBaseHeight = brushModeVisibleHeight;
                clampBodyHeight(dpConverter.toPixels(504f));
            }
        } else if ((advancedBaseHeight - dpConverter.toPixels(1f / scale)) >= dpConverter.toPixels(expandedHeightDp)
                || advancedBaseHeight == -2
                || advancedBaseHeight == 0) {
            // ChineseBrush with a tall or unset stored height: the body wraps, the background
            // takes 428 dp plus the strip, or the parent's height less the header, and the body is
            // clamped to 428 dp.
            int penLayoutVisibleHeight = dpConverter.toPixels(expandedPanelHeightDp + 1f / scale);
            int penLayoutHiddenHeight = penLayoutVisibleHeight - dpConverter.toPixels(1f / scale);
            LinearLayout.LayoutParams penLayoutParams = new LinearLayout.LayoutParams(-1, -2);
            bodyLayout.setLayoutParams(penLayoutParams);
            if (parentLayout.getHeight() > 0 && parentLayout.getHeight() < penLayoutVisibleHeight) {
                penLayoutVisibleHeight = parentLayout.getHeight() - dpConverter.toPixels(headerHeightDp);
                penLayoutHiddenHeight = penLayoutVisibleHeight - dpConverter.toPixels(1f / scale);
            }
            RelativeLayout.LayoutParams bottomBarParams = new RelativeLayout.LayoutParams(-1, penLayoutVisibleHeight);
            popupBackground.setLayoutParams(bottomBarParams);

            RelativeLayout.LayoutParams beautifyParams = new RelativeLayout.LayoutParams(-1, dpConverter.toPixels(1f / scale));
            beautifyParams.setMargins(0, penLayoutHiddenHeight, 0, 0);
            resizeHandle.setLayoutParams(beautifyParams);
            clampBodyHeight(dpConverter.toPixels(expandedPanelHeightDp));
        }
    }


    /**
     * Shows the empty text in place of the grid when the grid has no items.
     */
    private void updateEmptyState() {
        if (presetGrid != null) {
            if (presetGrid.getCount() <= 0) {
                presetGrid.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                presetGrid.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Applies the tapped pen: deselects all buttons, loads the pen, takes its color, size and
     * setting, clamps the size, updates sliders, fills, palette and preview, and pushes it to the
     * canvas. Then it resizes the body and selects the tapped view.
     */
    private void selectPenView(View penView) {
        float minSize;
        float maxSize;

        if (currentPenInfo == null) return;

        int chineseBrushIndex = penManager.getPenIndex("com.samsung.android.sdk.pen.pen.preload.ChineseBrush");
        // Without a ChineseBrush pen nothing is done.
        if (chineseBrushIndex == -1) return;

        boolean isChineseBrush = false;

        for (int i = 0; i < penCount; i++) {
            boolean pass;
            // The slot check only runs when no preset view exists at this index
            if ((penButtons.size() > i && penButtons.get(i) != null) || (isChineseBrush = isBeautifyAt(i))) {
                pass = true;
            } else {
                pass = false;
            }
            if (!pass) continue;

            // When the first test passed, isChineseBrush was not reassigned and keeps its value
            // from an earlier pass.
            if (isChineseBrush) {
                penButtons.get(chineseBrushIndex).setSelected(false);
            } else {
                penButtons.get(i).setSelected(false);
            }

            // Only the tapped button goes on past this point.
            if (penButtons.size() <= i || !penView.equals(penButtons.get(i))) continue;

            selectedIndex = i;
            // The ChineseBrush button with the switch on applies the Beautify pen.
            if (chineseBrushIndex == selectedIndex && beautifySwitch.isChecked()) {
                selectedIndex = penManager.getPenIndex("com.samsung.android.sdk.pen.pen.preload.Beautify");
            }
            currentPenInfo.name = penItems.get(selectedIndex).getClassName();
            if (penItems.get(selectedIndex).getPen() == null) {
                penManager.loadPen(context, currentPenInfo.name);
                if (penItems.get(selectedIndex).getPen() == null) continue;
            }
            // The saved info is used only on a pen's first selection; after that its flag is set
            // and the values come from the plugin.
            if (penInfos != null && selectedIndex < penInfos.size()
                    && !penItems.get(selectedIndex).isPresetApplied()
                    && !penItems.get(selectedIndex).getClassName().equals("")) {
                currentPenInfo.color = penInfos.get(selectedIndex).color;
                currentPenInfo.isCurvable = penInfos.get(selectedIndex).isCurvable;
                currentPenInfo.size = penInfos.get(selectedIndex).size;
                currentPenInfo.advancedSetting = penInfos.get(selectedIndex).advancedSetting;
            } else {
                currentPenInfo.color = penItems.get(selectedIndex).getPen().getColor();
                currentPenInfo.size = penItems.get(selectedIndex).getPen().getSize();
                if (penItems.get(selectedIndex).getPen().getPenAttribute(4)) {
                    currentPenInfo.advancedSetting = penItems.get(selectedIndex).getPen().getAdvancedSetting();
                }
            }
            if (!penItems.get(selectedIndex).isPresetApplied()) {
                penItems.get(selectedIndex).setPresetApplied(true);
            }

            if (viewInterface != null) {
                if (viewInterface.getCanvasWidth() < viewInterface.getCanvasHeight()) {
                    canvasSize = viewInterface.getCanvasWidth();
                } else {
                    canvasSize = viewInterface.getCanvasHeight();
                }
                if (canvasSize == 0) {
                    canvasSize = 1080;
                }
            } else {
                canvasSize = 1080;
            }

            minSize = penItems.get(selectedIndex).getPen().getMinSettingValue();
            maxSize = penItems.get(selectedIndex).getPen().getMaxSettingValue();
            // Keeps the size between canvasSize * min / 360 and canvasSize * max / 360: with a
            // 1080 canvas and max 10, anything over 30 px becomes 30.
            if (canvasSize * maxSize / 360d < currentPenInfo.size) {
                currentPenInfo.size = (float) (canvasSize * maxSize / 360d);
                penItems.get(selectedIndex).getPen().setSize(currentPenInfo.size);
            }
            if (canvasSize * minSize / 360d > currentPenInfo.size) {
                currentPenInfo.size = (float) (canvasSize * minSize / 360d);
                penItems.get(selectedIndex).getPen().setSize(currentPenInfo.size);
            }
            penItems.get(selectedIndex).getPen().setColor(currentPenInfo.color);

            if (penItems.get(selectedIndex).getPen().getPenAttribute(4)) {
                penItems.get(selectedIndex).getPen().setAdvancedSetting(currentPenInfo.advancedSetting);

                applyAdvancedValues(currentPenInfo.advancedSetting);
            }
            if (viewInterface != null) {
                viewInterface.setPenSettingInfo(currentPenInfo);
            }
            // setMax can fire the size listener, which rewrites currentPenInfo.size, so the size
            // is kept aside and put back.
            float size = currentPenInfo.size;
            sizeBar.setMax(Math.round((maxSize - minSize) * 10));
            currentPenInfo.size = size;
            // Size 15 on a 1080 canvas with min 1 gives progress 40.
            int progress = Math.round((currentPenInfo.size * 360 / canvasSize - minSize) * 10);
            sizeBar.setProgress(progress);

            if (penItems.get(selectedIndex).getPen().getPenAttribute(1)) {
                // Alpha is the top byte: 0x80 gives 128, shown as round(128 / 255 * 99) = 50.
                penAlpha = (currentPenInfo.color >> 24) & 0xFF;
                alphaSeekBar.setProgress(Math.round(((float) penAlpha / 255) * 99));
                alphaGradient.setColor(currentPenInfo.color);
                // The size fill shows the color at full alpha.
                sizeFillDrawable.setColor((currentPenInfo.color & 0x00FFFFFF) | 0xFF000000);

            } else {
                sizeFillDrawable.setColor(currentPenInfo.color);
                advancedFillDrawable.setColor(currentPenInfo.color);
                cursiveSeekBar.invalidate();
                dummySeekBar.invalidate();
                sustenanceSeekBar.invalidate();
                modulationSeekBar.invalidate();
            }
            sizeFillDrawable.setAlpha(255);

            colorPalette.setColor(currentPenInfo.color);

            penPreview.setPenName(currentPenInfo.name);
            penPreview.setStrokeSize(currentPenInfo.size);
            penPreview.setStrokeColor(currentPenInfo.color);
            penPreview.setAdvancedSetting(currentPenInfo.advancedSetting);
            penPreview.invalidate();
            // The advanced button shows for pens with attribute 4, except Beautify.
            if (!isBeautifyName(currentPenInfo.name) && penItems.get(selectedIndex).getPen().getPenAttribute(4)) {
                advancedButton.setVisibility(View.VISIBLE);
            } else {
                advancedButton.setVisibility(View.GONE);
            }

            // Picking the first pen scrolls the row back to 0; picking index 5 scrolls it to 55
            // dp.
            if (selectedIndex == 0) {
                animateScroll(10, penButtonScrollView.getScrollX(), 0f);
            }
            if (selectedIndex == 5) {
                animateScroll(10, penButtonScrollView.getScrollX(), dpConverter.toPixels(55f));
            }
        }

        // The rows and the body height follow the new pen.
        updatePenSelection(currentPenInfo.name);

        adjustHeight();

        // Set last, after the loop has deselected every button.
        penView.setSelected(true);
    }


    /**
     * Enters magic pen mode: the color section is hidden, the alpha row shown and both fills
     * cleared, then the body height is set.
     */
    private void showAdvancedPanel(int requestedHeight) {
        advancedMode = true;
        colorSection.setVisibility(View.GONE);
        alphaRow.setVisibility(View.VISIBLE);
        sizeFillDrawable.setColor(Color.TRANSPARENT);
        alphaGradient.setColor(Color.TRANSPARENT);
        // 99999 requests the 267dp default. Any other value is passed on as a pixel height, which
        // clampBodyHeight still clamps.
        if (requestedHeight == 99999) {
            clampBodyHeight(dpConverter.toPixels(advancedModeHeightDp));
        } else {
            clampBodyHeight(requestedHeight);
        }
    }


    /**
     * Sets the body height from a requested pixel value. It caps the value for the current mode,
     * then to the parent and screen with a 105 dp floor, stores it in advancedBaseHeight, and
     * sizes the body, background, color frame and handle.
     */
    private void clampBodyHeight(int heightValue) {
        // Advanced mode caps the body at 267 dp unless fixedHeightMode is set.
        if (advancedMode && !fixedHeightMode && heightValue > dpConverter.toPixels(advancedModeHeightDp)) {
            heightValue = dpConverter.toPixels(advancedModeHeightDp);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(-1, -2);
            popupBackground.setLayoutParams(params1);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(-1, -2);
            params2.setMargins(0, dpConverter.toPixels(expandedPanelHeightDp), 0, 0);
            resizeHandle.setLayoutParams(params2);
        }

        // With the alpha row shown, a negative request means the full 428 dp, and larger requests
        // are capped there, less bottomInset.
        if (alphaRow.getVisibility() == View.VISIBLE) {
            if (heightValue < 0) {
                heightValue = dpConverter.toPixels(expandedPanelHeightDp - bottomInset);
            }
            if (heightValue > dpConverter.toPixels(expandedPanelHeightDp - bottomInset)) {
                heightValue = dpConverter.toPixels(expandedPanelHeightDp - bottomInset);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(-1, -2);
                popupBackground.setLayoutParams(params1);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(-1, -2);
                params2.setMargins(0, dpConverter.toPixels(expandedPanelHeightDp - bottomInset), 0, 0);
                resizeHandle.setLayoutParams(params2);
            }
        } else if (advancedEnabled && isBeautifyAvailable() && (isBeautifyName(currentPenInfo.name) || isChineseBrushName(currentPenInfo.name))) {
            // Beautify is capped at 504 dp, or at the parent's height less the header;
            // ChineseBrush is capped at about 417 dp.
            if (isBeautifyName(currentPenInfo.name)) {
                int totalHeight = dpConverter.toPixels(504f);
                int paddingHeight = totalHeight - dpConverter.toPixels(1f / scale);
                if (parentLayout.getHeight() > 0 && parentLayout.getHeight() < totalHeight) {
                    totalHeight = parentLayout.getHeight() - dpConverter.toPixels(headerHeightDp);
                    paddingHeight = totalHeight - dpConverter.toPixels(1f / scale);
                }
                if (heightValue > paddingHeight) {
                    RelativeLayout.LayoutParams wideParams = new RelativeLayout.LayoutParams(-1, -2);
                    wideParams.setMargins(0, paddingHeight, 0, 0);
                    resizeHandle.setLayoutParams(wideParams);
                    RelativeLayout.LayoutParams normalParams = new RelativeLayout.LayoutParams(-1, totalHeight);
                    popupBackground.setLayoutParams(normalParams);
                    heightValue = paddingHeight;
                }
            } else {
                // (417 + 1 / scale) dp less 1 / scale dp, which is about 417 dp.
                if (heightValue > dpConverter.toPixels(417f + 1f / scale) - dpConverter.toPixels(1f / scale)) {
                    heightValue = dpConverter.toPixels(417f + 1f / scale) - dpConverter.toPixels(1f / scale);
                    RelativeLayout.LayoutParams wideParams = new RelativeLayout.LayoutParams(-1, -2);
                    wideParams.setMargins(0, heightValue, 0, 0);
                    resizeHandle.setLayoutParams(wideParams);
                    RelativeLayout.LayoutParams normalParams = new RelativeLayout.LayoutParams(-1, -2);
                    popupBackground.setLayoutParams(normalParams);
                }
            }
        } else {
            // Other pens: a negative request means 366 dp, and larger requests are capped there,
            // less bottomInset.
            if (heightValue < 0) {
                heightValue = dpConverter.toPixels(expandedHeightDp - bottomInset);
            }
            if (heightValue > dpConverter.toPixels(expandedHeightDp - bottomInset)) {
                heightValue = dpConverter.toPixels(expandedHeightDp - bottomInset);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(-1, -2);
                popupBackground.setLayoutParams(params1);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(-1, -2);
                params2.setMargins(0, dpConverter.toPixels(365f), 0, 0);
                resizeHandle.setLayoutParams(params2);
            }
        }
        // The limit in each direction is the smaller of the screen and the parent.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int screenHeight = screenSize.y;
        int screenWidth = screenSize.x;
        if (parentLayout.getHeight() <= screenHeight) {
            screenHeight = parentLayout.getHeight();
        }
        if (parentLayout.getWidth() <= screenWidth) {
            screenWidth = parentLayout.getWidth();
        }
        // A height taller than the screen is cut to leave room for the header and the strip.
        if (screenHeight > 0 && heightValue > screenHeight) {
            heightValue = screenHeight - dpConverter.toPixels(1f / scale + headerHeightDp);
        }
        // With rotation 1, height plus header is checked against the screen height; with any other
        // value, against the width.
        if (rotation != 1) {
            if (screenWidth > 0 && dpConverter.toPixels(1f / scale + headerHeightDp) + heightValue > screenWidth) {
                heightValue = screenWidth - dpConverter.toPixels(1f / scale + headerHeightDp);
            }
        } else {
            if (screenHeight > 0 && dpConverter.toPixels(1f / scale + headerHeightDp) + heightValue > screenHeight) {
                heightValue = screenHeight - dpConverter.toPixels(1f / scale + headerHeightDp);
            }
        }
        // The stored body height is at least 105 dp.
        if (heightValue < dpConverter.toPixels(105f)) {
            heightValue = dpConverter.toPixels(105f);
        }
        advancedBaseHeight = heightValue;
        // The body is the clamped height plus the strip height, and resizeHandle is placed at
        // heightValue below, so the strip sits at the body's bottom.
        LinearLayout.LayoutParams penLayoutParams = new LinearLayout.LayoutParams(-1, advancedBaseHeight + dpConverter.toPixels(1f / scale));
        bodyLayout.setLayoutParams(penLayoutParams);
        RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(-1, advancedBaseHeight + dpConverter.toPixels(1f / scale));
        popupBackground.setLayoutParams(panelParams);
        RelativeLayout.LayoutParams advancedParams;
        if (alphaRow.getVisibility() == View.VISIBLE) {
            // Color frame height: 163 dp less the amount the body falls short of its full height,
            // plus advancedHeightDelta. At density 1, a 400 px body with the alpha row shown gives
            // 163 - 28 = 135 px plus the delta.
            advancedParams = new RelativeLayout.LayoutParams(-1, dpConverter.toPixels(163f) - (dpConverter.toPixels(expandedPanelHeightDp) - (heightValue)) + advancedHeightDelta);
        } else {
            advancedParams = new RelativeLayout.LayoutParams(-1, dpConverter.toPixels(163f) - (dpConverter.toPixels(expandedHeightDp) - (heightValue)) + advancedHeightDelta);
        }
        advancedParams.setMargins(0, 0, dpConverter.toPixels(-1.5f), 0);
        // A negative height is not applied.
        if (advancedParams.height >= 0) {
            colorSectionFrame.setLayoutParams(advancedParams);
        }
        RelativeLayout.LayoutParams relativeParams1 = new RelativeLayout.LayoutParams(-1, -2);
        relativeParams1.setMargins(0, heightValue, 0, 0);
        // The strip's top margin is the body height, so it sits at the bottom edge.
        resizeHandle.setLayoutParams(relativeParams1);
    }


    /**
     * After a rotation, keeps the panel at the same relative spot: the old free space on each side
     * gives a ratio, which is applied to the free space in the swapped anchor.
     */
    private void alignToAnchor() {
        float horizontalRatio = 0;
        float verticalRatio = 0;

        Rect anchor = new Rect();
        if (bounds.top != minCount) {
            anchor.left = bounds.top - minCount + maxCount;
        } else {
            anchor.left = maxCount;
        }
        if (bounds.left != maxCount) {
            anchor.top = bounds.left - maxCount + minCount;
        } else {
            anchor.top = minCount;
        }
        // Width and height swap: the new right is the old bottom and the new bottom the old right.
        anchor.right = bounds.bottom;
        anchor.bottom = bounds.right;

        Rect viewRect = new Rect();
        int[] location = new int[2];
        getLocationOnScreen(location);
        viewRect.left = location[0];
        viewRect.top = location[1];
        viewRect.right = viewRect.left + getWidth();
        viewRect.bottom = viewRect.top + getHeight();

        float leftSpace = viewRect.left - bounds.left;
        float rightSpace = bounds.right - viewRect.right;
        float topSpace = viewRect.top - bounds.top;
        float bottomSpace = bounds.bottom - viewRect.bottom;
        // Share of the free space on the left: 100 px left and 300 px right give 0.25, so the new
        // left margin is a quarter of the new free width.
        horizontalRatio = leftSpace / (rightSpace + leftSpace);
        verticalRatio = topSpace / (topSpace + bottomSpace);
        // Values near 1 snap to 1 and negatives to 0. When both spaces are 0 the ratio is NaN,
        // which passes both checks, and Math.round turns it into a margin of 0.
        if (horizontalRatio > 0.99f) {
            horizontalRatio = 1;
        } else if (horizontalRatio < 0) {
            horizontalRatio = 0;
        }
        if (verticalRatio > 0.99f) {
            verticalRatio = 1;
        } else if (verticalRatio < 0) {
            verticalRatio = 0;
        }

        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // A panel as wide as the anchor or wider is pinned to margin 0.
        if (viewRect.width() < anchor.width()) {
            margins.leftMargin = Math.round(horizontalRatio * (anchor.width() - viewRect.width()));
        } else {
            margins.leftMargin = 0;
        }
        if (viewRect.height() < anchor.height()) {
            margins.topMargin = Math.round(verticalRatio * (anchor.height() - viewRect.height()));
        } else {
            margins.topMargin = 0;
        }
        setLayoutParams(margins);
    }


    /**
     * A 1 / scale dp strip with a centered handle image, placed at first with its bottom at 366
     * dp.
     */
    private View createHandleLayout() {
        RelativeLayout handleLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, dpConverter.toPixels(1f / scale));
        params.setMargins(0, dpConverter.toPixels(expandedHeightDp - 1f / scale), 0, 0);
        handleLayout.setLayoutParams(params);
        dividerImage = new ImageView(context);
        dividerImage.setLayoutParams(new RelativeLayout.LayoutParams(-1, dpConverter.toPixels(1f / scale)));
        imageLoader.applyBackground(dividerImage, popupBgExpandKey);
        handleImage = new ImageView(context);
        RelativeLayout.LayoutParams handleParams = new RelativeLayout.LayoutParams(dpConverter.toPixels(22f / scale), dpConverter.toPixels(16f / scale));
        handleParams.alignWithParent = true;
        handleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        handleParams.addRule(RelativeLayout.ALIGN_BOTTOM);
        handleImage.setLayoutParams(handleParams);
        handleImage.setImageDrawable(dpConverter.getDrawable(popupHandlerKey, (int) (22f / scale), (int) (16f / scale)));
        handleLayout.addView(dividerImage);
        handleLayout.addView(handleImage);
        handleLayout.setOnHoverListener(hoverBlockListener);
        return handleLayout;
    }

    static {
        // Runs after the field initializers, so scale is 1 and the flag false once the class has
        // loaded.
        scale = 1.0F;
        suppressVisibilityAction = false;
    }

    
    // Steps the size or alpha slider by one every 20 ms for as long as one of the step flags is set.
    class ProgressRepeater implements Runnable {
        @Override
        public void run() {
            // The flags are checked in order, so only the first one set takes a step per tick.
            if(SpenSettingPenLayout2.this.sizePlusLongPressed) {
                SpenSettingPenLayout2.this.sizeBar.incrementProgressBy(1);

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

				// The same size formula as in the slider listener.
				SpenSettingPenLayout2.this.currentPenInfo.size = (minSizeScale + SpenSettingPenLayout2.this.sizeBar.getProgress() / 10.0F) * SpenSettingPenLayout2.this.canvasSize / 360.0F;
                SpenSettingPenLayout2.this.penItems.get(SpenSettingPenLayout2.this.selectedIndex).getPenPlugin().setSize(SpenSettingPenLayout2.this.currentPenInfo.size);
                // Each tick posts the next one; the chain ends on the first tick that finds every
                // flag cleared.
                SpenSettingPenLayout2.this.longPressHandler.postDelayed(new SpenSettingPenLayout2.ProgressRepeater(), 20);
            }
            else if(SpenSettingPenLayout2.this.sizeMinusLongPressed) {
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
                SpenSettingPenLayout2.this.alphaSeekBar.incrementProgressBy(1);
                SpenSettingPenLayout2.this.longPressHandler.postDelayed(new SpenSettingPenLayout2.ProgressRepeater(), 20);
            }
            else if(SpenSettingPenLayout2.this.alphaMinusLongPressed) {
                SpenSettingPenLayout2.this.alphaSeekBar.incrementProgressBy(-1);
                SpenSettingPenLayout2.this.longPressHandler.postDelayed(new SpenSettingPenLayout2.ProgressRepeater(), 20);
            }

        }
    }


    {
        // Runs before the constructor body and after the field initializers; handler is bound to
        // the constructing thread.
        viewInterface = null;
        penAlpha = 255;
        canvasSize = 1080;
        isPreviewShown = false;
        penButtons = new ArrayList();
        selectedIndex = 0;
        lastHeight = 0;
        handler = new Handler();
        resizeOffsetPx = 0;
    }

    
    /**
     * Connects the canvas; a null argument is ignored. The first link reads the canvas size, and a
     * later one pushes the current pen to the new canvas. Either way the saved pen is then
     * restored and pushed again.
     */
    public void setViewInterface(SpenSettingViewInterface spenSettingViewInterface) {
        if(spenSettingViewInterface != null) {
            // When the canvas reports false through this listener, pen slot 5 is removed.
            spenSettingViewInterface.setBackgroundColorChangeListener(this, new SpenSettingViewInterface.SpenBackgroundColorChangeListener() {
                @Override
                public void onChanged(boolean enabled) {
                    if(!enabled) {
						SpenSettingPenLayout2.this.removePresetAt(5);
                    }
                }
            });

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
            // Selects the saved pen again, which clicks its button and runs selectPenView.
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
     * Applies a full pen setting: copies it into currentPenInfo, loads the pen, clamps the size,
     * and updates the plugin, sliders, fills, palette, preview, picker and canvas. Throws
     * IllegalArgumentException for a null setting or an unknown pen name.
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

            // If the pen cannot be loaded, the fields have been copied but nothing else changes.
            if(this.penItems.get(penIndex).getPenPlugin() == null) {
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

            if(this.canvasSize * minSettingValue / 360. > this.currentPenInfo.size) {
                this.currentPenInfo.size = (float)(this.canvasSize * minSettingValue / 360.);
            }

            this.penItems.get(this.selectedIndex).getPenPlugin().setSize(this.currentPenInfo.size);
            this.penItems.get(this.selectedIndex).getPenPlugin().setColor(this.currentPenInfo.color);
            if(this.penItems.get(this.selectedIndex).getPenPlugin().getPenAttribute(1)) {
                // The mask drops the sign bits: 0x80336699 >> 24 is 0xFFFFFF80, and & 255 leaves
                // 128.
                this.penAlpha = spenSettingPenInfo.color >> 24 & 255;
            }

            if(this.penItems.get(this.selectedIndex).getPenPlugin().getPenAttribute(4)) {
                this.penItems.get(this.selectedIndex).getPenPlugin().setAdvancedSetting(this.currentPenInfo.advancedSetting);
                // Stores the string in the row of its mode code and selects that mode.
                this.applyAdvancedString(this.currentPenInfo.advancedSetting);
            }

            if(!this.penItems.get(this.selectedIndex).isEnabled()) {
                this.penItems.get(this.selectedIndex).setEnabled(true);
            }

            int i = 0;
            while(i < this.penCount) {
                if(this.penButtons.size() > i && this.penButtons.get(i) != null) {
                    this.penButtons.get(i).setSelected(false);
                }
                ++i;
            }

            // A ChineseBrush name selects the ChineseBrush button by its own index.
            if(this.isChineseBrushName(this.currentPenInfo.name)) {
                this.penButtons.get(this.penManager.getPenIndex("com.samsung.android.sdk.pen.pen.preload.ChineseBrush")).setSelected(true);
            }
            else {
                this.penButtons.get(this.selectedIndex).setSelected(true);
            }

            //sizeBar
            float sizeValue = this.currentPenInfo.size;
            // setMax can fire the size listener, which rewrites currentPenInfo.size; the saved
            // value is put back just after.
            this.sizeBar.setMax(Math.round((maxSettingValue - minSettingValue) * 10));
            this.currentPenInfo.size = sizeValue;

            // Inverse of the size formula: the size in canvas units, less min, times 10 and
            // rounded.
            int settingIndex = Math.round(10 * (this.currentPenInfo.size * 360 / this.canvasSize - minSettingValue));
            this.sizeBar.setProgress(settingIndex);

            //sizeFillDrawable
            this.sizeFillDrawable.setColor(this.currentPenInfo.color&0xFFFFFF | 255 << 24);
            this.sizeFillDrawable.setAlpha(255);

            //alphaSeekBar
            this.alphaSeekBar.setProgress(Math.round(this.penAlpha / 255.0F * 99.0F));

            //alphaGradient
            this.alphaGradient.setColor(this.currentPenInfo.color);

            //colorPalette
            this.colorPalette.selectColor(spenSettingPenInfo.color);

            //advancedFillDrawable
            this.advancedFillDrawable.setColor(this.currentPenInfo.color);

            //redraw the seek bars
            this.cursiveSeekBar.invalidate();
            this.dummySeekBar.invalidate();
            this.sustenanceSeekBar.invalidate();
            this.modulationSeekBar.invalidate();

            //previewPen
            this.penPreview.setPenType(this.currentPenInfo.name);
            this.penPreview.setStrokeSize(this.currentPenInfo.size);
            this.penPreview.setStrokeColor(this.currentPenInfo.color);
            this.penPreview.setStrokeAdvancedSetting(this.currentPenInfo.advancedSetting);
            this.penPreview.invalidate();

            //colorChooser...
            this.colorChooser.setColor(this.currentPenInfo.color);

            if(this.viewInterface != null) {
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

            // The rows and the body height follow the pen.
            this.updatePenSelection(spenSettingPenInfo.name);
        }
    }

    
    /**
     * Keeps the given list object itself; null is ignored.
     */
    public void setPresetList(List<SpenSettingPenInfo> spenSettingPenInfo) {
        if(spenSettingPenInfo != null) {
            this.penInfos = spenSettingPenInfo;
        }
    }

    
    /**
     * Removes a pen slot from the row and shrinks the row to 240 x 75 dp. Index 5 also sets the
     * static suppressVisibilityAction flag. Slots at or above defaultSelection are left alone.
     */
    public void removePresetAt(int index) {
        if(index == 5) {
            suppressVisibilityAction = true;
        }
        if(this.penButtonContainer != null) {

            if(index < defaultSelection) {
                defaultSelection--;
                FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(
                        this.dpConverter.toPixels(240), this.dpConverter.toPixels(75));

                RelativeLayout.LayoutParams brushRow2LayoutParams3 = new RelativeLayout.LayoutParams(
                        this.dpConverter.toPixels(240), this.dpConverter.toPixels(75));
                brushRow2LayoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
                this.penButtonRow.setLayoutParams(brushRow2LayoutParams3);
                this.penButtonContainer.setLayoutParams(containerLayoutParams);
                this.presetLayout = (RelativeLayout) this.penButtonContainer.getChildAt(0);

                int viewId = this.presetLayout.getChildAt(index).getId();
                // For any slot but the first, the view is removed and its id goes to the view now
                // just before its old place.
                if (index != 0) {
                    this.presetLayout.removeViewAt(index);
                    this.presetLayout.getChildAt(index -1).setId(viewId);
                } else {
                    // For slot 0, the next view is pinned to the left at 69 dp before the first is
                    // removed.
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

    
    /**
     * Loads the images on the first VISIBLE, closes an open picker and restores the tool actions,
     * and leaves fixed height mode. Until colorChooser exists the call returns before changing
     * visibility.
     */
    @Override
    public void setVisibility(int visibility) {
        // Preset images are loaded on the first change to VISIBLE only.
        if(visibility == View.VISIBLE && !this.imageLoader.loaded) {
            this.imageLoader.load();
        }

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

        this.fixedHeightMode = false;
        super.setVisibility(visibility);
    }

    
    /**
     * Body height in dp: 366 with the alpha row hidden, 267 in advanced mode with both fills
     * cleared, and 428 otherwise.
     */
    private void adjustHeight() {
        int bodyHeightDp = expandedHeightDp;
        if(this.alphaRow.getVisibility() != View.VISIBLE) {
            bodyHeightDp = expandedHeightDp;
        }
        else if(this.advancedMode) {
            bodyHeightDp = advancedModeHeightDp;
            this.sizeFillDrawable.setColor(0);
            this.alphaGradient.setColor(0);
        }
        else {
            bodyHeightDp = expandedPanelHeightDp;
        }

        // Animates the panel to body + 41 + 200 dp, 669 dp for a 428 dp body, in 5 px steps every
        // 4 ms. The next line sets the body height at once, until the first tick 10 ms later
        // replaces it.
        this.animateResizeStepped(4, this.getHeight(), this.dpConverter.toPixels(bodyHeightDp + headerHeightDp + 200));
        this.setPanelHeight(this.dpConverter.toPixels(bodyHeightDp));
    }

    
    /**
     * Scrolls the pen row in 2 dp steps every periodMs after a 10 ms delay, ending exactly on
     * toValue. At density 1, going from 120 to 0 every 10 ms takes 60 steps.
     */
    private void animateScroll(int periodMs, float fromValue, float toValue) {
        // A running scroll animation is cancelled first, because both animations share
        // scrollStep as their step counter.
        if(this.scrollTimer != null) {
            this.scrollTimer.cancel();
        }
        // Each tick moves 2 dp. Ticks are posted to scrollHandler, so scrollTo runs on that
        // handler's thread, not on the Timer thread.
        final float length = this.dpConverter.toPixels(2);
        this.scrollTimer = new Timer();
        this.scrollStep = 0;
        this.scrollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SpenSettingPenLayout2.this.scrollHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ++SpenSettingPenLayout2.this.scrollStep;
                        // In both directions the last step lands on toValue and cancels the timer.
                        if(fromValue > toValue) {
                            float fromVal = fromValue - SpenSettingPenLayout2.this.scrollStep * length;
                            if(fromVal > toValue) {
                                SpenSettingPenLayout2.this.penButtonScrollView.scrollTo((int)fromVal, 0);
                            }
                            else {
                                SpenSettingPenLayout2.this.penButtonScrollView.scrollTo((int)toValue, 0);
                                if(SpenSettingPenLayout2.this.scrollTimer != null) {
                                    SpenSettingPenLayout2.this.scrollTimer.cancel();
                                    SpenSettingPenLayout2.this.scrollTimer = null;
                                }
                            }
                        }
                        else {
                            float offsetValue = fromValue + SpenSettingPenLayout2.this.scrollStep * length;
                            if(offsetValue < toValue) {
                                SpenSettingPenLayout2.this.penButtonScrollView.scrollTo((int) offsetValue, 0);
                            }
                            else {
                                SpenSettingPenLayout2.this.penButtonScrollView.scrollTo((int) toValue, 0);
                                if(SpenSettingPenLayout2.this.scrollTimer != null) {
                                    SpenSettingPenLayout2.this.scrollTimer.cancel();
                                    SpenSettingPenLayout2.this.scrollTimer = null;
                                }
                            }
                        }
                    }
                });
            }
        }, 10, periodMs);
    }

    
    /**
     * A window visibility change closes an open picker and restores the saved tool actions.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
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

    
    /**
     * Stores the height and, when the panel is smaller than 250 x 163 dp, pulls it back inside its
     * bounds; a layout pass is posted to run afterwards.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            // lastHeight keeps the latest height.
            this.lastHeight = h;
            if(!this.isPreviewShown) {
                this.dpConverter.toPixels(1.0F / scale + headerHeightDp);
            }

            int minWidth = this.dpConverter.toPixels(250);
            int minHeight = this.dpConverter.toPixels(163);
            if(w < minWidth || h < minHeight) {
                this.bounds.set(this.getAnchorRect());
                this.clampWithinScreen();
            }

            // Posted, so it runs after the current size change has been handled.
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
     * The pen count and list come from the manager once, at construction.
     */
    private void initPenManager(Context context) {
        this.penManager = new PenManager(this.pluginManager);
        this.penCount = this.penManager.getPenCount();
        this.penItems = this.penManager.getPenItems();
    }

    /** Timer-driven resize in 5 px steps every periodMs ms. */
    private void animateResizeStepped(int periodMs, int fromValue, int toValue) {
        // Any running resize is cancelled because resizeOffsetPx is reset and shared.
        if(this.resizeTimer != null) {
            this.resizeTimer.cancel();
            this.resizeTimer = null;
        }

        this.resizeTimer = new Timer();
        this.resizeOffsetPx = 0;

        this.resizeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SpenSettingPenLayout2.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // From 300 to 669 px takes 74 ticks: the 74th gives 670, past the target,
                        // so 669 is set and the timer stops.
                        SpenSettingPenLayout2.this.resizeOffsetPx +=  5;
                        if(fromValue >  toValue) {
                            int height = fromValue - SpenSettingPenLayout2.this.resizeOffsetPx;
                            SpenSettingPenLayout2.this.setPanelHeight(height);
                            if(height <= toValue) {
                                SpenSettingPenLayout2.this.setPanelHeight(toValue);
                                if(SpenSettingPenLayout2.this.resizeTimer!= null) {
                                    SpenSettingPenLayout2.this.resizeTimer.cancel();
                                    SpenSettingPenLayout2.this.resizeTimer = null;
                                }
                            }
                        }
                        else {
                            int height = fromValue + SpenSettingPenLayout2.this.resizeOffsetPx;
                            SpenSettingPenLayout2.this.setPanelHeight(height);
                            if(height >= toValue) {
                                SpenSettingPenLayout2.this.setPanelHeight(toValue);
                                if(SpenSettingPenLayout2.this.resizeTimer!= null) {
                                    SpenSettingPenLayout2.this.resizeTimer.cancel();
                                    SpenSettingPenLayout2.this.resizeTimer = null;
                                }
                            }
                        }
                    }
                });
            }
        }, 10, periodMs);
    }

    /** Hands the advanced values just written to the canvas. */
    private void refreshAdvancedSetting() {
        // Sends currentPenInfo, as it stands, to the canvas.
        if (viewInterface != null) {
            viewInterface.setPenSettingInfo(currentPenInfo);
        }
    }

    /**
     * Redraws the preview if it still exists.
     */
    private void refreshPenViews() {
        if (penPreview != null) {
            penPreview.invalidate();
        }
    }

    /**
     * Gives the preview the setting string and redraws it.
     */
    private void updateBeautifyPreview(String advancedSetting) {
        penPreview.setAdvancedSetting(advancedSetting);
        penPreview.invalidate();
    }

    /** No pen of the plug-in manager is hidden. */
    private boolean isPenHidden(int penId) {
        return false;
    }
}
