package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import java.util.ArrayList;
import java.util.List;

class SpenSettingPenLayout2 extends LinearLayout {
    protected static float scale = 1.0F;

    private static final String popupBgExpandKey;

    private static final String popupHandlerKey;

    protected Switch beautifySwitch;

    protected View brushModeRow;

    protected View brushRowView;

    protected View extraRow;

    protected TextView modulationValueText;

    protected int defaultValue = 0;

    private boolean fixedHeightMode;

    private boolean advancedMode;

    protected int advancedBaseHeight = -2;

    protected int advancedHeightDelta = 0;

    protected Context context;

    private boolean advancedEnabled;

    protected RelativeLayout parentLayout;

    protected DpConverter dpConverter;

    protected LayoutHelper stringResolver;

    private ButtonDrawableHelper imageLoader;

    protected SpenSettingPenInfo currentPenInfo;

    protected List<SpenSettingPenInfo> penInfos;

    protected PenManager penManager;

    protected SpenSettingViewInterface viewInterface = null;

    protected Rect bounds;

    protected int canvasSize = 1080;

    protected ArrayList<View> presetViews = new ArrayList<View>();

    protected View sizeMinusButton;

    protected SeekBar sizeBar;

    protected SeekBar alphaSeekBar2;

    protected AdvancedPanel colorPanel;

    protected SeekBar brightnessSeekBar;

    protected SeekBar alphaSeekBar;

    protected SeekBar cursiveSeekBar;

    protected PenPreviewView penPreview;

    protected View colorRow;

    protected View advancedLayout;

    protected int penCount;

    protected SeekBar brightnessBar;

    private View advancedHint;

    protected TextView alphaText;

    protected View bottomBarView;

    protected RelativeLayout bodyLayout;

    protected ColorPalette colorPalette;

    protected HorizontalScrollView presetScrollView;

    protected GradientDrawable borderBackground;

    protected View advancedPanel;

    protected View advancedSettingLayout;

    private final View.OnHoverListener hoverBlockListener;

    protected int alphaValue2 = 255;

    protected ArrayList<PenItem> penItems;

    protected GradientDrawable alphaBackground;

    protected GradientDrawable alphaGradient;

    protected TextView emptyView;

    protected ImageView handleImage;

    protected ImageView dividerImage;

    private int bottomInset;

    protected int maxCount;

    protected int minCount;

    protected GridView presetGrid;

    protected ArrayList<ImageButton> colorButtons;

    protected int selectedIndex = 0;

    protected int lastVisibility = 0;

    private int rotation = 1;

    static {
        // Both resource names are built once, when the class loads.
        popupBgExpandKey = SpenSettingPenLayout2.resourcePrefix + "snote_popup_bg_expand";
        popupHandlerKey = SpenSettingPenLayout2.resourcePrefix + "snote_popup_handler";
    }

    /**
     * Pulls the panel back inside bounds using its 250x163dp size. For example, bounds 1080px wide
     * and a 750px panel give leftMargin 330. A negative result becomes 0, so a panel wider than
     * bounds sits at the left edge. The right and bottom checks run after the left and top resets
     * and can overwrite them.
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
     * Sets panel heights and row visibility for the named pen. The beautify-row path applies only
     * when advanced settings are enabled, beautify is available and the current pen is Beautify or
     * ChineseBrush. Every other case takes the first branch and returns.
     */
    protected void updatePenSelection(String penName) {
        int selectedIndex;

        // An unset manager or item list, or a pen name the manager does not know (index -1),
        // leaves the layout untouched.
        if (penManager == null || penItems == null) return;
        selectedIndex = penManager.getPenIndex(penName);
        if (selectedIndex == -1) return;

        if (penItems.get(selectedIndex).getPen() == null) {
            penManager.loadPen(context, currentPenInfo.name);
            if (penItems.get(selectedIndex).getPen() == null) return;
        }

        if ((!isBeautifyPen(currentPenInfo.name) && !isChineseBrushPen(currentPenInfo.name)) || !advancedEnabled || !isBeautifyAvailable()) {
            if (penItems.get(selectedIndex).getPen().getPenAttribute(1)) {
                if (advancedLayout.getVisibility() == View.VISIBLE) {
                    if (extraRow.getVisibility() == View.VISIBLE) {
                        setBeautifyRowVisible(false);
                        setExtraRowVisible(false);
                    }
                    setPanelHeight2(advancedBaseHeight);
                } else {
                    advancedLayout.setVisibility(View.VISIBLE);
                    if (extraRow.getVisibility() == View.VISIBLE) {
                        setBeautifyRowVisible(false);
                        setExtraRowVisible(false);
                    }
                    // An advancedBaseHeight of 0 or less (it starts at -2) means no height has
                    // been settled yet, so the 428dp default is requested.
                    if (advancedBaseHeight <= 0) {
                        setPanelHeight2(dpConverter.toPixels(428f));
                    } else if (advancedBaseHeight >= dpConverter.toPixels(366f)) {
                        // The height grows by 62dp only when defaultValue leaves room for it plus
                        // 41dp and the strip. Otherwise it changes only when lastVisibility is
                        // GONE, and the raw 1000px request is clamped down by setPanelHeight2.
                        if (defaultValue > advancedBaseHeight + dpConverter.toPixels(41f + 1f / scale + 62f)) {
                            setPanelHeight2(advancedBaseHeight + dpConverter.toPixels(62f));
                        } else if (lastVisibility == View.GONE) {
                            setPanelHeight2(1000);
                        }
                    }
                }
            } else {
                if (advancedLayout.getVisibility() == View.GONE && extraRow.getVisibility() == View.GONE) {
                    setBeautifyRowVisible(false);
                    setExtraRowVisible(false);
                    setPanelHeight2(advancedBaseHeight);
                } else {
                    advancedLayout.setVisibility(View.GONE);
                    setBeautifyRowVisible(false);
                    setExtraRowVisible(false);
                    if (advancedBaseHeight <= 0) {
                        setPanelHeight2(dpConverter.toPixels(366f));
                    } else {
                        setPanelHeight2(advancedBaseHeight);
                    }
                }
            }
            return;
        }

        boolean isBeautifyPen = isBeautifyPen(currentPenInfo.name);
        if (beautifySwitch.isChecked() != isBeautifyPen) {
            beautifySwitch.setChecked(isBeautifyPen);
        }
        setBeautifyRowVisible(true);

        if (brushModeRow.getVisibility() != View.VISIBLE) {
            if (isBeautifyPen) {
                setBeautifyControlsEnabled(true);
            }
            setBrushModeRowVisible(isBeautifyPen);
        }

        if (isBeautifyPen) {
            updateBeautifySettings(currentPenInfo.advancedSetting);
            updateBeautifyPreview(currentPenInfo.advancedSetting);
        }

        if (advancedLayout.getVisibility() == View.VISIBLE) {
            advancedLayout.setVisibility(View.GONE);
        }

        if (isBeautifyPen) {
            // The values -2 and 0 mark an unset height and are excluded here, so they take the
            // else branch with the 504dp size.
            if ((advancedBaseHeight - dpConverter.toPixels(1f / scale)) < dpConverter.toPixels(366f)
                    && advancedBaseHeight != -2
                    && advancedBaseHeight != 0) {

                LinearLayout.LayoutParams penLayoutParams = new LinearLayout.LayoutParams(-1, advancedBaseHeight);
                bodyLayout.setLayoutParams(penLayoutParams);
                RelativeLayout.LayoutParams beautifyParams = new RelativeLayout.LayoutParams(-1, dpConverter.toPixels(1f / scale));
                beautifyParams.setMargins(0, advancedBaseHeight - dpConverter.toPixels(1f / scale), 0, 0);
                brushRowView.setLayoutParams(beautifyParams);
                setPanelHeight2(dpConverter.toPixels(504f));
            } else {
                int brushModeVisibleHeight = dpConverter.toPixels(504f);
                int brushModeHiddenHeight = brushModeVisibleHeight - dpConverter.toPixels(1f / scale);
                // When the parent is shorter than 504dp, the body shrinks to the parent height
                // minus 41dp, and the strip moves up with it.
                if (parentLayout.getHeight() > 0 && parentLayout.getHeight() < brushModeVisibleHeight) {
                    brushModeVisibleHeight = parentLayout.getHeight() - dpConverter.toPixels(41f);

                    brushModeHiddenHeight = brushModeVisibleHeight - dpConverter.toPixels(1f / scale);
                }
                LinearLayout.LayoutParams penLayoutParams = new LinearLayout.LayoutParams(-1, brushModeVisibleHeight);
                bodyLayout.setLayoutParams(penLayoutParams);
                RelativeLayout.LayoutParams beautifyBottomParams = new RelativeLayout.LayoutParams(-1, brushModeVisibleHeight - dpConverter.toPixels(130f));
                bottomBarView.setLayoutParams(beautifyBottomParams);

                RelativeLayout.LayoutParams beautifyParams = new RelativeLayout.LayoutParams(-1, dpConverter.toPixels(1f / scale));
                beautifyParams.setMargins(0, brushModeHiddenHeight, 0, 0);
                brushRowView.setLayoutParams(beautifyParams);

                // Stores the fitted height so later calls start from it.
                advancedBaseHeight = brushModeVisibleHeight;
                setPanelHeight2(dpConverter.toPixels(504f));
            }
        } else if ((advancedBaseHeight - dpConverter.toPixels(1f / scale)) >= dpConverter.toPixels(366f)
                || advancedBaseHeight == -2
                || advancedBaseHeight == 0) {
            int penLayoutVisibleHeight = dpConverter.toPixels(428f + 1f / scale);
            int penLayoutHiddenHeight = penLayoutVisibleHeight - dpConverter.toPixels(1f / scale);
            LinearLayout.LayoutParams penLayoutParams = new LinearLayout.LayoutParams(-1, -2);
            bodyLayout.setLayoutParams(penLayoutParams);
            if (parentLayout.getHeight() > 0 && parentLayout.getHeight() < penLayoutVisibleHeight) {
                penLayoutVisibleHeight = parentLayout.getHeight() - dpConverter.toPixels(41f);
                penLayoutHiddenHeight = penLayoutVisibleHeight - dpConverter.toPixels(1f / scale);
            }
            RelativeLayout.LayoutParams bottomBarParams = new RelativeLayout.LayoutParams(-1, penLayoutVisibleHeight);
            bottomBarView.setLayoutParams(bottomBarParams);

            RelativeLayout.LayoutParams beautifyParams = new RelativeLayout.LayoutParams(-1, dpConverter.toPixels(1f / scale));
            beautifyParams.setMargins(0, penLayoutHiddenHeight, 0, 0);
            brushRowView.setLayoutParams(beautifyParams);
            setPanelHeight2(dpConverter.toPixels(428f));
        }
    }

    /**
     * A grid count of 0 or less hides the grid and shows emptyView. With no grid, nothing changes.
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
     * Handles a tap on a preset pen view by updating currentPenInfo, the pen, the size and alpha
     * bars, the palette and the preview, and then the panel height.
     */
    private void selectPenView(View penView) {
        float minSize;
        float maxSize;

        // Does nothing until currentPenInfo exists, or when the pen manager has no ChineseBrush.
        if (currentPenInfo == null) return;

        int chineseBrushIndex = penManager.getPenIndex("com.samsung.android.sdk.pen.pen.preload.ChineseBrush");
        if (chineseBrushIndex == -1) return;

        boolean isChineseBrush = false;

        for (int i = 0; i < penCount; i++) {
            boolean pass;
            // The slot check only runs when no preset view exists at this index
            if ((presetViews.size() > i && presetViews.get(i) != null) || (isChineseBrush = isBeautifyIndex(i))) {
                pass = true;
            } else {
                pass = false;
            }
            if (!pass) continue;

            if (isChineseBrush) {
                presetViews.get(chineseBrushIndex).setSelected(false);
            } else {
                presetViews.get(i).setSelected(false);
            }

            if (presetViews.size() <= i || !penView.equals(presetViews.get(i))) continue;

            selectedIndex = i;
            // With the beautify switch on, choosing the ChineseBrush slot selects the Beautify pen
            // instead, and everything below uses the redirected index.
            if (chineseBrushIndex == selectedIndex && beautifySwitch.isChecked()) {
                selectedIndex = penManager.getPenIndex("com.samsung.android.sdk.pen.pen.preload.Beautify");
            }
            currentPenInfo.name = penItems.get(selectedIndex).getClassName();
            // Pens are loaded on demand. If loading still leaves no pen, this slot is skipped and
            // the loop continues.
            if (penItems.get(selectedIndex).getPen() == null) {
                penManager.loadPen(context, currentPenInfo.name);
                if (penItems.get(selectedIndex).getPen() == null) continue;
            }
            // Stored penInfos seed the pen only the first time it is selected (preset not yet
            // applied) and only when the item has a non-empty class name. After that, the pen's
            // own color and size are used.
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

            // canvasSize is the shorter canvas side. A value of 0, or no view interface, falls
            // back to 1080, so the divisions by canvasSize below never divide by zero.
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
            // Size limits scale with the shorter canvas side over a 360 reference. With canvasSize
            // 1080 and maxSize 12, the cap is 1080*12/360 = 36. The minimum check runs second, so
            // it wins if the two limits cross.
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

                updateAdvancedSetting(currentPenInfo.advancedSetting);
            }
            if (viewInterface != null) {
                viewInterface.setPenSettingInfo(currentPenInfo);
            }
            float size = currentPenInfo.size;
            // The bar works in tenths of the setting unit. With min 1 and max 12, the bar max is
            // 110, and size 36 on a 1080 canvas maps to (36*360/1080 - 1)*10 = 110.
            sizeBar.setMax(Math.round((maxSize - minSize) * 10));
            currentPenInfo.size = size;
            int progress = Math.round((currentPenInfo.size * 360 / canvasSize - minSize) * 10);
            sizeBar.setProgress(progress);

            if (penItems.get(selectedIndex).getPen().getPenAttribute(1)) {
                // The top color byte maps to the 0..99 bar, so 0x80 (128) gives round(128/255*99)
                // = 50. The background gets the same color forced fully opaque.
                alphaValue2 = (currentPenInfo.color >> 24) & 0xFF;
                alphaSeekBar2.setProgress(Math.round(((float) alphaValue2 / 255) * 99));
                alphaGradient.setColor(currentPenInfo.color);
                alphaBackground.setColor((currentPenInfo.color & 0x00FFFFFF) | 0xFF000000);

            } else {
                alphaBackground.setColor(currentPenInfo.color);
                borderBackground.setColor(currentPenInfo.color);
                cursiveSeekBar.invalidate();
                brightnessBar.invalidate();
                alphaSeekBar.invalidate();
                brightnessSeekBar.invalidate();
            }
            alphaBackground.setAlpha(255);

            colorPalette.setColor(currentPenInfo.color);

            penPreview.setPenName(currentPenInfo.name);
            penPreview.setStrokeSize(currentPenInfo.size);
            penPreview.setStrokeColor(currentPenInfo.color);
            penPreview.setAdvancedSetting(currentPenInfo.advancedSetting);
            penPreview.invalidate();
            if (!isBeautifyPen(currentPenInfo.name) && penItems.get(selectedIndex).getPen().getPenAttribute(4)) {
                advancedHint.setVisibility(View.VISIBLE);
            } else {
                advancedHint.setVisibility(View.GONE);
            }

            // Index 0 scrolls the preset strip back to the start, and index 5 scrolls it to 55dp.
            if (selectedIndex == 0) {
                animateScroll(10, presetScrollView.getScrollX(), 0f);
            }
            if (selectedIndex == 5) {
                animateScroll(10, (float) presetScrollView.getScrollX(), (float) dpConverter.toPixels(55f));
            }
        }

        // This runs after the loop so the height logic sees the pen chosen above. penView is
        // marked selected last because the loop cleared the selection on every slot.
        updatePenSelection(currentPenInfo.name);

        adjustHeight();

        penView.setSelected(true);
    }

    private void showAdvancedPanel(int colorValue) {
        advancedMode = true;
        advancedPanel.setVisibility(View.GONE);
        advancedLayout.setVisibility(View.VISIBLE);
        alphaBackground.setColor(Color.TRANSPARENT);
        alphaGradient.setColor(Color.TRANSPARENT);
        // 99999 requests the 267dp default. Any other value is passed on as a pixel height, which
        // setPanelHeight2 still clamps.
        if (colorValue == 99999) {
            setPanelHeight2(dpConverter.toPixels(267f));
        } else {
            setPanelHeight2(colorValue);
        }
    }

    /**
     * Clamps a requested pixel height through caps that depend on the mode, then on the screen,
     * then a floor. A negative request becomes the mode's maximum only in the advanced-visible and
     * plain branches.
     */
    private void setPanelHeight2(int heightValue) {
        // In advanced mode, unless fixedHeightMode is set, a request above 267dp is cut to 267dp.
        // Later steps can lower it further, or raise it only as far as the 105dp floor.
        if (advancedMode && !fixedHeightMode && heightValue > dpConverter.toPixels(267f)) {
            heightValue = dpConverter.toPixels(267f);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(-1, -2);
            bottomBarView.setLayoutParams(params1);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(-1, -2);
            params2.setMargins(0, dpConverter.toPixels(428f), 0, 0);
            brushRowView.setLayoutParams(params2);
        }

        if (advancedLayout.getVisibility() == View.VISIBLE) {
            if (heightValue < 0) {
                heightValue = dpConverter.toPixels(428 - bottomInset);
            }
            if (heightValue > dpConverter.toPixels(428 - bottomInset)) {
                heightValue = dpConverter.toPixels(428 - bottomInset);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(-1, -2);
                bottomBarView.setLayoutParams(params1);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(-1, -2);
                params2.setMargins(0, dpConverter.toPixels(428 - bottomInset), 0, 0);
                brushRowView.setLayoutParams(params2);
            }
        } else if (advancedEnabled && isBeautifyAvailable() && (isBeautifyPen(currentPenInfo.name) || isChineseBrushPen(currentPenInfo.name))) {
            if (isBeautifyPen(currentPenInfo.name)) {
                int totalHeight = dpConverter.toPixels(504f);
                int paddingHeight = totalHeight - dpConverter.toPixels(1f / scale);
                if (parentLayout.getHeight() > 0 && parentLayout.getHeight() < totalHeight) {
                    totalHeight = parentLayout.getHeight() - dpConverter.toPixels(41f);
                    paddingHeight = totalHeight - dpConverter.toPixels(1f / scale);
                }
                // The strip is moved to the fitted position only when the request exceeds it, and
                // the request is then cut to that position.
                if (heightValue > paddingHeight) {
                    RelativeLayout.LayoutParams wideParams = new RelativeLayout.LayoutParams(-1, -2);
                    wideParams.setMargins(0, paddingHeight, 0, 0);
                    brushRowView.setLayoutParams(wideParams);
                    RelativeLayout.LayoutParams normalParams = new RelativeLayout.LayoutParams(-1, totalHeight);
                    bottomBarView.setLayoutParams(normalParams);
                    heightValue = paddingHeight;
                }
            } else {
                if (heightValue > dpConverter.toPixels(417f + 1f / scale) - dpConverter.toPixels(1f / scale)) {
                    heightValue = dpConverter.toPixels(417f + 1f / scale) - dpConverter.toPixels(1f / scale);
                    RelativeLayout.LayoutParams wideParams = new RelativeLayout.LayoutParams(-1, -2);
                    wideParams.setMargins(0, heightValue, 0, 0);
                    brushRowView.setLayoutParams(wideParams);
                    RelativeLayout.LayoutParams normalParams = new RelativeLayout.LayoutParams(-1, -2);
                    bottomBarView.setLayoutParams(normalParams);
                }
            }
        } else {
            if (heightValue < 0) {
                heightValue = dpConverter.toPixels(366 - bottomInset);
            }
            if (heightValue > dpConverter.toPixels(366 - bottomInset)) {
                heightValue = dpConverter.toPixels(366 - bottomInset);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(-1, -2);
                bottomBarView.setLayoutParams(params1);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(-1, -2);
                params2.setMargins(0, dpConverter.toPixels(365f), 0, 0);
                brushRowView.setLayoutParams(params2);
            }
        }
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int screenHeight = screenSize.y;
        int screenWidth = screenSize.x;
        // The parent's size replaces the display size only when it is not larger. A parent not yet
        // laid out reports 0, and the > 0 checks below then skip the screen clamps.
        if (parentLayout.getHeight() <= screenHeight) {
            screenHeight = parentLayout.getHeight();
        }
        if (parentLayout.getWidth() <= screenWidth) {
            screenWidth = parentLayout.getWidth();
        }
        if (screenHeight > 0 && heightValue > screenHeight) {
            heightValue = screenHeight - dpConverter.toPixels(1f / scale + 41f);
        }
        // When rotation is not 1, the width rather than the height limits the panel. 41dp plus the
        // strip height are always kept free.
        if (rotation != 1) {
            if (screenWidth > 0 && dpConverter.toPixels(1f / scale + 41f) + heightValue > screenWidth) {
                heightValue = screenWidth - dpConverter.toPixels(1f / scale + 41f);
            }
        } else {
            if (screenHeight > 0 && dpConverter.toPixels(1f / scale + 41f) + heightValue > screenHeight) {
                heightValue = screenHeight - dpConverter.toPixels(1f / scale + 41f);
            }
        }
        // This floor runs after the screen clamps, so the 105dp minimum wins even when the screen
        // or parent is smaller than that.
        if (heightValue < dpConverter.toPixels(105f)) {
            heightValue = dpConverter.toPixels(105f);
        }
        // Every height change ends here, so advancedBaseHeight always holds the last clamped body
        // height, not counting the strip.
        advancedBaseHeight = heightValue;
        // The body is the clamped height plus the strip height, and brushRowView is placed at
        // heightValue below, so the strip sits at the body's bottom.
        LinearLayout.LayoutParams penLayoutParams = new LinearLayout.LayoutParams(-1, advancedBaseHeight + dpConverter.toPixels(1f / scale));
        bodyLayout.setLayoutParams(penLayoutParams);
        RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(-1, advancedBaseHeight + dpConverter.toPixels(1f / scale));
        bottomBarView.setLayoutParams(panelParams);
        RelativeLayout.LayoutParams advancedParams;
        if (advancedLayout.getVisibility() == View.VISIBLE) {
            // The advanced-settings area tracks the panel height pixel for pixel against a 428dp
            // reference (366dp when the advanced layout is hidden), plus advancedHeightDelta. At
            // heightValue = 428dp it is exactly 163dp + delta, and each pixel less shrinks it by
            // one pixel.
            advancedParams = new RelativeLayout.LayoutParams(-1, dpConverter.toPixels(163f) - (dpConverter.toPixels(428f) - (heightValue)) + advancedHeightDelta);
        } else {
            advancedParams = new RelativeLayout.LayoutParams(-1, dpConverter.toPixels(163f) - (dpConverter.toPixels(366f) - (heightValue)) + advancedHeightDelta);
        }
        advancedParams.setMargins(0, 0, dpConverter.toPixels(-1.5f), 0);
        // A negative height would be read as a LayoutParams constant such as MATCH_PARENT or
        // WRAP_CONTENT, so the previous params are kept instead.
        if (advancedParams.height >= 0) {
            advancedSettingLayout.setLayoutParams(advancedParams);
        }
        RelativeLayout.LayoutParams relativeParams1 = new RelativeLayout.LayoutParams(-1, -2);
        relativeParams1.setMargins(0, heightValue, 0, 0);
        brushRowView.setLayoutParams(relativeParams1);
    }

    /**
     * Places the panel inside an anchor rectangle built from bounds with the axes swapped, offset
     * by maxCount and minCount, while keeping its current share of free space on each side.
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
        // This is the share of free space on the left: 0 means flush left and 1 means flush right,
        // and values above 0.99 snap to 1. If both spaces are zero, the ratio is NaN, it passes
        // both checks unchanged, and Math.round turns the margin into 0.
        horizontalRatio = leftSpace / (rightSpace + leftSpace);
        verticalRatio = topSpace / (topSpace + bottomSpace);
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
        // A panel at least as large as the anchor is pinned at margin 0 on that axis.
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

    private View createHandleLayout() {
        RelativeLayout handleLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, dpConverter.toPixels(1f / scale));
        // The strip's bottom edge sits at 366dp, the body height used when the advanced layout is
        // hidden.
        params.setMargins(0, dpConverter.toPixels(366f - 1f / scale), 0, 0);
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
        // The drawable is requested at 22/scale by 16/scale truncated to int, while the view
        // itself uses the converted pixel sizes.
        handleImage.setImageDrawable(dpConverter.getDrawable(popupHandlerKey, (int) (22f / scale), (int) (16f / scale)));
        handleLayout.addView(dividerImage);
        handleLayout.addView(handleImage);
        handleLayout.setOnHoverListener(hoverBlockListener);
        return handleLayout;
    }

}
