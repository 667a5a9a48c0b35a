package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import com.samsung.android.sdk.pen.SpenSettingViewInterface;
import com.samsung.android.sdk.pen.util.SpenFont;

import java.util.ArrayList;

class SpenSettingPenLayout2 extends LinearLayout {

    private static final String BEAUTIFY_PEN = "com.samsung.android.sdk.pen.pen.preload.Beautify";

    private static final int VERSION_JELLYBEAN = 16;

    /**
     * scale and resourcePrefix are static, so a change made through any instance affects all of
     * them.
     */
    protected static float scale = 1.0f;
    protected static String resourcePrefix = "";
    private static final int STYLE_COUNT = 6;
    protected static final float BUTTON_WIDTH_DP = 42.0f;
    protected static final float SETTING_BTN_WIDTH_DP = 38.0f;
    protected static final float SETTING_BTN_HEIGHT_DP = 33.0f;
    protected static final float TAB_BAR_HEIGHT_DP = 42.0f;

    /**
     * The SDK level is read once, when the class loads, and then shared by every instance.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * These names are built once, when the class initializes. They capture resourcePrefix as it is
     * at that moment, so later assignments to resourcePrefix never change them.
     * createBrushModeRow, by contrast, reads resourcePrefix each time it runs.
     */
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
    private static final String penSettingPreviewAlphaResName = resourcePrefix + "snote_popup_pensetting_preview_alpha";

    private static final String beautifySwitchOffName = resourcePrefix + "beautify_switch_off";
    private static final String beautifySwitchOnName = resourcePrefix + "beautify_switch_on";
    private static final String beautifySwitchThumbName = resourcePrefix + "beautify_switch_thumb";

    private static final String popupBtnNormalName = resourcePrefix + "snote_popup_btn_normal";
    private static final String popupBtnFocusName = resourcePrefix + "snote_popup_btn_focus";
    private static final String popupBtnPressName = resourcePrefix + "snote_popup_btn_press";
    protected Context context;
    protected SpenSettingViewInterface viewInterface = null;

    protected int colorIndex;
    protected float dividerOffset;
    protected float buttonSize;

    protected RelativeLayout parentLayout;
    protected RelativeLayout bodyLayout2;
    protected RelativeLayout magicPenLayout;
    protected LinearLayout footerLayout;
    protected PenPreviewView penPreview;
    protected AdvancedPanel colorPanel;

    protected PenManager penManager;
    protected GradientDrawable borderBackground;
    protected GradientDrawable alphaBackground;
    protected GradientDrawable alphaGradient;
    protected View addRow;
    protected View brushDivider;
    protected View colorRow;
    protected View brushRowView;
    protected View sizeMinusButton;
    protected SeekBar sizeBar;
    protected View sizePlusButton;
    protected View alphaDecreaseButton;
    protected SeekBar alphaSeekBar2;
    protected View alphaIncreaseButton;
    protected View brushRow;
    protected ViewGroup contentContainer;
    protected View advancedPanel;
    protected View beautifyRow;
    protected View brushModeRow;
    protected View bottomPanel;
    protected View closeRow;
    protected View advancedLayout;
    protected View hintRow;

    protected TextView emptyView;

    private View advancedHint;

    protected GridView presetGrid;
    protected LayoutHelper stringResolver;
    private ButtonDrawableHelper imageLoader;
    protected DpConverter dpConverter;
    protected ArrayList<ImageButton> colorButtons;

    protected TextView alphaText;
    protected TextView alphaLabel;
    protected Switch beautifySwitch;
    protected String beautifyPenKey;
    protected ColorSlider colorController;
    protected ColorPalette colorPalette;
    private boolean advancedEnabled;
    private int penChangeCount;

    private final View.OnTouchListener panelTouchListener;

    private final View.OnHoverListener hoverBlockListener;

    /**
     * Creates the add preset button.
     */
    private View createAddButton() {
        ImageButton addButton = new ImageButton(context);
        // The button is a 42 dp square.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpConverter.dpToPx(BUTTON_WIDTH_DP), dpConverter.dpToPx(BUTTON_WIDTH_DP));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The right margin equals one button width, so the 42 dp button sits one button width in
        // from the right edge.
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
        // colorIndex is counted twice and added as if it were dp. For example, buttonSize 42,
        // colorIndex 3 and dividerOffset 10 give a right margin of 58 dp.
        float rightMarginDp = buttonSize + colorIndex + dividerOffset + colorIndex;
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
        // This is the same sum without dividerOffset and the second colorIndex. With buttonSize 42
        // and colorIndex 3 it gives 45 dp, so this divider sits closer to the right edge than the
        // wide one.
        float rightMarginDp = buttonSize + colorIndex;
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
        // The background fills the whole popup and stays pinned to its top-left corner.
        bgLayout.alignWithParent = true;
        bgLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bgLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        background.setLayoutParams(bgLayout);
        imageLoader.applyDrawable(background, popupBgResName);

        // The listeners sit on the root of the popup, so touch and hover events over the
        // background reach them.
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
        // Each tab row holds a single 329 dp tab at the tab bar height.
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
                dpConverter.dpToPx(329.0f),
                dpConverter.dpToPx(TAB_BAR_HEIGHT_DP)));
        tabLayout.setOrientation(LinearLayout.VERTICAL);

        TextView tabLabel = new TextView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tabLabel.setLayoutParams(lp);
        // lp is the instance the label already holds, so setting the weight after setLayoutParams
        // still applies at the next layout.
        lp.weight = 1.0f;

        imageLoader.applyStateDrawable(tabLabel, pageNumBgName, pageNumBgPressName, pageNumBgFocusName);
        tabLabel.setSingleLine();
        // 0x11 is Gravity.CENTER, which centers the text both ways.
        tabLabel.setGravity(0x11);
        tabLabel.setText(stringResolver.getString("string_pen"));
        // Unit 0 is COMPLEX_UNIT_PX. The size is already converted by dpToPx and is not scaled
        // again.
        tabLabel.setTextSize(0, dpConverter.dpToPx(19.0f));
        // Style 1 is bold. The selected pen tab is bold, while the preset tab uses the regular
        // face.
        tabLabel.setTypeface(SpenFont.getTypeFace("Roboto-Regular"), 1);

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

        // The first set matches only when the view is neither pressed nor selected. Every state
        // therefore maps to exactly one colour: black at rest, blue when pressed or selected.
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
        // The list has no enabled or disabled entries, so disabling the label does not change its
        // colour. A disabled clickable view still consumes touches but fires no click.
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
                dpConverter.dpToPx(329.0f),
                dpConverter.dpToPx(TAB_BAR_HEIGHT_DP)));
        tabLayout.setOrientation(LinearLayout.VERTICAL);

        TextView tabLabel = new TextView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tabLabel.setLayoutParams(lp);
        lp.weight = 1.0f;

        // The pressed background is also used for the focused state.
        imageLoader.applyStateDrawable(tabLabel, pageNumBgName, pageNumBgPressName, pageNumBgPressName);
        tabLabel.setSingleLine();
        tabLabel.setGravity(0x11);
        tabLabel.setText(stringResolver.getString("string_preset"));
        tabLabel.setTextSize(0, dpConverter.dpToPx(19.0f));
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

        // The preset label takes focus but is not clickable.
        tabLabel.setClickable(false);
        tabLabel.setFocusable(true);
        tabLabel.setPadding(0, 0, 0, 0);

        tabLayout.addView(tabLabel);
        tabLayout.addView(underline);
        // Disabling the container does not disable its children; the label keeps its own enabled
        // state.
        tabLayout.setEnabled(false);
        return tabLayout;
    }

    /**
     * Creates the scrollable pen settings content below the tab row.
     */
    private ViewGroup createScrollContent() {
        colorPanel = new AdvancedPanel(context);
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The top margin equals the tab bar height. This keeps the scrolling panel below
        // footerLayout, which is added first to the same RelativeLayout at its top.
        scrollParams.setMargins(0, dpConverter.dpToPx(TAB_BAR_HEIGHT_DP), dpConverter.dpToPx(1.5f), 0);
        colorPanel.setLayoutParams(scrollParams);
        colorPanel.setVerticalFadingEdgeEnabled(false);
        colorPanel.setFadingEdgeLength(0);
        colorPanel.setVerticalScrollBarEnabled(true);
        colorPanel.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        ScrollContainer container = new ScrollContainer(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);

        // Each builder stores its result in a field, and later code reads those fields.
        // createSettingsList also sets advancedLayout, brushRow and bottomPanel. The order of
        // addView below, not the order of creation, sets the top-to-bottom order on screen.
        contentContainer = buildBrushRow();
        advancedPanel = createAdvancedPanel();
        beautifyRow = createBeautifySwitchRow();
        brushModeRow = createBrushModeRow();
        closeRow = createSettingsList();
        footerLayout = createPenTabRow();

        LinearLayout divider = new LinearLayout(context);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                dpConverter.dpToPx(1.0f / scale));

        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(0);

        container.addView(contentContainer);
        container.addView(beautifyRow);
        container.addView(brushModeRow);
        container.addView(closeRow);
        container.addView(advancedPanel);
        container.addView(divider);
        colorPanel.addView(container);

        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        // footerLayout is added first; the scrolling panel relies on its top margin to stay below
        // it.
        layout.addView(footerLayout);
        layout.addView(colorPanel);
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
        // The presets are laid out four per row with no spacing between cells.
        presetGrid.setNumColumns(4);
        emptyView = new TextView(context);
        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(
                        dpConverter.dpToPx(283.0f),
                        LinearLayout.LayoutParams.MATCH_PARENT);
        emptyParams.setMargins(dpConverter.dpToPx(8.0f), 0, 0, 0);
        emptyView.setLayoutParams(emptyParams);
        emptyView.setTypeface(Typeface.SANS_SERIF);
        emptyView.setTextColor(Color.rgb(139, 139, 139));
        emptyView.setTextSize(0, dpConverter.dpToPx(12.0f));
        // 17 is Gravity.CENTER.
        emptyView.setGravity(17);
        emptyView.setText(stringResolver.getString("string_no_preset"));
        emptyView.setFocusable(false);
        // The empty-list text starts GONE, leaving the grid as the only visible child.
        emptyView.setVisibility(View.GONE);
        emptyView.setContentDescription(stringResolver.getString("string_no_preset"));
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


        alphaText = new TextView(context);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.alignWithParent = true;
        titleParams.leftMargin = dpConverter.dpToPx(13.5f);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);

        alphaText.setLayoutParams(titleParams);

        alphaText.setTypeface(Typeface.SANS_SERIF);
        alphaText.setTextColor(Color.BLACK);
        alphaText.setTextSize(0, dpConverter.dpToPx(15.0f));
        // 19 is Gravity.CENTER_VERTICAL combined with Gravity.LEFT.
        alphaText.setGravity(19);
        // beautifyPenKey is read once, here. It must be set before this row is built for the label
        // to show it; null gives an empty label.
        alphaText.setText(beautifyPenKey);
        alphaText.setFocusable(false);
        alphaText.setContentDescription(beautifyPenKey);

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


        // Switch thumb, track and minimum width setters exist only from API 16. Older devices keep
        // the platform's default switch look.
        if (sdk >= VERSION_JELLYBEAN) {
            beautifySwitch.setThumbDrawable(dpConverter.getSizedDrawable(beautifySwitchThumbName, 24, 24));
            beautifySwitch.setTrackDrawable(dpConverter.getCheckedStateDrawable(beautifySwitchOffName, beautifySwitchOnName, 46, 25));
            beautifySwitch.setSwitchMinWidth(dpConverter.dpToPx(46.0f));
            beautifySwitch.setThumbTextPadding(1);
        }
        beautifySwitch.setChecked(false);
        beautifyRow.addView(alphaText);
        beautifyRow.addView(beautifySwitch);
        return beautifyRow;
    }

    /**
     * Only the brush mode row and bottomPanel follow the ink flag here. The beautify switch row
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
        // All three conditions must hold for the row to show; otherwise it is GONE and takes no
        // space. The null check lets this run before the row has been built. Visibility is only
        // written when it differs from the current value.
        int visibility =  visible && advancedEnabled && isBeautifyAvailable() ? View.VISIBLE : View.GONE;
        if (beautifyRow != null && this.beautifyRow.getVisibility() != visibility) {
            this.beautifyRow.setVisibility(visibility);
        }
    }

    /**
     * Shows the brush mode row only when requested, enabled and the beautify pen is available.
     */
    private void setBeautifySecondRowVisible(boolean visible) {
        // Same rule as setBeautifyRowVisible, applied to brushModeRow.
        int visibility =  visible && advancedEnabled && isBeautifyAvailable() ? View.VISIBLE : View.GONE;
        if (brushModeRow != null && this.brushModeRow.getVisibility() != visibility) {
            this.brushModeRow.setVisibility(visibility);
        }
    }

    /**
     * Same rule again, applied to bottomPanel, which createSettingsList fills with the content
     * layout.
     */
    private void setBeautifyThirdRowVisible(boolean visible) {
        int visibility =  visible && advancedEnabled && isBeautifyAvailable() ? View.VISIBLE : View.GONE;
        if (bottomPanel != null && this.bottomPanel.getVisibility() != visibility) {
            this.bottomPanel.setVisibility(visibility);
        }
    }

    private boolean isBeautifyAvailable() {
        // getPenIndex is compared against -1, so any index of 0 or more counts as the beautify pen
        // being present.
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

        // Buttons are appended, never replaced. List index i matches brush mode button i only if
        // this method runs once per instance; a second run would leave 12 entries.
        if (colorButtons == null) {
            colorButtons = new ArrayList<>();
        }

        for (int i = 0; i < STYLE_COUNT; i++) {
            // Names run from "chinabrush_mode_01" to "chinabrush_mode_06", with "_press" appended
            // for the pressed image. The single literal "0" only gives two-digit names while
            // STYLE_COUNT stays below 10.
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

            // The pressed image is passed for both the pressed and the focused state.
            Drawable btnNor = dpConverter.getStateDrawable(btnNorName, btnPressName, btnPressName, 28, 24);

            button.setImageDrawable(btnNor);
            imageLoader.applySizedStateDrawable(button, popupBtnNormalName, popupBtnPressName,
                                 popupBtnFocusName, dpConverter.dpToPx(SETTING_BTN_WIDTH_DP),
                                 dpConverter.dpToPx(SETTING_BTN_HEIGHT_DP));

            // Button 0 starts selected. updateModeSelection later replaces this with the button
            // that matches the pen's mode.
            if (i == 0) {
                button.setSelected(true);
            }

            shapeLayout.addView(button);
            colorButtons.add(button);
        }
        RelativeLayout bgLayout = new RelativeLayout(context);
        ImageView separatorImage = new ImageView(context);
        RelativeLayout.LayoutParams pawl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                dpConverter.dpToPx(1.0f));
        pawl.alignWithParent = true;
        pawl.addRule(RelativeLayout.ALIGN_TOP);
        separatorImage.setLayoutParams(pawl);
        // These margins change the params the separator already holds, so they apply at the next
        // layout.
        pawl.leftMargin = dpConverter.dpToPx(6.0f);
        pawl.rightMargin = dpConverter.dpToPx(5F);
        imageLoader.applyDrawable(separatorImage, lineImageKey);

        // wrapParentP is the same LayoutParams instance that shapeLayout already holds. The row
        // and its background share one object, so changing its size or margins affects both.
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
        // Only the listed codes move the selection. For example, code 12 selects button 1 and code
        // 3 selects button 5. Every other code selects button 0.
        switch (resolveModeCode(mode, 0)) {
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

    private void updateModeSelection(String mode) {
        int selectedIndex = modeToIndex(mode);
        // penChangeCount receives the selected button index (0 to 5), not a count of changes.
        penChangeCount = selectedIndex;
        // This assumes createBrushModeRow has already filled colorButtons. If it has not,
        // colorButtons is null and this loop throws. Exactly one button ends up selected: the one
        // whose list index equals selectedIndex.
        for (int i = 0; i < colorButtons.size(); i++) {
            ImageButton button = colorButtons.get(i);
            button.setSelected(selectedIndex == i);
        }
    }

    /**
     * Creates the vertical list of setting controls.
     */
    private View createSettingsList() {
        LinearLayout helperLayout = new LinearLayout(context);
        LinearLayout.LayoutParams block = new LinearLayout.LayoutParams(-1, -2);
        helperLayout.setLayoutParams(block);
        helperLayout.setPadding(dpConverter.dpToPx(12.0f), 0, dpConverter.dpToPx(12.0f), 0);
        helperLayout.setOrientation(LinearLayout.VERTICAL);

        // The views are created as alpha, size, content but added as size, alpha, content. The
        // addView order is what appears on screen.
        advancedLayout = buildAlphaControl();
        brushRow = buildSizeControl();
        bottomPanel = buildContentLayout();
        helperLayout.addView(brushRow);
        helperLayout.addView(advancedLayout);
        helperLayout.addView(bottomPanel);

        return helperLayout;
    }

    /**
     * Creates the pen preview area.
     */
    private View createPresetPanel() {
        RelativeLayout previewLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams previewWrapP = new RelativeLayout.LayoutParams(-1, dpConverter.dpToPx(97.0f));
        previewLayout.setLayoutParams(previewWrapP);
        previewLayout.setBackgroundColor(0);

        penPreview = new PenPreviewView(context);
        penPreview.setPenManager(penManager);
        RelativeLayout.LayoutParams previewP = new RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The negative margins let the preview extend past the edges of its container.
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
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (sdkVersion < VERSION_JELLYBEAN) {
            magicPenLayout.setBackgroundDrawable(dpConverter.getDrawable(penSettingPreviewAlphaResName));
        } else {
            magicPenLayout.setBackground(dpConverter.getDrawable(penSettingPreviewAlphaResName));
        }

        // magicPenLayout starts hidden. It is added before penPreview, so the preview draws on top
        // of it when both are visible.
        magicPenLayout.setVisibility(View.GONE);
        previewLayout.addView(magicPenLayout);
        previewLayout.addView(penPreview);

        // advancedHint is added last so it draws above the preview. It starts hidden.
        advancedHint = createFocusButton();
        advancedHint.setVisibility(View.GONE);
        previewLayout.addView(advancedHint);


        return previewLayout;
    }
}
