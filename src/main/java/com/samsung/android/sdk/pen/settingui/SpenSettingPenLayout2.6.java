package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingViewInterface;

import java.util.ArrayList;

class SpenSettingPenLayout2 extends LinearLayout {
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
    private static final String popupBtnNormalName = resourcePrefix + "snote_popup_btn_normal";
    private static final String popupBtnFocusName = resourcePrefix + "snote_popup_btn_focus";
    private static final String popupBtnPressName = resourcePrefix + "snote_popup_btn_press";
    protected View layoutRowView;
    protected View colorRow;
    protected View brushDivider;
    protected ColorSlider colorController;
    protected ColorPalette colorPalette;
    protected RelativeLayout parentLayout;
    protected ViewGroup contentContainer;
    protected LayoutHelper stringResolver;
    protected PenPreviewView penPreview;
    protected AdvancedPanel colorPanel;
    protected View hintRow;
    protected View closeRow;
    protected ArrayList<PenItem> penItems;
    protected PenManager penManager;
    protected SpenSettingPenInfo currentPenInfo;
    protected SeekBar sizeBar;
    protected SeekBar cursiveSeekBar;
    protected SeekBar alphaSeekBar;
    protected SeekBar brightnessBar;
    protected SeekBar brightnessSeekBar;
    protected View advancedPanel;
    protected SpenSettingViewInterface viewInterface = null;
    protected int alphaValue2 = 255;
    protected int canvasSize = 1080;
    protected int selectedIndex = 0;
    protected static float scale = 1.0F;
    protected Context context;
    protected DpConverter dpConverter;
    private ColorPalette listenerHolder = null;
    protected View advancedSettingLayout;
    protected TextView cursiveTextView;
    protected TextView alphaLabel;
    protected View optionViewSeven;
    protected View optionViewTwo;
    protected View optionViewEight;
    protected View optionViewThree;
    protected View optionViewFour;
    protected View optionViewSix;
    protected TextView sizeValueText;
    protected TextView modulationValueText;
    protected View brushModeRow;
    protected View extraRow;
    protected View bottomPanel;
    protected Button actionButton;
    private final int[][] penDefaultTable;
    private int penChangeCount;
    private ButtonDrawableHelper imageLoader;
    // Default advanced settings per pen, each row holding 10 values
    private static final int[][] defaultPenSizeTable;

    private View createSustenanceRow() {
        LinearLayout layout = new LinearLayout(this.context);
        layout.setLayoutParams(new LayoutParams(-1, -1));
        // Orientation 1 is vertical, and gravity 1 centers children horizontally: the label sits
        // above the seek bar row.
        layout.setOrientation(1);
        layout.setGravity(1);
        this.cursiveTextView = new TextView(this.context);
        LayoutParams p1 = new LayoutParams(-1, -2);
        p1.topMargin = this.dpConverter.toPixels(5.0F);
        this.cursiveTextView.setLayoutParams(p1);
        // Unit 0 is pixels, so the size given must already be converted from dp.
        this.cursiveTextView.setTextSize(0, this.dpConverter.toPixels(12.0F));
        // Gravity 3 is left alignment, and typeface style 1 is bold.
        this.cursiveTextView.setGravity(3);
        this.cursiveTextView.setTypeface(null, 1);
        this.cursiveTextView.setPadding(this.dpConverter.toPixels(35.0F), 0, this.dpConverter.toPixels(35.0F), 0);
        this.cursiveTextView.setTextColor(Color.rgb(86, 87, 91));
        this.cursiveTextView.setText(this.stringResolver.getString("string_sustenance"));
        this.optionViewTwo = new ImageButton(this.context);
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(25.0F), this.dpConverter.toPixels(25.0F));
        p2.alignWithParent = true;
        // Rule 11 pins plus to the right edge and rule 15 centers it vertically. The minus button
        // below uses rule 9 to pin to the left edge.
        p2.addRule(11);
        p2.addRule(15);
        this.optionViewTwo.setLayoutParams(p2);
        this.optionViewTwo.setContentDescription(this.stringResolver.getString("string_plus"));
        this.imageLoader.setButtonImages(this.optionViewTwo, plusNormalImageKey, plusPressImageKey, plusFocusImageKey, 25, 25);
        this.optionViewSix = new ImageButton(this.context);
        RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(25.0F), this.dpConverter.toPixels(25.0F));
        p3.alignWithParent = true;
        p3.addRule(9);
        p3.addRule(15);
        this.optionViewSix.setLayoutParams(p3);
        this.optionViewSix.setContentDescription(this.stringResolver.getString("string_minus"));
        this.imageLoader.setButtonImages(this.optionViewSix, minusNormalImageKey, minusPressImageKey, minusFocusImageKey, 25, 25);
        RelativeLayout seekBarRow = new RelativeLayout(this.context);
        LayoutParams rowParams = new LayoutParams(-1, this.dpConverter.toPixels(25.0F));
        rowParams.bottomMargin = this.dpConverter.toPixels(3.0F);
        seekBarRow.setLayoutParams(rowParams);
        // This row's bar carries field 3 of the advanced setting, range 0..16.
        int max = this.resolveMaxValue(3);
        this.alphaSeekBar = this.createProgressBar();
        this.alphaSeekBar.setMax(max);
        // Minus, bar and plus are placed by their layout rules, so this add order affects only
        // drawing and focus order, not position.
        seekBarRow.addView(this.optionViewSix);
        seekBarRow.addView(this.alphaSeekBar);
        seekBarRow.addView(this.optionViewTwo);
        layout.addView(this.cursiveTextView);
        layout.addView(seekBarRow);
        return layout;
    }

    private View createDummyRow() {
        LinearLayout layout = new LinearLayout(this.context);
        layout.setLayoutParams(new LayoutParams(-1, -1));
        layout.setOrientation(1);
        layout.setGravity(1);
        this.alphaLabel = new TextView(this.context);
        LayoutParams p1 = new LayoutParams(-1, -2);
        p1.topMargin = this.dpConverter.toPixels(5.0F);
        this.alphaLabel.setLayoutParams(p1);
        this.alphaLabel.setTextSize(0, this.dpConverter.toPixels(12.0F));
        this.alphaLabel.setGravity(3);
        this.alphaLabel.setTypeface(null, 1);
        this.alphaLabel.setPadding(this.dpConverter.toPixels(35.0F), 0, this.dpConverter.toPixels(35.0F), 0);
        this.alphaLabel.setTextColor(Color.rgb(86, 87, 91));
        this.alphaLabel.setText(this.stringResolver.getString("string_dummy"));
        this.optionViewThree = new ImageButton(this.context);
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(25.0F), this.dpConverter.toPixels(25.0F));
        p2.alignWithParent = true;
        p2.addRule(11);
        p2.addRule(15);
        this.optionViewThree.setLayoutParams(p2);
        this.optionViewThree.setContentDescription(this.stringResolver.getString("string_plus"));
        this.imageLoader.setButtonImages(this.optionViewThree, plusNormalImageKey, plusPressImageKey, plusFocusImageKey, 25, 25);
        this.optionViewSeven = new ImageButton(this.context);
        RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(25.0F), this.dpConverter.toPixels(25.0F));
        p3.alignWithParent = true;
        p3.addRule(9);
        p3.addRule(15);
        this.optionViewSeven.setLayoutParams(p3);
        this.optionViewSeven.setContentDescription(this.stringResolver.getString("string_minus"));
        this.imageLoader.setButtonImages(this.optionViewSeven, minusNormalImageKey, minusPressImageKey, minusFocusImageKey, 25, 25);
        RelativeLayout seekBarRow = new RelativeLayout(this.context);
        LayoutParams rowParams = new LayoutParams(-1, this.dpConverter.toPixels(25.0F));
        rowParams.bottomMargin = this.dpConverter.toPixels(3.0F);
        seekBarRow.setLayoutParams(rowParams);
        // This row's bar carries field 4 of the advanced setting, range 0..20.
        int max = this.resolveMaxValue(4);
        this.brightnessBar = this.createProgressBar();
        this.brightnessBar.setMax(max);
        seekBarRow.addView(this.optionViewSeven);
        seekBarRow.addView(this.brightnessBar);
        seekBarRow.addView(this.optionViewThree);
        layout.addView(this.alphaLabel);
        layout.addView(seekBarRow);
        return layout;
    }

    private View createModulationRow() {
        LinearLayout layout = new LinearLayout(this.context);
        layout.setLayoutParams(new LayoutParams(-1, -1));
        layout.setOrientation(1);
        layout.setGravity(1);
        this.modulationValueText = new TextView(this.context);
        LayoutParams p1 = new LayoutParams(-1, -2);
        p1.topMargin = this.dpConverter.toPixels(5.0F);
        this.modulationValueText.setLayoutParams(p1);
        this.modulationValueText.setTextSize(0, this.dpConverter.toPixels(12.0F));
        this.modulationValueText.setGravity(3);
        this.modulationValueText.setTypeface(null, 1);
        this.modulationValueText.setPadding(this.dpConverter.toPixels(35.0F), 0, this.dpConverter.toPixels(35.0F), 0);
        this.modulationValueText.setTextColor(Color.rgb(86, 87, 91));
        this.modulationValueText.setText(this.stringResolver.getString("string_modulation"));
        this.optionViewFour = new ImageButton(this.context);
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(25.0F), this.dpConverter.toPixels(25.0F));
        p2.alignWithParent = true;
        p2.addRule(11);
        p2.addRule(15);
        this.optionViewFour.setLayoutParams(p2);
        this.optionViewFour.setContentDescription(this.stringResolver.getString("string_plus"));
        this.imageLoader.setButtonImages(this.optionViewFour, plusNormalImageKey, plusPressImageKey, plusFocusImageKey, 25, 25);
        this.optionViewEight = new ImageButton(this.context);
        RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(25.0F), this.dpConverter.toPixels(25.0F));
        p3.alignWithParent = true;
        p3.addRule(9);
        p3.addRule(15);
        this.optionViewEight.setLayoutParams(p3);
        this.optionViewEight.setContentDescription(this.stringResolver.getString("string_minus"));
        this.imageLoader.setButtonImages(this.optionViewEight, minusNormalImageKey, minusPressImageKey, minusFocusImageKey, 25, 25);
        RelativeLayout seekBarRow = new RelativeLayout(this.context);
        LayoutParams rowParams = new LayoutParams(-1, this.dpConverter.toPixels(25.0F));
        rowParams.bottomMargin = this.dpConverter.toPixels(3.0F);
        seekBarRow.setLayoutParams(rowParams);
        // This row's bar carries field 6 of the advanced setting, range 0..100.
        int max = this.resolveMaxValue(6);
        this.brightnessSeekBar = this.createProgressBar();
        this.brightnessSeekBar.setMax(max);
        seekBarRow.addView(this.optionViewEight);
        seekBarRow.addView(this.brightnessSeekBar);
        seekBarRow.addView(this.optionViewFour);
        layout.addView(this.modulationValueText);
        layout.addView(seekBarRow);
        return layout;
    }

    private SeekBar createProgressBar() {
        SeekBar bar = new SeekBar(this.context);
        // The bar is 190 dp wide and centered in its row (rules 14 and 15), between the minus and
        // plus buttons.
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(190.0F), -2);
        progressBarParams.alignWithParent = true;
        progressBarParams.addRule(14);
        progressBarParams.addRule(15);
        bar.setLayoutParams(progressBarParams);
        bar.setPadding(this.dpConverter.toPixels(10.0F), 0, this.dpConverter.toPixels(10.0F), 0);
        Drawable thumbDrawable = this.dpConverter.createSelectorDrawable(handleNormalImageKey, handlePressImageKey, handleFocusImageKey, 22, 22);
        bar.setThumb(thumbDrawable);
        // The fill drawable is created once and then shared by every bar built here. A change to
        // it shows on all of them.
        if(this.borderBackground == null) {
            this.borderBackground = new GradientDrawable();
            this.borderBackground.setColor(0);
            this.borderBackground.setCornerRadius(this.dpConverter.toPixels(4.5F));
        }

        // Gravity 3 (LEFT) with orientation 1 (horizontal) makes the clip layer reveal the fill
        // from the left in proportion to its level.
        ClipDrawable clip = new ClipDrawable(this.borderBackground, 3, 1);
        Drawable bgDrawable = this.dpConverter.createDrawable(progressBgImageKey, 190, 9);
        InsetDrawable inset = new InsetDrawable(bgDrawable, 0, 0, 0, 0);
        LayerDrawable progressDrawable = new LayerDrawable(new Drawable[]{inset, clip});
        bar.setProgressDrawable(progressDrawable);
        return bar;
    }

    protected GradientDrawable borderBackground;

private Button createResetButton() {
    this.actionButton = new Button(this.context);
    // The 40 dp height is divided by scale so the button keeps the same size after the converter
    // applies scale.
    LayoutParams p1 = new LayoutParams(-1, this.dpConverter.toPixels(40.0F / scale));
    p1.topMargin = this.dpConverter.toPixels(5.0F);
    p1.bottomMargin = this.dpConverter.toPixels(5.0F);
    this.actionButton.setLayoutParams(p1);
    this.imageLoader.setButtonBackground(this.actionButton, popupBtnNormalName, popupBtnPressName, popupBtnFocusName);
    // -16777216 is 0xFF000000, opaque black. Gravity 17 below centers the text.
    this.actionButton.setTextColor(-16777216);
    this.actionButton.setGravity(17);
    this.actionButton.setTextSize(0, this.dpConverter.toPixels(14.0F));
    this.actionButton.setText(this.stringResolver.getString("string_reset"));
    return this.actionButton;
}

    /**
     * The index is a field position in the 10-value advanced setting. Field 2 is capped at 12,
     * field 3 at 16, field 6 at 100, and every other field, including 4, at 20. These caps must
     * stay in step with the clamps in setSliderValues.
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

    private boolean isBeautifyName(String str) {
        return str != null && "com.samsung.android.sdk.pen.pen.preload.Beautify".equals(str);
    }

    /**
     * The index must be a valid position in penItems, or get throws.
     */
    private boolean isBeautifyAt(int index) {
        String str = this.penItems.get(index).getPenName();
        return str != null && "com.samsung.android.sdk.pen.pen.preload.Beautify".equals(str);
    }

    private boolean isChineseBrushName(String str) {
        return str != null && "com.samsung.android.sdk.pen.pen.preload.ChineseBrush".equals(str);
    }

    // The advanced setting is a ';'-separated list of 10 integers
    private int parseSettingField(String name, int index) {
        // The string is read only if it has exactly 10 fields. An empty or malformed string gives
        // 0 for every index. A field that is not an integer throws NumberFormatException.
        String[] values = name.split(";");
        return !name.isEmpty() && values.length == 10?Integer.parseInt(values[index]):0;
    }

    /**
     * A null array, or one whose length is not 10, gives 0 instead of throwing.
     */
    private int readArrayValue(int[] array, int index) {
        return array != null && array.length == 10?array[index]:0;
    }

    /**
     * Every value, the last included, is followed by ';'. For example {1,2,...,10} becomes
     * "1;2;...;10;". String.split drops the trailing empty piece, so parsing it back yields
     * exactly 10 fields. The array must hold at least 10 entries, or this throws.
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
        // penChangeCount is updated even when the string is rejected below. In that case the table
        // row keeps its earlier values, and later edits through updateAdvancedValue go to that
        // row.
        int modeIndex = this.modeToIndex(advancedSetting);
        String[] values = advancedSetting.split(";");
        this.penChangeCount = modeIndex;
        if(!advancedSetting.isEmpty() && values.length == 10) {
            for(int i = 0; i < 10; ++i) {
                this.penDefaultTable[modeIndex][i] = Integer.parseInt(values[i]);
            }
        }
    }

    private void applyAdvancedValues(String advancedSetting) {
        int sustenance = this.parseSettingField(advancedSetting, 2);
        int alpha = this.parseSettingField(advancedSetting, 3);
        int brightness = this.parseSettingField(advancedSetting, 4);
        int modulation = this.parseSettingField(advancedSetting, 6);
        this.setSliderValues(sustenance, alpha, brightness, modulation);
    }

    private void applyAdvancedArray(int[] values) {
        int sustenance = this.readArrayValue(values, 2);
        int alpha = this.readArrayValue(values, 3);
        int brightness = this.readArrayValue(values, 4);
        int modulation = this.readArrayValue(values, 6);
        this.setSliderValues(sustenance, alpha, brightness, modulation);
    }

    /**
     * Each value is clamped to the max its slider was built with by resolveMaxValue: field 2 to
     * 0..12, field 3 to 0..16, field 4 to 0..20, and field 6 to 0..100. A bar that has not been
     * created is skipped.
     */
    private void setSliderValues(int sustenance, int alpha, int brightness, int modulation) {
        // The clamped range 0..12 fits in a byte, so the cast below cannot overflow.
        byte adjustedSustenance = 12;
        if(12 < sustenance) {
            adjustedSustenance = 12;
        } else if(sustenance < 0) {
            adjustedSustenance = 0;
        } else {
            adjustedSustenance = (byte)sustenance;
        }

        if(16 < alpha) {
            alpha = 16;
        } else if(alpha < 0) {
            alpha = 0;
        }

        if(20 < brightness) {
            brightness = 20;
        } else if(brightness < 0) {
            brightness = 0;
        }

        if(100 < modulation) {
            modulation = 100;
        } else if(modulation < 0) {
            modulation = 0;
        }

        if(this.cursiveSeekBar != null) {
            this.cursiveSeekBar.setProgress(adjustedSustenance);
        }

        if(this.alphaSeekBar != null) {
            this.alphaSeekBar.setProgress(alpha);
        }

        if(this.brightnessBar != null) {
            this.brightnessBar.setProgress(brightness);
        }

        if(this.brightnessSeekBar != null) {
            this.brightnessSeekBar.setProgress(modulation);
        }

    }

    /**
     * The index must be a valid row of defaultPenSizeTable. Only fields 2, 3, 4 and 6 of the row
     * reach the sliders.
     */
    private void applyDefaultSize(int index) {
        int[] sizeValue = defaultPenSizeTable[index];
        this.applyAdvancedArray(sizeValue);
    }

    /**
     * If the selected pen is not loaded yet, one load by name is tried. If it is still missing,
     * nothing is copied or pushed to the view interface.
     */
    private void applyPenSettings() {
        if(this.penItems.get(this.selectedIndex).getPen() == null) {
            this.penManager.loadPen(this.context, this.currentPenInfo.name);
            if(this.penItems.get(this.selectedIndex).getPen() == null) {
                return;
            }
        }

        this.currentPenInfo.size = this.penItems.get(this.selectedIndex).getPen().getSize();
        // The advanced setting is read back only from pens reporting attribute 4. For other pens,
        // currentPenInfo keeps its previous string.
        if(this.penItems.get(this.selectedIndex).getPen().getPenAttribute(4)) {
            this.currentPenInfo.advancedSetting = this.penItems.get(this.selectedIndex).getPen().getAdvancedSetting();
        }

        if(this.viewInterface != null) {
            // The interface's own info object is filled with the current name, size, color and
            // advanced setting, then handed back. A null result is skipped.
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
     * This must run after applyAdvancedString, which selects the penDefaultTable row to edit. The
     * selected pen must already be loaded. Only pens reporting attribute 4 receive the rewritten
     * 10-field string.
     */
    private void updateAdvancedValue(int valueIndex, int value) {
        if(this.penItems.get(this.selectedIndex).getPen().getPenAttribute(4)) {
            this.penDefaultTable[this.penChangeCount][valueIndex] = value;
            String pencil = this.toSettingString(this.penDefaultTable[this.penChangeCount]);
            this.penItems.get(this.selectedIndex).getPen().setAdvancedSetting(pencil);
        }
    }

    private void refreshSizeBar(boolean applyAdvanced) {
        float minValue = this.penItems.get(this.selectedIndex).getPen().getMinSettingValue();
        float maxValue = this.penItems.get(this.selectedIndex).getPen().getMaxSettingValue();
        // canvasSize becomes the shorter side of the canvas. It falls back to 1080 when there is
        // no view interface or the reported side is 0, which also keeps the division below from
        // dividing by zero.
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

        // The size is scaled to a 360-unit reference against the shorter canvas side, and the bar
        // works in tenths. For example, size 30 on a 1080 canvas gives 30 * 360 / 1080 = 10; with
        // min 1 and max 20 the progress is round((10 - 1) * 10) = 90 of a max of 190.
        float newProgress = this.currentPenInfo.size * 360.0F / this.canvasSize;
        int penSizeProgress = Math.round((newProgress - minValue) * 10.0F);
        int penSizeMax = Math.round((maxValue - minValue) * 10.0F);
        // The max is set before the progress because SeekBar clamps progress to the current max,
        // and an older, smaller max would cut the new value.
        this.sizeBar.setMax(penSizeMax);
        this.sizeBar.setProgress(penSizeProgress);
        if(applyAdvanced) {
            this.applyAdvancedValues(this.currentPenInfo.advancedSetting);
        }

        this.penPreview.setPenName(this.currentPenInfo.name);
        this.penPreview.setPenSize(this.currentPenInfo.size);
        this.penPreview.setPenColor(this.currentPenInfo.color);
        this.penPreview.setAdvancedSetting(this.currentPenInfo.advancedSetting);
        this.penPreview.invalidate();
    }

    private ViewGroup createGradationLayout() {
        RelativeLayout layout = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(261.0F), this.dpConverter.toPixels(65.0F));
        p1.leftMargin = this.dpConverter.toPixels(34.0F);
        p1.rightMargin = this.dpConverter.toPixels(34.0F);
        // The 88 dp top margin places this row below the button row, which has a 3 dp top margin
        // and is 83 dp tall. With this row's 65 dp height, it ends at 153 dp of the 163 dp parent.
        p1.topMargin = this.dpConverter.toPixels(88.0F);
        layout.setLayoutParams(p1);
        this.colorController = this.createGradationView();
        layout.addView(this.colorController);
        return layout;
    }

    private ViewGroup createSliderLayout() {
        RelativeLayout layout = new RelativeLayout(this.context);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(-1, this.dpConverter.toPixels(163.0F)));
        this.layoutRowView = this.createGradationLayout();
        this.hintRow = this.createButtonRow();
        this.advancedSettingLayout = this.createPopupFrame();
        // Children added later draw on top, so the popup frame sits beneath the button row and the
        // gradation row.
        layout.addView(this.advancedSettingLayout);
        layout.addView(this.hintRow);
        layout.addView(this.layoutRowView);
        return layout;
    }
    
    private ViewGroup createButtonRow() {
        RelativeLayout layout = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(-1, this.dpConverter.toPixels(83.0F));
        p1.setMargins(this.dpConverter.toPixels(4.0F), this.dpConverter.toPixels(3.0F), this.dpConverter.toPixels(4.0F), 0);
        layout.setLayoutParams(p1);
        this.colorRow = new ImageButton(this.context);
        // Both arrow buttons are 27 x 83 dp. The right arrow is "next" and the left arrow (rule 9)
        // is "back", with the 261 dp palette centered between them.
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(27.0F), this.dpConverter.toPixels(83.0F));
        p2.alignWithParent = true;
        p2.addRule(11);
        p2.addRule(15);
        this.colorRow.setLayoutParams(p2);
        this.colorRow.setContentDescription(this.stringResolver.getString("string_next"));
        this.imageLoader.setButtonImages(this.colorRow, popupArrowRightNormalResName, popupArrowRightPressResName, popupArrowRightFocusResName, 27, 83);
        this.brushDivider = new ImageButton(this.context);
        p2 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(27.0F), this.dpConverter.toPixels(83.0F));
        p2.alignWithParent = true;
        p2.addRule(9);
        p2.addRule(15);
        this.brushDivider.setLayoutParams(p2);
        this.brushDivider.setContentDescription(this.stringResolver.getString("string_back"));
        this.imageLoader.setButtonImages(this.brushDivider, popupArrowLeftNormalResName, popupArrowLeftPressResName, popupArrowLeftFocusResName, 27, 83);
        this.colorPalette = this.createGradientBar();
        layout.addView(this.brushDivider);
        layout.addView(this.colorPalette);
        layout.addView(this.colorRow);
        return layout;
    }

    private ColorPalette createGradientBar() {
        // The palette is stored in listenerHolder as well as returned to the caller.
        this.listenerHolder = new ColorPalette(this.context, this.dpConverter.resources, scale);
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(this.dpConverter.toPixels(261.0F), -2);
        p1.alignWithParent = true;
        p1.addRule(14);
        p1.addRule(15);
        this.listenerHolder.setLayoutParams(p1);
        this.listenerHolder.setClickable(true);
        this.listenerHolder.setFocusable(true);
        return this.listenerHolder;
    }

    private ColorSlider createGradationView() {
        ColorSlider p1 = new ColorSlider(this.context, this.dpConverter.resources, scale);
        // The slider is 261 dp x 65 dp, matching the RelativeLayout that createGradationLayout
        // wraps around it.
        p1.setLayoutParams(new RelativeLayout.LayoutParams(this.dpConverter.toPixels(261.0F), this.dpConverter.toPixels(65.0F)));
        p1.setClickable(true);
        p1.setContentDescription(this.stringResolver.getString("string_gradation"));
        p1.setPadding(0, 0, 0, 0);
        return p1;
    }
}
