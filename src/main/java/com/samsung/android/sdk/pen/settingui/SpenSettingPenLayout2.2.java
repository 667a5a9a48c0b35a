package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingViewInterface;
import com.samsung.android.sdk.pen.plugin.framework.SpenPluginManager;
import com.samsung.android.sdk.pen.plugin.interfaces.SpenPenInterface;

import java.util.ArrayList;
import java.util.List;

class SpenSettingPenLayout2 extends LinearLayout {

	/**
	 * Static, so presets are shared by every instance of this layout.
	 */
	protected static List<PresetItem> presetItems;
	protected static float scale = 1.0F;
	protected static String defaultPenName = "";
	protected static boolean isInitialized = false;

	protected View alphaIncreaseButton;
	protected View alphaDecreaseButton;
	protected View palettePrevButton;
	protected View paletteNextButton;
	protected ColorPalette colorPalette;
	protected ColorSlider colorController;
	protected View advancedLayout;
	protected View popupShowButton;
	protected View popupHideButton;
	protected View advancedSettingLayout;
	protected View advancedPanel;
	protected View penOptionView;
	protected TextView cursiveTextView;
	protected TextView alphaLabel;
	protected TextView colorLabel;
	protected TextView modulationValueText;
	protected ArrayList<PenItem> penItems;
	protected SpenPenPresetListAdapter presetAdapter;
	protected ColorChooser colorChooser;
	protected int buttonToolAction;
	protected int pointerToolAction;
	protected TextView messageTextView;
	protected ArrayList<ImageButton> colorButtons;
	protected SeekBar cursiveSeekBar;
	protected SeekBar alphaSeekBar;
	protected SeekBar brightnessBar;
	protected SeekBar brightnessSeekBar;
	protected Button actionButton;
	protected GridView presetGrid;
	protected PenManager penManager;
	protected HorizontalScrollView presetScrollView;
	private Drawable penAlphaDrawable;
	private boolean advancedSettingShown;
	private RelativeLayout presetLayout;
	protected AdvancedPanel advancedSettingPanel;
	protected TextView headerText;
	protected TextView alphaLabel2;
	protected RelativeLayout bodyLayout;
	protected PenPreviewView penPreview;
	protected RelativeLayout magicPenLayout;
	protected ViewGroup contentContainer;
	protected SeekBar alphaSeekBar2;
	protected SeekBar sizeBar;
	protected GradientDrawable alphaBackground;
	protected GradientDrawable alphaGradient;
	protected GradientDrawable borderBackground;
	protected View sizePlusButton;
	protected View sizeMinusButton;
	protected SpenSettingViewInterface viewInterface = null;
	private PopupListener popupListener = null;
	protected int alphaValue2 = 255;
	protected int canvasSize = 1080;
	protected ArrayList<View> presetViews = new ArrayList<>();
	protected int selectedIndex = 0;
	protected PresetListener presetListener = null;
	protected int advancedBaseHeight = -2;
	protected int advancedHeightDelta = 0;
	protected int selectedIndex2 = -1;
	private ColorPalette listenerHolder = null;
	private final int maxWidth = 99999;
	private int savedWidth = 99999;
	private int savedHeight = 99999;
	private boolean layoutChanged = false;
	private boolean advancedMode = false;
	private boolean fixedHeightMode = false;
	private RelativeLayout overlayLayout = null;
	private final Handler hoverHandler = new Handler();
	private final Handler longPressHandler = new Handler();
	private boolean isPenChanging = false;
	private boolean isSizeChanging = false;
	private boolean alphaPlusLongPressed = false;
	private boolean alphaDownPressed = false;
	private int penChangeCount = 0;
	private boolean advancedEnabled = false;

	protected final int fullWidthDp = 504;
	protected final int compactHeightDp = 329;
	protected final int expandedHeightDp = 366;
	protected final int expandedPanelHeightDp = 428;
	protected final int itemSpacing = 267;
	protected final int thumbOffsetDp = 41;
	protected final int marginSize = 42;
	protected final int marginSmall = 42;
	protected final int marginLarge = 42;
	protected final int lineWidthDp = 1;
	protected final int fontSizeDp = 17;
	protected final int buttonSizeDp = 40;

	protected boolean colorApplied = false;
	Handler delayHandler = new Handler();
	private int bottomInset = 0;
	private boolean colorPanelOpen = false;
	/**
	 * Touch hit-testing ignores slant indices at or beyond this value.
	 */
	int defaultSelection = 6;

	protected String beautifyPenKey = "Beautify";
	protected String colorResPrefix = "Sustenance";

	private final int[][] penDefaultTable = {
		{11, 2, 5, 8, 1, 15, 70, 11, 0, 1},
		{12, 2, 5, 1, 1, 18, 70, 13, 0, 1},
		{5, 2, 2, 2, 1, 18, 70, 5, 0, 1},
		{6, 2, 3, 3, 1, 12, 70, 6, 0, 1},
		{1, 2, 2, 8, 1, 15, 70, 3, 0, 1},
		{3, 1, 3, 5, 1, 12, 70, 1, 0, 1},
	};

	protected DpConverter dpConverter;
	protected LayoutHelper stringResolver;
	private ButtonDrawableHelper imageLoader;
	protected Context context;
	protected RelativeLayout parentLayout;
	protected SpenPluginManager pluginManager;
	protected SpenSettingPenInfo currentPenInfo;
	protected Rect bounds;

	private final SpenPenInterface.ChangeListener advancedChangeListener = new SpenPenInterface.ChangeListener() {
		@Override
		public void onChanged(String advancedSetting) {
			if (viewInterface != null) {
				SpenSettingPenInfo penInfo = viewInterface.getPenSettingInfo();
				if (penInfo != null) {
					penInfo.advancedSetting = advancedSetting;
					viewInterface.setPenSettingInfo(penInfo);
				}
				// The preview is redrawn even when no pen info is returned.
				penPreview.invalidate();
			}
		}
	};

	public SpenSettingPenLayout2(Context context, String filePath, RelativeLayout parentLayout, float screenRatio) {
		super(context);
		// scale is static, so each new instance overwrites it for all others.
		scale = screenRatio;
		this.dpConverter = new DpConverter(context, filePath, screenRatio);
		this.stringResolver = new LayoutHelper(context);
		this.imageLoader = new ButtonDrawableHelper(dpConverter);

		this.context = context;

		this.parentLayout = parentLayout;

		advancedBaseHeight = -2;
		pluginManager = SpenPluginManager.getInstance(context);
		// The pen manager is set up only when the plugin manager is available.
		if (pluginManager != null) {
			initPenManager(context);
		}
		advancedEnabled = false;
		this.currentPenInfo = new SpenSettingPenInfo();

		updateLayoutSizes();

		loadPresets(filePath);

		// Listener fields are initialised before this body runs, even those declared below, so
		// they are non-null here.
		bindListeners();

		bounds = new Rect();
	}

	private final SpenPenPresetListAdapter.OnClickPresetItemListener presetItemClickListener = new SpenPenPresetListAdapter.OnClickPresetItemListener() {
		@Override
		public void deletePresetItem(int presetItemIndex) {
			if (presetItems.size() > 0) {
				if (presetItems.get(presetItemIndex) != null) {
					presetItems.get(presetItemIndex).release();
					presetItems.remove(presetItemIndex);
				}
				// Indices shift down after removal. For example, with item 4 selected, deleting
				// item 2 leaves item 3 selected. Deleting the selected item clears the adapter
				// selection.
				if (selectedIndex2 == presetItemIndex) {
					presetAdapter.selectedPosition = -1;
				} else if (selectedIndex2 > presetItemIndex) {
					selectedIndex2--;
					presetAdapter.selectedPosition = selectedIndex2;
				} else {
					presetAdapter.selectedPosition = selectedIndex2;
				}
				presetAdapter.notifyDataSetChanged();
				updateEmptyState();
				if (presetListener != null) {
					// The listener is told after the adapter has refreshed.
					presetListener.onDeleted(presetItemIndex);
				}
			}
		}

		@Override
		public void selectPresetItem(int presetItemIndex) {
			for (int i = 0; i < presetViews.size(); i++) {
				if (presetViews.get(i) != null) {
					presetViews.get(i).setSelected(false);
					// penItems and presetViews are indexed in parallel; the view at i is the
					// button for penItems at i.
					if (penItems.get(i).getName().equals(presetItems.get(presetItemIndex).getPenName())) {
						// A Chinese brush preset highlights the ChineseBrush button rather than
						// the matching index.
						int buttonIndex = isChineseBrush(presetItems.get(presetItemIndex).getPenName())
								? penManager.getPenIndex("com.samsung.android.sdk.pen.pen.preload.ChineseBrush")
								: i;
						presetAdapter.selectedPosition = presetItemIndex;
						selectedIndex2 = presetItemIndex;
						presetAdapter.notifyDataSetChanged();
						updateEmptyState();
						if (presetItems.get(presetItemIndex).getPenName()
								.equals("com.samsung.android.sdk.pen.pen.preload.MagicPen")) {
							advancedMode = true;
							magicPenLayout.setVisibility(View.VISIBLE);
						} else {
							magicPenLayout.setVisibility(View.GONE);
							advancedMode = false;
							advancedPanel.setVisibility(View.VISIBLE);
						}
						presetViews.get(buttonIndex).setSelected(true);
					}
				}
			}
			if (viewInterface != null) {
				SpenSettingPenInfo penInfo = viewInterface.getPenSettingInfo();
				if (penInfo != null) {
					// The preset's name, size, color and advanced setting go to both the view
					// interface and currentPenInfo, but only when the view interface returns info.
					currentPenInfo.name = penInfo.name = presetItems.get(presetItemIndex).getPenName();
					currentPenInfo.size = penInfo.size = presetItems.get(presetItemIndex).getPenSize();
					currentPenInfo.color = penInfo.color = presetItems.get(presetItemIndex).getPenColor();
					currentPenInfo.advancedSetting = penInfo.advancedSetting = presetItems.get(presetItemIndex)
							.getAdvancedSetting();
					viewInterface.setPenSettingInfo(penInfo);
					applyPenSettingInfo(currentPenInfo);
					penPreview.setPenName(currentPenInfo.name);
					penPreview.setPenSize(currentPenInfo.size);
					penPreview.setPenColor(currentPenInfo.color);
					penPreview.setAdvancedSetting(currentPenInfo.advancedSetting);
					penPreview.invalidate();
				}
			}
			if (presetListener != null) {
				presetListener.onSelected(presetItemIndex);
			}
			// Runs after the listener, whether or not the preset was applied.
			refreshPenViews();
		}

		@Override
		public void setScrollPresetGridToIndex(int paramInt) {
			presetGrid.smoothScrollToPosition(paramInt);
		}
	};

	private final ColorPalette.OnColorSelectedListener colorSelectedListener = new ColorPalette.OnColorSelectedListener() {
		@Override
		public void onColorSelected(int color, int actionId) {
			// Action 12 while the color panel is open restores the slider, the 163dp panel and the
			// 428dp height, and clears the bottom inset.
			if (colorPanelOpen && actionId == 12) {
				colorController.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams imParam = new LinearLayout.LayoutParams(-1, dpConverter.dpToPx(163.0F));
				advancedPanel.setLayoutParams(imParam);
				colorPanelOpen = false;
				bottomInset = 0;
				setPanelHeight2(dpConverter.dpToPx(428.0F));
			}

			int newLocation = penManager.getPenIndex(currentPenInfo.name);

			// Only acts when the current pen is also the selected button and has a plugin.
			if (newLocation != -1 && selectedIndex == newLocation && penItems.get(newLocation).getPenPlugin() != null) {
				if (actionId != 13) {
					alphaBackground.setColor(color);
					alphaBackground.setAlpha(255);
					borderBackground.setColor(color);
					cursiveSeekBar.invalidate();
					brightnessBar.invalidate();
					alphaSeekBar.invalidate();
					brightnessSeekBar.invalidate();

					if (viewInterface != null) {
						SpenSettingPenInfo penInfo = viewInterface.getPenSettingInfo();
						if (penInfo != null) {
							if (penItems.get(selectedIndex).getPenPlugin().getPenAttribute(1)) {
								// Alpha pens keep the slider's alpha and take only RGB from the
								// pick. For example, alphaValue2 = 0x80 and color 0xFF336699 give
								// 0x80336699. Other pens take the picked color as is.
								penInfo.color = (0xFF000000 & (alphaValue2 << 24)) | (0xFFFFFF & color);
							} else {
								penInfo.color = color;
							}
							currentPenInfo.color = penInfo.color;
							viewInterface.setPenSettingInfo(penInfo);
							penPreview.setPenColor(penInfo.color);
							penPreview.invalidate();
							alphaGradient.setColor(penInfo.color);
							penItems.get(selectedIndex).getPenPlugin().setColor(penInfo.color);
							colorChooser.setCurrentColor(penInfo.color);
						}
					}
				}
				// This action is not applied as a color. It saves the current tool type actions
				// for 2 and 1 and sets both to 5. colorConfirmListener and
				// colorPickerClickListener restore the saved values, so the save must come before
				// any of those runs.
				if (actionId == 13) {
					if (viewInterface != null) {
						buttonToolAction = viewInterface.getToolTypeAction(2);
						pointerToolAction = viewInterface.getToolTypeAction(1);
						viewInterface.setToolTypeAction(2, 5);
						viewInterface.setToolTypeAction(1, 5);
					}

					colorPalette.clearSelection();
					// isInitialized is static, so it is shared by every instance; it is cleared
					// again when the picker is confirmed or closed.
					isInitialized = true;
					// Skipped while the text settings picker is showing, so only one picker is on
					// screen.
					if (!SpenSettingTextLayout2.isColorPickerShowing) {
						colorChooser.show();

						// The picker is centred on the parent only the first time; later it opens
						// where it was left.
						if (!colorApplied) {
							colorChooser.moveTo(parentLayout.getWidth() / 2, parentLayout.getHeight() / 2);
							colorApplied = true;
						}
					}
				}
			}
		}
	};
	private final ColorSlider.OnColorChangedListener alphaHolderListener = new ColorSlider.OnColorChangedListener() {
		@Override
		public void onColorChanged(int color, int alpha, int mode) {
			int newLocation = penManager.getPenIndex(currentPenInfo.name);

			// Unlike the palette listener, this uses the current pen's own index and does not
			// require it to match selectedIndex.
			if (newLocation != -1 && penItems.get(newLocation).getPenPlugin() != null) {
				alphaBackground.setColor(color);
				alphaBackground.setAlpha(255);
				borderBackground.setColor(color);
				cursiveSeekBar.invalidate();
				brightnessBar.invalidate();
				alphaSeekBar.invalidate();
				brightnessSeekBar.invalidate();

				if (viewInterface != null) {
					SpenSettingPenInfo penInfo = viewInterface.getPenSettingInfo();
					if (penInfo != null) {
						if (penItems.get(newLocation).getPenPlugin().getPenAttribute(1)) {
							penInfo.color = (0xFF000000 & (alphaValue2 << 24)) | (0xFFFFFF & color);
						} else {
							penInfo.color = color;
						}
						currentPenInfo.color = penInfo.color;
						viewInterface.setPenSettingInfo(penInfo);
						alphaGradient.setColor(penInfo.color);
						penPreview.setPenColor(penInfo.color);
						penPreview.invalidate();
						// Keeps the palette highlight in step with the slider-chosen color.
						colorPalette.setSelectedColor(penInfo.color);
						penItems.get(newLocation).getPenPlugin().setColor(penInfo.color);
						colorChooser.setCurrentColor(penInfo.color);
					}
				}
			}
		}
	};

	private final SeekBar.OnSeekBarChangeListener alphaSeekListener = new SeekBar.OnSeekBarChangeListener() {

		int lastProgress = -1;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (advancedMode) {
				// Posted at the front of the queue so the alpha is reapplied before other pending
				// messages run.
				delayHandler.postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						penAlphaDrawable.setAlpha(alphaValue2);
					}
				});
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (advancedMode) {
				penAlphaDrawable.setAlpha(alphaValue2);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int newLocation = penManager.getPenIndex(currentPenInfo.name);

			if (newLocation != -1 && penItems.get(newLocation).getPenPlugin() != null) {
				// lastProgress belongs to this listener instance and drops repeated callbacks for
				// the same value.
				if (seekBar == alphaSeekBar2 && lastProgress != progress) {
					if (magicPenLayout.getVisibility() == View.VISIBLE) {
						magicPenLayout.setAlpha((float) (progress / 100.0));
					}
					// The label is one-based, so progress 0..99 reads 1%..100%.
					alphaLabel2.setText(String.valueOf(progress + 1) + "%");
					// The label follows the thumb: 43dp at progress 0, growing by up to 193dp,
					// which puts it at 236dp when progress is 99.
					int offset = dpConverter.dpToPx(43.0F) + (int) ((dpConverter.dpToPx(193.0F)) * (progress / 99f));
					alphaSeekBar2.setContentDescription(alphaLabel2.getText().toString() + "\0");
					alphaLabel2.setX(offset);
					alphaLabel2.setY(dpConverter.dpToPx(5.0F));

					lastProgress = progress;
					if (viewInterface != null) {
						SpenSettingPenInfo penInfo = viewInterface.getPenSettingInfo();
						if (penInfo != null) {
							if (penItems.get(newLocation).getPenPlugin().getPenAttribute(1)) {
								// Maps progress 0..99 onto 0..255. For example, 49 gives
								// round(126.26) = 126 and 99 gives 255.
								alphaValue2 = Math.round(progress * 255f / 99f);
								penPreview.setPenAlpha(alphaValue2);
								penPreview.invalidate();
								// Replaces only the top byte, so the RGB chosen in the palette
								// survives alpha changes.
								penInfo.color = (alphaValue2 << 24) & 0xFF000000 | (penInfo.color & 0x00FFFFFF);
								alphaGradient.setColor(penInfo.color);
								currentPenInfo.color = penInfo.color;
							}
							// Runs even for pens without alpha support, so the plugin color is
							// re-sent unchanged in that case.
							viewInterface.setPenSettingInfo(penInfo);
							penItems.get(newLocation).getPenPlugin().setColor(penInfo.color);
						}
					}
					if (alphaSeekBar2.getProgress() == alphaSeekBar2.getMax()) {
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
					if (alphaSeekBar2.getProgress() == 0) {
						alphaDecreaseButton.setAlpha(0.2f);
						alphaDecreaseButton.setSelected(false);
						alphaDecreaseButton.setEnabled(false);
						if (alphaDownPressed) {
							alphaDownPressed = false;
						}
					} else {
						alphaDecreaseButton.setAlpha(1f);
						alphaDecreaseButton.setEnabled(true);
					}
					// In advanced mode the gradient color set above is overridden with 0 after the
					// drawable alpha is updated.
					if (advancedMode) {
						if (penAlphaDrawable != null) {
							penAlphaDrawable.setAlpha(alphaValue2);
						}
						alphaGradient.setColor(0);
					}
				}
			}
		}
	};
	private final SeekBar.OnSeekBarChangeListener brushSizeSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (penItems.get(selectedIndex).getPenPlugin() != null) {
				float minSize = penItems.get(selectedIndex).getPenPlugin().getMinSettingValue();
				float maxSize = penItems.get(selectedIndex).getPenPlugin().getMaxSettingValue();
				if (magicPenLayout.getVisibility() == View.VISIBLE) {
					// Preview stroke height in dp grows linearly from 2.7 at progress 0 to 9.0 at
					// progress 140.
					float percent = (float) (2.7 + (progress * 6.3) / 140);
					RelativeLayout.LayoutParams rParam = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, dpConverter.dpToPx(percent));
					rParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					rParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					rParam.rightMargin = dpConverter.dpToPx(3.0F);
					rParam.leftMargin = dpConverter.dpToPx(2.0F);
					// 9.5 - h/2 keeps the stroke's centre 9.5dp above the bottom edge. For
					// example, at progress 0 the margin is 8.15dp, and at 140 it is 5.0dp.
					rParam.bottomMargin = dpConverter.dpToPx(9.5f - (percent / 2));
					magicPenLayout.setLayoutParams(rParam);
				}
				// minSize is truncated before scaling. With minSize 1.0 and progress 25 the label
				// reads 35.
				headerText.setText(String.valueOf((int) minSize * 10 + progress));
				int offset = dpConverter.dpToPx(45.0F)
						+ (int) ((dpConverter.dpToPx(197.0F)) * (progress / ((maxSize - minSize) * 10)));
				// Three-digit values start the label 3dp further left (42dp instead of 45dp); the
				// thumb-following span stays 197dp.
				if (((int) minSize * 10 + progress) >= 100) {
					offset = dpConverter.dpToPx(42.0F)
							+ (int) ((progress / ((maxSize - minSize) * 10)) * dpConverter.dpToPx(197.0F));
				}
				sizeBar.setContentDescription(headerText.getText().toString() + "\0");
				headerText.setX(offset);
				headerText.setY(dpConverter.dpToPx(5.0F));
				if (viewInterface != null) {
					// Size is relative to the shorter canvas side. A missing view interface or a
					// zero side falls back to 1080.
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
				// For example, minSize 1, progress 20 and canvas 1080 give (1 + 2) * 1080 / 360 =
				// 9.0.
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
				if (sizeBar.getProgress() == sizeBar.getMax()) {
					sizePlusButton.setAlpha(0.2f);
					sizePlusButton.setSelected(false);
					sizePlusButton.setEnabled(false);
					// At the maximum the long-press flag is cleared along with the button's
					// selected state.
					if (isPenChanging) {
						isPenChanging = false;
					}
				} else {
					sizePlusButton.setAlpha(1f);
					sizePlusButton.setEnabled(true);
				}
				if (sizeBar.getProgress() == 0) {
					sizeMinusButton.setAlpha(0.2f);
					sizeMinusButton.setSelected(false);
					sizeMinusButton.setEnabled(false);
					if (isSizeChanging) {
						isSizeChanging = false;
					}
				} else {
					sizeMinusButton.setAlpha(1f);
					sizeMinusButton.setEnabled(true);
				}
			}
		}
	};
	private final View.OnLongClickListener sizePlusLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			isPenChanging = true;
			sizePlusButton.setSelected(true);
			longPressHandler.post(new ProgressRepeater());
			// Returning false leaves the long press unconsumed, so the click listener also runs on
			// release.
			return false;
		}
	};
	private final View.OnTouchListener brushTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// In fixed-height mode a lift is swallowed without changing the selection.
				if (fixedHeightMode) {
					return true;
				}
				float fx = event.getX();
				float fy = event.getY();
				// pen buttons are laid out on a slant, so shift x by the height before mapping it to an index
				float delta = (float) dpConverter.dpToPx(65.0F) / dpConverter.dpToPx(89.0F);
				// Pen buttons sit on a slant, so x is shifted left by (89dp - y) * 65/89 before
				// bucketing into 56dp columns with a 21dp lead-in. In dp terms, a touch at y=89,
				// x=35 gives (35 + 21) / 56 = 1, and a touch at y=0, x=100 gives (100 - 65 + 21) /
				// 56 = 1 as well.
				int index = (int) ((fx - (dpConverter.dpToPx(89.0F) - fy) * delta + dpConverter.dpToPx(21.0F))
						/ dpConverter.dpToPx(56.0F));
				if (index < 0) {
					index = 0;
				} else if (index > presetViews.size() - 1) {
					index = presetViews.size() - 1;
				}

				// Slots at or beyond defaultSelection are not selectable by touch, but the event
				// is still consumed.
				if (index >= defaultSelection) {
					return true;
				}
				View view = presetLayout.getChildAt(index);

				for (int i = 0; i < presetViews.size(); i++) {

					if (view == presetViews.get(i)) {
						updateSelection(i);
					}
				}

			}
			// Stops the parent from intercepting later events, so a scrolling container cannot
			// steal the gesture.
			requestDisallowInterceptTouchEvent(true);
			return true;
		}
	};
	private final View.OnHoverListener brushHoverListener = new View.OnHoverListener() {
		private int lastHoverIndex = 0;

		@Override
		public boolean onHover(View v, MotionEvent event) {
			float fx = event.getX();
			float fy = event.getY();
			float delta = (float) dpConverter.dpToPx(65.0F) / dpConverter.dpToPx(89.0F);
			// Same slanted hit-test as the touch listener; both must change together or hover and
			// tap will pick different buttons.
			int hoverId = (int) ((fx - (dpConverter.dpToPx(89.0F) - fy) * delta + dpConverter.dpToPx(21.0F))
					/ dpConverter.dpToPx(56.0F));

			if (hoverId < 0) {
				hoverId = 0;
			} else if (hoverId > presetViews.size() - 1) {
				hoverId = presetViews.size() - 1;
			}
			// The stored index is re-clamped because presetViews can shrink between hover events.
			if (lastHoverIndex < 0) {
				lastHoverIndex = 0;
			} else if (lastHoverIndex > presetViews.size() - 1) {
				lastHoverIndex = presetViews.size() - 1;
			}
			if (hoverId != lastHoverIndex) {
				// The incoming event is mutated in place: the old button gets an exit, and the
				// action is then set to enter, so the dispatch below delivers an enter to the
				// newly hovered button. With no change of button, the original action passes
				// through unchanged.
				event.setAction(MotionEvent.ACTION_HOVER_EXIT);
				presetViews.get(lastHoverIndex).dispatchGenericMotionEvent(event);

				event.setAction(MotionEvent.ACTION_HOVER_ENTER);
				presetViews.get(hoverId).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
			}

			presetViews.get(hoverId).dispatchGenericMotionEvent(event);
			lastHoverIndex = hoverId;

			return true;
		}
	};
	private final View.OnTouchListener sizePlusTouchUpListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Up or cancel ends the repeat state started by the long click; false lets normal
			// click handling continue.
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (isPenChanging) {
					sizePlusButton.setSelected(false);
					isPenChanging = false;
				}
			}
			return false;
		}
	};
	private final View.OnLongClickListener sizeMinusLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			isSizeChanging = true;
			sizeMinusButton.setSelected(true);
			longPressHandler.post(new ProgressRepeater());
			return false;
		}
	};
	private final View.OnTouchListener sizeMinusTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (isSizeChanging) {
					sizeMinusButton.setSelected(false);
					isSizeChanging = false;
				}
			}
			return false;
		}
	};
	private final View.OnLongClickListener alphaPlusLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			alphaPlusLongPressed = true;
			alphaIncreaseButton.setSelected(true);
			longPressHandler.post(new ProgressRepeater());
			return false;
		}
	};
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
	private final View.OnLongClickListener alphaMinusLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			alphaDownPressed = true;
			alphaDecreaseButton.setSelected(true);
			longPressHandler.post(new ProgressRepeater());
			return false;
		}
	};
	private final View.OnTouchListener alphaMinusTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (alphaDownPressed) {
					alphaDecreaseButton.setSelected(false);
					alphaDownPressed = false;
				}
			}
			return false;
		}
	};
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
			// Same size formula as the seek bar listener. This handler only recomputes the size
			// and pushes it to the plugin.
			currentPenInfo.size = ((minSize + (sizeBar.getProgress() / 10f)) * canvasSize / 360);
			penItems.get(selectedIndex).getPenPlugin().setSize(currentPenInfo.size);
		}
	};
	private final View.OnClickListener sizeMinusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Guards the decrement so a tap at 0 leaves progress unchanged.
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
			// A negative result is stored as 0, and the plugin keeps its previous size.
			if (currentPenInfo.size >= 0) {
				penItems.get(selectedIndex).getPenPlugin().setSize(currentPenInfo.size);
			} else {
				currentPenInfo.size = 0;
			}
		}
	};
	private final View.OnClickListener alphaPlusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			alphaSeekBar2.incrementProgressBy(1);
		}
	};
	private final View.OnClickListener alphaMinusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			alphaSeekBar2.incrementProgressBy(-1);
		}
	};
	private final View.OnClickListener slotFiveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int previousMode = listenerHolder.getPageIndex();
			// Palette pages run from 2 to 3. Leaving page 3 re-enables next; reaching page 2
			// disables previous.
			if (previousMode == 3) {
				paletteNextButton.setAlpha(1f);
				paletteNextButton.setEnabled(true);
			}
			listenerHolder.showPreviousPage(previousMode);
			colorPalette.refreshColor(currentPenInfo.color);
			if (listenerHolder.getPageIndex() == 2) {
				palettePrevButton.setAlpha(0.2f);
				palettePrevButton.setEnabled(false);
			}
		}
	};
	private final View.OnClickListener redoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int previousMode = listenerHolder.getPageIndex();
			// Leaving page 2 re-enables previous; reaching page 3 disables next.
			if (previousMode == 2) {
				palettePrevButton.setAlpha(1f);
				palettePrevButton.setEnabled(true);
			}
			listenerHolder.showNextPage(previousMode);
			colorPalette.refreshColor(currentPenInfo.color);
			if (listenerHolder.getPageIndex() == 3) {
				paletteNextButton.setAlpha(0.2f);
				paletteNextButton.setEnabled(false);
			}
		}
	};
	private final View.OnClickListener presetViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectPenView(v);
		}
	};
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
				// Restores the tool type actions saved when the picker was opened.
				viewInterface.setToolTypeAction(2, buttonToolAction);
				viewInterface.setToolTypeAction(1, pointerToolAction);
			}
			isInitialized = false;
			colorChooser.hide();
			setVisibility(View.VISIBLE);
		}
	};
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
	private final View.OnClickListener colorPickerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (colorChooser.getViewVisibility() == View.VISIBLE) {
				// A current color of 0 is not applied; the picker is still hidden.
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

					colorPalette.setPickedColor(colorChooser.getCurrentColor());
					colorPalette.invalidate();
				}
				colorChooser.hide();
			}
			if (penItems.get(selectedIndex).getPenPlugin() != null) {
				// Pens with attribute 4 also close their advanced setting panel here.
				if (penItems.get(selectedIndex).getPenPlugin().getPenAttribute(4)) {
					penItems.get(selectedIndex).getPenPlugin().hideAdvancedSetting();
					advancedSettingShown = false;
				}
			}
			isInitialized = false;
		}
	};
	private final View.OnTouchListener panelTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			requestDisallowInterceptTouchEvent(true);
			return true;
		}
	};
	private final View.OnHoverListener hoverBlockListener = new View.OnHoverListener() {
		@Override
		public boolean onHover(View v, MotionEvent event) {
			return true;
		}
	};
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
				// The shown flag flips only when a plugin exists, so it stays in step with the
				// plugin's panel.
				advancedSettingShown = !advancedSettingShown;
			}
		}
	};
	private final View.OnClickListener addPresetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (presetItems == null) {
				presetItems = new ArrayList<PresetItem>();
			}
			// Presets are capped at 36. The limit message is formatted with that same number and
			// is skipped if the string is missing.
			if (presetItems.size() < 36) {
				for (PresetItem item : presetItems) {
					// An exact match of name, size, color and advanced setting is rejected as a
					// duplicate; size is compared with float equality.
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
				item.setPresetImage(presetAdapter.getPresetImage(currentPenInfo.name));
				presetItems.add(item);
				// The new preset becomes selected and is scrolled into view.
				presetAdapter.selectedPosition = presetItems.size() - 1;
				selectedIndex2 = presetItems.size() - 1;
				presetAdapter.notifyDataSetChanged();
				updateEmptyState();
				if (presetListener != null) {
					// The listener receives currentPenInfo itself.
					presetListener.onAdded(currentPenInfo);
				}
				presetGrid.smoothScrollToPosition(presetItems.size() - 1);

			} else {
				String limitMsg = stringResolver.getString("string_reached_maximum_preset");

				if (limitMsg != null) {
					String msg = String.format(limitMsg, 36);
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	View.OnTouchListener consumeTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			requestDisallowInterceptTouchEvent(true);
			return true;
		}
	};
	private final CompoundButton.OnCheckedChangeListener enableCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			updateBeautifyViews(isChecked);
			// Only Beautify and ChineseBrush swap into each other; other pens just get the view
			// update.
			if (isBeautify(currentPenInfo.name) || isChineseBrush(currentPenInfo.name)) {
				if (isChecked) {
					selectedIndex = penManager.getPenIndex("com.samsung.android.sdk.pen.pen.preload.Beautify");
				} else {
					selectedIndex = penManager.getPenIndex("com.samsung.android.sdk.pen.pen.preload.ChineseBrush");
				}
				currentPenInfo.name = penItems.get(selectedIndex).getName();
				refreshAdvancedSetting();
				setBeautifyExtraRowVisible(isChecked);
				updatePenSelection(currentPenInfo.name);
			}
		}
	};
	private final View.OnClickListener colorButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (colorButtons != null) {
				int colorIndex = 0;
				for (ImageButton button : colorButtons) {
					if (button.equals(v)) {
						// Re-tapping the selected button stops the loop early; applyColorButton
						// still runs with the unchanged index.
						if (colorIndex == penChangeCount) {
							break;
						}
						// penChangeCount holds the index of the selected color button.
						penChangeCount = colorIndex;
						button.setSelected(true);
					} else {
						button.setSelected(false);
					}
					colorIndex++;
				}
				applyColorButton(penChangeCount);
			}
		}
	};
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
			// Each advanced bar writes its own slot (2, 3, 4 or 6) before the preview is
			// refreshed.
			setAdvancedValue(2, progress);
			refreshAdvancedSetting();
			penPreview.setAdvancedSetting(currentPenInfo.advancedSetting);
			penPreview.invalidate();
		}
	};
	private final SeekBar.OnSeekBarChangeListener alphaSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			String label = colorResPrefix + " " + progress;
			alphaLabel.setText(label);
			setAdvancedValue(3, progress);
			refreshAdvancedSetting();
			penPreview.setAdvancedSetting(currentPenInfo.advancedSetting);
			penPreview.invalidate();
		}
	};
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
			colorLabel.setText(label);
			setAdvancedValue(4, progress);
			refreshAdvancedSetting();
			penPreview.setAdvancedSetting(currentPenInfo.advancedSetting);
			penPreview.invalidate();
		}
	};
	private final SeekBar.OnSeekBarChangeListener brightnessSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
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
			setAdvancedValue(6, progress);
			refreshAdvancedSetting();
			penPreview.setAdvancedSetting(currentPenInfo.advancedSetting);
			penPreview.invalidate();
		}
	};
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
	private final View.OnClickListener dummyIncrementListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			alphaSeekBar.incrementProgressBy(1);
		}
	};
	private final View.OnClickListener dummyDecrementListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			alphaSeekBar.incrementProgressBy(-1);
		}
	};
	private final View.OnClickListener modulationIncrementListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			brightnessBar.incrementProgressBy(1);
		}
	};
	private final View.OnClickListener modulationDecrementListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			brightnessBar.incrementProgressBy(-1);
		}
	};
	private final View.OnClickListener optionFourClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			brightnessSeekBar.incrementProgressBy(1);
		}
	};
	private final View.OnClickListener optionEightClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			brightnessSeekBar.incrementProgressBy(-1);
		}
	};
	private final View.OnClickListener applyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			applyColorButton(penChangeCount);
		}
	};
	private final View.OnKeyListener brushSizeKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					// Left and right are consumed even when the bar is unfocused or on key up.
					// Only at a limit on key down does false let the key go to default handling.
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
	private final View.OnKeyListener alphaKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (alphaSeekBar2.isFocused() && event.getAction() == KeyEvent.ACTION_DOWN) {
						if (alphaSeekBar2.getProgress() == 0) {
							return false;
						}
						alphaSeekBar2.incrementProgressBy(-1);
					}
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (alphaSeekBar2.isFocused() && event.getAction() == KeyEvent.ACTION_DOWN) {
						if (alphaSeekBar2.getProgress() == alphaSeekBar2.getMax()) {
							return false;
						}
						alphaSeekBar2.incrementProgressBy(1);
					}
					return true;
			}
			return false;
		}
	};
	private final View.OnTouchListener bodyTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// On release, a scroll past 55dp animates back to 55dp; false lets other handlers
				// see the event.
				if (presetScrollView.getScrollX() > dpConverter.dpToPx(55.0F)) {
					animateScroll(10, (float) presetScrollView.getScrollX(), (float) dpConverter.dpToPx(55.0F));
				}
			}
			return false;
		}
	};
	private final AdvancedPanel.OnHeightChangedListener advancedHeightListener = new AdvancedPanel.OnHeightChangedListener() {
		@Override
		public void onHeightChanged(int heightDelta) {
			advancedHeightDelta = heightDelta;
			RelativeLayout.LayoutParams imParam;
			if (advancedLayout.getVisibility() == View.VISIBLE) {
				// Height is 163dp minus the gap between the full panel height (428dp when
				// advancedLayout is visible, 366dp otherwise) and advancedBaseHeight, plus the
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
			// Negative results are dropped, leaving the previous layout params in place.
			if (imParam.height >= 0) {
				advancedSettingLayout.setLayoutParams(imParam);
			}
		}
	};
}
