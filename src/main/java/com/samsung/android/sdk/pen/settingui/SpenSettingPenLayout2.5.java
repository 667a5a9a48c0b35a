package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

class SpenSettingPenLayout2 extends LinearLayout {

  protected static float scale = 1.0F;
  private static final String lineImageKey = (SpenSettingPenLayout2.resourcePrefix + "snote_popup_line");
  private static final String plusNormalImageKey = (SpenSettingPenLayout2.resourcePrefix + "snote_popup_progress_btn_plus_normal");
  private static final String plusPressImageKey = (SpenSettingPenLayout2.resourcePrefix + "snote_popup_progress_btn_plus_press");
  private static final String plusFocusImageKey = (SpenSettingPenLayout2.resourcePrefix + "snote_popup_progress_btn_plus_focus");
  private static final String minusNormalImageKey = (SpenSettingPenLayout2.resourcePrefix + "snote_popup_progress_btn_minus_normal");
  private static final String minusPressImageKey = (SpenSettingPenLayout2.resourcePrefix + "snote_popup_progress_btn_minus_press");
  private static final String minusFocusImageKey = (SpenSettingPenLayout2.resourcePrefix + "snote_popup_progress_btn_minus_focus");
  private static final String handleNormalImageKey = (SpenSettingPenLayout2.resourcePrefix + "progress_handle_normal");
  private static final String handlePressImageKey = (SpenSettingPenLayout2.resourcePrefix + "progress_handle_press");
  private static final String handleFocusImageKey = (SpenSettingPenLayout2.resourcePrefix + "progress_handle_focus");
  private static final String progressBgImageKey = (SpenSettingPenLayout2.resourcePrefix + "progress_bg");
  private static final String progressShadowImageKey = (SpenSettingPenLayout2.resourcePrefix + "progress_shadow");
  private static final String progressBgAlphaImageKey = (SpenSettingPenLayout2.resourcePrefix + "progress_bg_alpha");
  private static final String addImageKey = (SpenSettingPenLayout2.resourcePrefix + "snote_add");
  private static final String addPressImageKey = (SpenSettingPenLayout2.resourcePrefix + "snote_add_press");
  private static final String addDimImageKey = (SpenSettingPenLayout2.resourcePrefix + "snote_add_dim");
  protected View alphaIncreaseButton;
  protected View alphaDecreaseButton;
  protected ColorSlider colorController;
  protected View brushRow;
  protected View brushRowView;
  protected View sizeRow;
  protected View hintRow;
  protected View drawingRow;
  protected View brushContainerView;
  protected View addRow;
  protected View deleteRow;
  protected View advancedLayout;
  protected View advancedPanel;
  protected View closeRow;
  protected View sizeSmoothRow;
  protected View sizeSmoothDivider;
  protected TextView cursiveTextView;
  protected ArrayList<PenItem> penItems;
  protected int penCount;
  protected SeekBar cursiveSeekBar;
  protected View cursivePlusButton;
  protected View cursiveMinusButton;
  protected PenManager penManager;
  protected ViewGroup brushPanel;
  protected HorizontalScrollView presetScrollView;
  protected ViewGroup presetContainer;
  private Drawable penAlphaDrawable;
  protected TextView headerText;
  protected TextView alphaLabel2;
  protected RelativeLayout magicPenLayout;
  protected ViewGroup contentContainer;
  protected SeekBar alphaSeekBar2;
  protected SeekBar sizeBar;
  protected GradientDrawable alphaBackground;
  protected GradientDrawable alphaGradient;
  protected View sizePlusButton;
  protected View sizeMinusButton;
  protected int alphaValue2 = 255;
  protected int canvasSize = 1080;
  protected ArrayList<View> presetViews = new ArrayList<>();
  private int lastSelectedId;
  private int brushRowY;
  private boolean magicPenActive;
  private boolean advancedMode;
  private RelativeLayout brushRow2;
  private final View.OnTouchListener brushTouchListener;
  private final View.OnHoverListener brushHoverListener;
  protected DpConverter dpConverter;
  protected LayoutHelper stringResolver;
  private ButtonDrawableHelper imageLoader;
  protected Context context;
  protected RelativeLayout parentLayout;

  private View createFocusButton() {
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
   * it goes. presetViews must hold at least penCount views, and penAlphaDrawable must already
   * exist, so createAlphaSeekBar has to run first. An index outside 0..penCount-1 leaves every
   * preset deselected.
   */
  private void updateSelection(int selectedIndex) {
    for (int index = 0; index < penCount; ++index) {
      // This test does not depend on index, so the panel switch below runs on every pass of the
      // loop. Only the first pass changes magicPenActive; later passes see the updated flag.
      if (selectedIndex == this.penManager.getPenIndex("com.samsung.android.sdk.pen.pen.preload.MagicPen")) {
        this.magicPenLayout.setVisibility(View.VISIBLE);
        this.advancedPanel.setVisibility(View.GONE);
        if (!this.magicPenActive) {
          // brushRowY is only captured on the first entry into the magic pen, while the normal
          // layout is still showing.
          this.brushRowY = (int)this.brushRowView.getY();
        }

        // lastSelectedId holds a Y position here, the one recorded when the magic pen was last
        // left.
        this.showAdvancedPanel(this.lastSelectedId);
        this.magicPenActive = true;
        // The magic pen draws the alpha track with the current alpha. Every other pen resets it to
        // fully opaque (255).
        this.penAlphaDrawable.setAlpha(this.alphaValue2);
      } else {
        this.magicPenLayout.setVisibility(View.GONE);
        if (this.magicPenActive) {
          // Records where brushRowView sits at the moment of leaving the magic pen, for the next
          // showAdvancedPanel call.
          this.lastSelectedId = (int)this.brushRowView.getY();
        }

        this.advancedMode = false;
        this.penAlphaDrawable.setAlpha(255);

        this.advancedPanel.setVisibility(View.VISIBLE);
        // 99999 marks a position that has not been measured yet
        if (this.brushRowY == 99999) {
          // On the first pass the height is set to 428 dp, then the resulting row position is
          // stored.
          this.setPanelHeight2(this.dpConverter.toPx(428.0F));
          this.brushRowY = (int)this.brushRowView.getY();
        } else if (this.magicPenActive) {
          // When coming back from the magic pen, the height saved on entry is restored.
          this.setPanelHeight2(this.brushRowY);
        }

        this.magicPenActive = false;
      }

      if (selectedIndex == index) {
        this.presetViews.get(index).setSelected(true);
        // performClick runs the selected preset's own click handling; the other presets are only
        // deselected.
        this.presetViews.get(index).performClick();
      } else {
        this.presetViews.get(index).setSelected(false);
      }
    }

  }

  private ViewGroup buildBrushRow() {
    this.brushRow2 = new RelativeLayout(this.context);
    // The same params object is given to brushRow2 and presetContainer, so both start at 400 x 97
    // dp.
    RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(this.dpConverter.toPx(400.0F), this.dpConverter.toPx(97.0F));
    this.brushRow2.setLayoutParams(rowParams);
    this.presetContainer = new RelativeLayout(this.context);
    this.presetContainer.setLayoutParams(rowParams);
    this.penItems = this.penManager.getPenItems();
    int index = 0;

    RelativeLayout.LayoutParams layoutParams;
    for (PenItem penItem : this.penItems) {
      ImageButton imageButton = new ImageButton(this.context);
      String iconImageUri = penItem.getInfo().iconImageUri;
      String selectedIconImageUri = penItem.getInfo().selectedIconImageUri;
      String focusedIconImageUri = penItem.getInfo().focusedIconImageUri;
      // These literals are compared by content with equals. If the info still holds them, the
      // built-in brush images are used instead.
      String name = new String("iconImageUri");
      String selectedImageName = new String("selectedIconImageURI");
      String focusImageName = new String("uriInfo");
      if (name.equals(iconImageUri)) {
        iconImageUri = "snote_popup_pensetting_brush";
      }

      if (selectedImageName.equals(selectedIconImageUri)) {
        selectedIconImageUri = "snote_popup_pensetting_brush_select";
      }

      if (focusImageName.equals(focusedIconImageUri)) {
        focusedIconImageUri = "snote_popup_pensetting_brush_focus";
      }

      this.imageLoader.applyImages(imageButton, iconImageUri, selectedIconImageUri, focusedIconImageUri, 89, 89);
      this.brushRow2.setBackgroundColor(0);
      imageButton.setFocusable(true);
      // Ids start at 1000 in list order, hidden pens included. Each button can then anchor itself
      // to the right of id - 1.
      imageButton.setId(index + 1000);
      // Only these exact class names get a spoken description. Any other pen's button is left
      // without one.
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
        layoutParams.addRule(1, imageButton.getId() - 1);
        // The -26.5 dp margin overlaps each 89 dp button with the previous one, so buttons step by
        // 62.5 dp. With all pens visible, button k starts at 6 + 62.5k dp, for example 193.5 dp
        // for the fourth.
        layoutParams.leftMargin = this.dpConverter.toPx(-26.5F);
        this.brushRow2.addView(imageButton, layoutParams);
      } else {
        // The first button is pinned to the parent's left edge, 6 dp in.
        layoutParams.addRule(9);
        layoutParams.leftMargin = this.dpConverter.toPx(6.0F);
        this.brushRow2.addView(imageButton, layoutParams);
      }

      ++index;
    }

    // transparent overlay button that receives touch and hover events over the row
    ImageButton overlayButton = new ImageButton(this.context);
    // Added last and filling the row's width, this button lies above every pen button. It is not
    // focusable, so key focus still reaches the pen buttons.
    layoutParams = new RelativeLayout.LayoutParams(-1, this.dpConverter.toPx(89.0F));
    overlayButton.setFocusable(false);
    overlayButton.setBackgroundColor(0);
    overlayButton.setOnTouchListener(this.brushTouchListener);
    overlayButton.setOnHoverListener(this.brushHoverListener);
    this.brushRow2.addView(overlayButton, layoutParams);
    this.presetContainer.addView(this.brushRow2);
    this.presetScrollView = new HorizontalScrollView(this.context);
    // The 400 dp row sits in a scroll view inside a 329 dp panel, so the presets scroll sideways.
    this.presetScrollView.addView(this.presetContainer);
    this.presetScrollView.setFadingEdgeLength(0);
    this.presetScrollView.setHorizontalScrollBarEnabled(false);
    this.presetScrollView.setPadding(0, 0, 0, this.dpConverter.toPx(8.0F));
    this.brushPanel = new RelativeLayout(this.context);
    layoutParams = new RelativeLayout.LayoutParams(this.dpConverter.toPx(329.0F), this.dpConverter.toPx(97.0F));
    this.brushPanel.setLayoutParams(layoutParams);
    this.brushPanel.setPadding(0, 0, this.dpConverter.toPx(4.0F), 0);
    // The add button is added before the scroll view, so the scroll view is drawn over it.
    this.brushContainerView = this.createAddButton();
    this.brushPanel.addView(this.brushContainerView);
    this.brushPanel.addView(this.presetScrollView);
    return this.brushPanel;
  }

  private ViewGroup buildSizeControl() {
    RelativeLayout row = new RelativeLayout(this.context);
    row.setLayoutParams(new RelativeLayout.LayoutParams(-1, this.dpConverter.toPx(62.0F)));
    row.setPadding(0, 0, 0, this.dpConverter.toPx(5.0F));
    ImageView bottomLine = new ImageView(this.context);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, this.dpConverter.toPx(1.0F));
    lp.alignWithParent = true;
    lp.addRule(6);
    lp.addRule(14);
    lp.topMargin = this.dpConverter.toPx(0.5F);
    lp.leftMargin = this.dpConverter.toPx(2.0F);
    bottomLine.setLayoutParams(lp);
    this.imageLoader.applyImage(bottomLine, SpenSettingPenLayout2.lineImageKey);
    row.addView(bottomLine);
    this.sizePlusButton = new ImageButton(this.context);
    lp = new RelativeLayout.LayoutParams(this.dpConverter.toPx(36.0F), this.dpConverter.toPx(36.0F));
    lp.bottomMargin = this.dpConverter.toPx(5.0F);
    lp.alignWithParent = true;
    lp.addRule(11);
    lp.addRule(8);
    // setMargins replaces all four margins, including the bottomMargin set just above, so the 5 dp
    // bottom has to be repeated here.
    lp.setMargins(this.dpConverter.toPx(2.0F), 0, this.dpConverter.toPx(0.0F), this.dpConverter.toPx(5.0F));
    this.sizePlusButton.setLayoutParams(lp);
    this.sizePlusButton.setContentDescription(this.stringResolver.getString("string_plus"));
    this.imageLoader.applyImages(this.sizePlusButton, plusNormalImageKey, plusPressImageKey, plusFocusImageKey, 36, 36);
    this.sizeMinusButton = new ImageButton(this.context);
    lp = new RelativeLayout.LayoutParams(this.dpConverter.toPx(36.0F), this.dpConverter.toPx(36.0F));
    lp.bottomMargin = this.dpConverter.toPx(5.0F);
    lp.alignWithParent = true;
    lp.addRule(9);
    lp.addRule(8);
    // As for the plus button, setMargins overwrites bottomMargin, so its bottom value is the one
    // in force.
    lp.setMargins(this.dpConverter.toPx(0.0F), 0, this.dpConverter.toPx(2.0F), this.dpConverter.toPx(5.0F));
    this.sizeMinusButton.setLayoutParams(lp);
    this.sizeMinusButton.setContentDescription(this.stringResolver.getString("string_minus"));
    this.imageLoader.applyImages(this.sizeMinusButton, minusNormalImageKey, minusPressImageKey, minusFocusImageKey, 36, 36);
    this.sizeBar = this.createSizeSeekBar();
    this.headerText = new TextView(this.context);
    this.headerText.setTypeface(Typeface.SANS_SERIF, 1);
    this.headerText.setTextColor(Color.rgb(86, 87, 91));
    // Unit 0 is pixels, because the size has already been converted from dp.
    this.headerText.setTextSize(0, this.dpConverter.toPx(12.0F));
    lp = new RelativeLayout.LayoutParams(-2, this.dpConverter.toPx(13.0F));
    lp.addRule(4);
    this.headerText.setLayoutParams(lp);
    row.addView(this.headerText);
    // Children are drawn in add order: the label first, then the bar, then the plus and minus
    // buttons on top.
    row.addView(this.sizeBar);
    row.addView(this.sizePlusButton);
    row.addView(this.sizeMinusButton);
    return row;
  }

  private SeekBar createSizeSeekBar() {
    SeekBar seekBar = new SeekBar(this.context);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.dpConverter.toPx(229.0F), this.dpConverter.toPx(33.0F));
    params.setMargins(this.dpConverter.toPx(2.0F), 0, 0, this.dpConverter.toPx(5.0F));
    params.alignWithParent = true;
    params.addRule(14);
    params.addRule(8);
    seekBar.setLayoutParams(params);
    // The 15 dp padding on each side leaves 229 - 30 = 199 dp of track for the thumb to travel.
    seekBar.setPadding(this.dpConverter.toPx(15.0F), 0, this.dpConverter.toPx(15.0F), 0);
    // The range is 0..99, 100 steps.
    seekBar.setMax(99);
    Drawable thumbDrawable = this.dpConverter.createStateDrawable(handleNormalImageKey, handlePressImageKey, handleFocusImageKey, 33, 33);
    seekBar.setThumb(thumbDrawable);
    this.alphaBackground = new GradientDrawable();
    // The fill starts fully transparent and only shows once a colour is set on alphaBackground.
    this.alphaBackground.setColor(0);
    this.alphaBackground.setCornerRadius(this.dpConverter.toPx(7.0F));
    // Gravity 3 (left) with orientation 1 (horizontal) reveals the fill from the left edge in
    // proportion to the level.
    ClipDrawable clipDrawable = new ClipDrawable(this.alphaBackground, 3, 1);
    Drawable progressBgDrawable = this.dpConverter.createTrackDrawable(progressBgImageKey, 229, 12);
    Drawable shadowDrawable = this.dpConverter.createTrackDrawable(progressShadowImageKey, 229, 12);
    int padding = 0;
    InsetDrawable insetProgress = new InsetDrawable(progressBgDrawable, padding, padding, padding, padding);
    InsetDrawable insetShadow = new InsetDrawable(shadowDrawable, padding, padding, padding, padding);
    // No layer ids are set, so the level derived from progress is passed to every layer. Only the
    // clip layer changes with it. Layer order is background, shadow, then fill on top.
    LayerDrawable progressSetting = new LayerDrawable(new Drawable[] { insetProgress, insetShadow, clipDrawable });

    seekBar.setProgressDrawable(progressSetting);
    // Marks the bar selected on ACTION_DOWN (0) and clears it on ACTION_UP (1). Returning false
    // lets SeekBar still handle the touch itself.
    seekBar.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
          case 0:
            seekBar.setSelected(true);
            break;
          case 1:
            seekBar.setSelected(false);
        }
        return false;
      }
    });
    return seekBar;
  }

  private ViewGroup buildAlphaControl() {
    RelativeLayout row = new RelativeLayout(this.context);
    row.setLayoutParams(new RelativeLayout.LayoutParams(-1, this.dpConverter.toPx(62.0F)));
    row.setPadding(0, 0, 0, this.dpConverter.toPx(5.0F));
    ImageView bottomLine = new ImageView(this.context);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, this.dpConverter.toPx(1.0F));
    lp.alignWithParent = true;
    lp.addRule(6);
    lp.addRule(14);
    lp.topMargin = this.dpConverter.toPx(0.5F);
    lp.leftMargin = this.dpConverter.toPx(2.0F);
    bottomLine.setLayoutParams(lp);
    this.imageLoader.applyImage(bottomLine, SpenSettingPenLayout2.lineImageKey);
    row.addView(bottomLine);
    this.alphaIncreaseButton = new ImageButton(this.context);
    lp = new RelativeLayout.LayoutParams(this.dpConverter.toPx(36.0F), this.dpConverter.toPx(36.0F));
    lp.bottomMargin = this.dpConverter.toPx(5.0F);
    lp.alignWithParent = true;
    lp.addRule(11);
    lp.addRule(8);
    lp.setMargins(this.dpConverter.toPx(2.0F), 0, this.dpConverter.toPx(0.0F), this.dpConverter.toPx(5.0F));
    this.alphaIncreaseButton.setLayoutParams(lp);
    this.alphaIncreaseButton.setContentDescription(this.stringResolver.getString("string_plus"));
    this.imageLoader.applyImages(this.alphaIncreaseButton, plusNormalImageKey, plusPressImageKey, plusFocusImageKey, 36, 36);
    this.alphaDecreaseButton = new ImageButton(this.context);
    lp = new RelativeLayout.LayoutParams(this.dpConverter.toPx(36.0F), this.dpConverter.toPx(36.0F));
    lp.bottomMargin = this.dpConverter.toPx(5.0F);
    lp.alignWithParent = true;
    lp.addRule(9);
    lp.addRule(8);
    lp.setMargins(this.dpConverter.toPx(0.0F), 0, this.dpConverter.toPx(2.0F), this.dpConverter.toPx(5.0F));
    this.alphaDecreaseButton.setLayoutParams(lp);
    this.alphaDecreaseButton.setContentDescription(this.stringResolver.getString("string_minus"));
    this.imageLoader.applyImages(this.alphaDecreaseButton, minusNormalImageKey, minusPressImageKey, minusFocusImageKey, 36, 36);
    this.alphaSeekBar2 = this.createAlphaSeekBar();
    this.alphaLabel2 = new TextView(this.context);
    this.alphaLabel2.setTypeface(Typeface.SANS_SERIF, 1);
    this.alphaLabel2.setTextColor(Color.rgb(86, 87, 91));
    this.alphaLabel2.setTextSize(0, this.dpConverter.toPx(12.0F));
    lp = new RelativeLayout.LayoutParams(-2, this.dpConverter.toPx(13.0F));
    lp.addRule(4);
    this.alphaLabel2.setLayoutParams(lp);
    row.addView(this.alphaLabel2);
    row.addView(this.alphaSeekBar2);
    row.addView(this.alphaIncreaseButton);
    row.addView(this.alphaDecreaseButton);
    return row;
  }

  private SeekBar createAlphaSeekBar() {
    SeekBar seekBar = new SeekBar(this.context);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.dpConverter.toPx(229.0F), this.dpConverter.toPx(33.0F));
    params.setMargins(this.dpConverter.toPx(2.0F), 0, 0, this.dpConverter.toPx(5.0F));
    params.alignWithParent = true;
    params.addRule(14);
    params.addRule(8);
    seekBar.setLayoutParams(params);
    seekBar.setPadding(this.dpConverter.toPx(15.0F), 0, this.dpConverter.toPx(15.0F), 0);
    // Same 0..99 range as the size bar.
    seekBar.setMax(99);
    Drawable thumbDrawable = this.dpConverter.createStateDrawable(handleNormalImageKey, handlePressImageKey, handleFocusImageKey, 33, 33);
    seekBar.setThumb(thumbDrawable);
    this.alphaGradient = new GradientDrawable();
    this.alphaGradient.setColor(0);
    this.alphaGradient.setCornerRadius(this.dpConverter.toPx(7.0F));
    ClipDrawable clipDrawable = new ClipDrawable(this.alphaGradient, 3, 1);
    Drawable shadowDrawable = this.dpConverter.createTrackDrawable(progressShadowImageKey, 229, 12);
    // Kept as a field so updateSelection can change this track's alpha when the pen changes.
    this.penAlphaDrawable = this.dpConverter.createTrackDrawable(progressBgAlphaImageKey, 229, 12);
    int padding = 0;
    InsetDrawable insetShadow = new InsetDrawable(shadowDrawable, padding, padding, padding, padding);
    InsetDrawable insetProgress = new InsetDrawable(this.penAlphaDrawable, padding, padding, padding, padding);
    // Unlike the size bar, the shadow goes at the bottom here, with the alpha track above it and
    // the fill on top.
    LayerDrawable alphaSettingDrawable = new LayerDrawable(new Drawable[] { insetShadow, insetProgress, clipDrawable });

    seekBar.setProgressDrawable(alphaSettingDrawable);
    // Same pressed-state handling as the size bar; the touch still reaches SeekBar.
    seekBar.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
          case 0:
            seekBar.setSelected(true);
            break;
          case 1:
            seekBar.setSelected(false);
        }
        return false;
      }
    });
    return seekBar;
  }

  private View buildContentLayout() {
    LinearLayout layout = new LinearLayout(this.context);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
    layout.setLayoutParams(layoutParams);
    // Orientation 1 is vertical, so the rows stack top to bottom in the order added.
    layout.setOrientation(1);
    layout.addView(this.buildCursiveRow());
    layout.addView(this.createAdvancedRow());
    layout.addView(this.createLayoutRow());
    layout.addView(this.createCloseRow());
    layout.addView(this.createBrushModeButton());
    return layout;
  }

  private View buildCursiveRow() {
    LinearLayout container = new LinearLayout(this.context);
    LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(-1, -1);
    container.setLayoutParams(fillParams);
    container.setOrientation(1);
    // Gravity 1 centres the children horizontally.
    container.setGravity(1);
    this.cursiveTextView = new TextView(this.context);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
    labelParams.topMargin = this.dpConverter.toPx(5.0F);
    this.cursiveTextView.setLayoutParams(labelParams);
    this.cursiveTextView.setTextSize(0, this.dpConverter.toPx(12.0F));
    this.cursiveTextView.setGravity(3);
    // A null typeface with style 1 gives the default font in bold.
    this.cursiveTextView.setTypeface((Typeface)null, 1);
    this.cursiveTextView.setPadding(this.dpConverter.toPx(35.0F), 0, this.dpConverter.toPx(35.0F), 0);
    this.cursiveTextView.setTextColor(Color.rgb(86, 87, 91));
    this.cursiveTextView.setText(this.stringResolver.getString("string_cursive"));
    this.cursivePlusButton = new ImageButton(this.context);
    RelativeLayout.LayoutParams plusLayoutParams = new RelativeLayout.LayoutParams(this.dpConverter.toPx(25.0F), this.dpConverter.toPx(25.0F));
    plusLayoutParams.alignWithParent = true;
    plusLayoutParams.addRule(11);
    plusLayoutParams.addRule(15);
    this.cursivePlusButton.setLayoutParams(plusLayoutParams);
    this.cursivePlusButton.setContentDescription(this.stringResolver.getString("string_plus"));
    this.imageLoader.applyImages(this.cursivePlusButton, plusNormalImageKey, plusPressImageKey, plusFocusImageKey, 25, 25);
    this.cursiveMinusButton = new ImageButton(this.context);
    RelativeLayout.LayoutParams minusLayoutParams = new RelativeLayout.LayoutParams(this.dpConverter.toPx(25.0F), this.dpConverter.toPx(25.0F));
    minusLayoutParams.alignWithParent = true;
    minusLayoutParams.addRule(9);
    minusLayoutParams.addRule(15);
    this.cursiveMinusButton.setLayoutParams(minusLayoutParams);
    this.cursiveMinusButton.setContentDescription(this.stringResolver.getString("string_minus"));
    this.imageLoader.applyImages(this.cursiveMinusButton, minusNormalImageKey, minusPressImageKey, minusFocusImageKey, 25, 25);
    RelativeLayout seekRow = new RelativeLayout(this.context);
    LinearLayout.LayoutParams seekRowParams = new LinearLayout.LayoutParams(-1, this.dpConverter.toPx(25.0F));
    seekRowParams.bottomMargin = this.dpConverter.toPx(3.0F);
    seekRow.setLayoutParams(seekRowParams);
    // The maximum is applied after createCursiveSeekBar returns, so this value is the one in
    // force.
    int maxValue = this.resolveSeekMax(2);
    this.cursiveSeekBar = this.createCursiveSeekBar();
    this.cursiveSeekBar.setMax(maxValue);
    seekRow.addView(this.cursiveMinusButton);
    seekRow.addView(this.cursiveSeekBar);
    seekRow.addView(this.cursivePlusButton);
    container.addView(this.cursiveTextView);
    container.addView(seekRow);
    ImageView topLine = new ImageView(this.context);
    RelativeLayout.LayoutParams topLineParams = new RelativeLayout.LayoutParams(-1, this.dpConverter.toPx(1.0F));
    topLineParams.alignWithParent = true;
    topLineParams.addRule(6);
    topLine.setLayoutParams(topLineParams);
    // The margin is set after setLayoutParams, but on the same params object, so it still applies
    // at layout.
    topLineParams.leftMargin = this.dpConverter.toPx(1.0F);
    this.imageLoader.applyImage(topLine, SpenSettingPenLayout2.lineImageKey);
    RelativeLayout wrapper = new RelativeLayout(this.context);
    wrapper.setLayoutParams(fillParams);
    // The line is added before the content, so the content is drawn over it.
    wrapper.addView(topLine);
    wrapper.addView(container);
    return wrapper;
  }

}
