package com.samsung.android.sdk.pen.settingui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingViewInterface;
import com.samsung.android.sdk.pen.plugin.framework.SpenPluginManager;
import com.samsung.android.sdk.pen.util.SpenFont;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SpenSettingPenLayout2 extends LinearLayout {
    /**
     * Static, so every instance shares one preset list. loadPresets replaces it and destroy
     * releases, clears and nulls it for all instances at once.
     */
    protected static List<PresetItem> presetItems;
    protected static float scale = 1.0F;
    protected static String resourcePrefix = "";
    protected static boolean isInitialized = false;
    /**
     * Built by concatenation once, when the class is initialised and resourcePrefix is still
     * empty. Later assignments to resourcePrefix, including the null set in destroy, never change
     * this name.
     */
    private static final String popupTitleBgResName = resourcePrefix + "vienna_popup_title_bg";
    /**
     * Fixed at class initialisation like popupTitleBgResName, so it does not follow later changes
     * to resourcePrefix.
     */
    private static final String arrowMaxResName = resourcePrefix + "snote_popup_arrow_max_normal";
    protected int penCount;
    protected ArrayList<PenItem> penItems;
    protected RelativeLayout parentLayout;
    protected Context context;
    protected SpenSettingViewInterface viewInterface = null;
    protected SpenSettingPenInfo currentPenInfo;
    protected List<SpenSettingPenInfo> penInfos;
    protected List<SpenSettingPenInfo> presetInfos;
    protected DpConverter dpConverter;
    protected LayoutHelper stringResolver;
    protected SpenPluginManager pluginManager;
    protected PenManager penManager;
    private ButtonDrawableHelper imageLoader;
    private PopupListener popupListener = null;
    protected RelativeLayout bodyLayout;
    protected View dividerView;
    protected View topBarView;
    protected LinearLayout footerLayout;
    private boolean advancedMode;
    protected View brushRowView;
    protected View sliderTrackView;
    protected RelativeLayout bodyLayout2;
    protected View sliderHandleView;
    protected int canvasSize = 1080;
    protected View bottomBarView;
    protected ColorChooser colorChooser;
    protected View sliderButtonView;
    protected GradientDrawable alphaBackground;
    protected GradientDrawable borderBackground;
    protected int anchorOffsetX;
    protected int anchorOffsetY;
    protected ArrayList<View> presetViews = new ArrayList<>();
    protected ViewGroup presetContainer;
    private RelativeLayout presetLayout;
    protected View deleteRow;
    private PenInfoStore penHolder;
    protected PresetListener presetListener = null;
    protected SpenPenPresetListAdapter presetAdapter;
    protected PenPreviewView penPreview;
    protected ActionListener actionListener = null;
    protected int alphaValue2 = 255;
    private TextView titleText;
    protected View addRow;
    protected View closeRow;
    protected View bottomToolbar;
    protected View rightToolbarView;
    protected View leftToolbarView;
    private View advancedHint;
    protected View advancedPanel;
    protected AdvancedPanel colorPanel;
    protected View advancedLayout;
    protected GradientDrawable alphaGradient;
    protected ViewGroup contentContainer;
    protected TextView headerText;
    protected TextView alphaLabel2;
    protected SeekBar alphaSeekBar2;
    protected int colorIndex;
    protected float alphaValue;
    protected View alphaDecreaseButton;
    protected View alphaIncreaseButton;
    protected SeekBar sizeBar;
    protected int iconHeight;
    protected View sizeMinusButton;
    protected View sizePlusButton;
    protected HorizontalScrollView presetScrollView;
    protected View bottomPanel;
    protected SeekBar cursiveSeekBar;
    protected TextView alphaText;
    protected Switch beautifySwitch;
    protected View brushModeRow;
    protected View brushContainerView;
    protected ArrayList<ImageButton> colorButtons;
    protected SeekBar alphaSeekBar;
    protected Button actionButton;
    protected View optionViewSix;
    protected View optionViewTwo;
    protected TextView cursiveTextView;
    protected TextView alphaLabel;
    protected TextView modulationValueText;
    protected SeekBar brightnessBar;
    protected SeekBar brightnessSeekBar;
    protected ColorSlider colorController;
    protected View cursiveMinusButton;
    protected View cursivePlusButton;
    protected View optionViewThree;
    protected View optionViewFour;
    protected View optionViewSeven;
    protected View optionViewEight;
    protected GridView presetGrid;
    protected View colorRow;
    protected View brushDivider;
    protected ColorPalette colorPalette;
    protected View brushRow;
    protected View optionPanelView;
    protected TextView colorLabel;
    protected TextView emptyView;
    protected RelativeLayout contentLayout;
    private final SpenPenPresetListAdapter.OnClickPresetItemListener presetClickListener;
    private final ColorPalette.ColorListener colorSelectedListener;
    private final ColorSlider.SliderListener alphaHolderListener;
    private final SeekBar.OnSeekBarChangeListener alphaSeekListener;
    private final SeekBar.OnSeekBarChangeListener brushSizeSeekBarListener;
    private final View.OnLongClickListener sizePlusLongClickListener;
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
    private final View.OnClickListener slotFiveClickListener;
    private final View.OnClickListener redoClickListener;
    private final View.OnClickListener presetViewClickListener;
    private final View.OnClickListener colorConfirmListener;
    private final View.OnClickListener panelClickListener;
    private final View.OnClickListener colorPickerClickListener;
    private final View.OnTouchListener panelTouchListener;
    private final View.OnHoverListener hoverBlockListener;
    private final View.OnClickListener advancedClickListener;
    private final View.OnClickListener addPresetClickListener;
    View.OnTouchListener noInterceptTouchListener;
    private final CompoundButton.OnCheckedChangeListener enableCheckedListener;
    private final View.OnClickListener colorButtonClickListener;
    private final SeekBar.OnSeekBarChangeListener cursiveSeekListener;
    private final SeekBar.OnSeekBarChangeListener alphaSeekBarListener;
    private final SeekBar.OnSeekBarChangeListener brightnessBarListener;
    private final SeekBar.OnSeekBarChangeListener brightnessSeekBarListener;
    private final View.OnClickListener cursiveIncrementListener;
    private final View.OnClickListener cursiveDecrementListener;
    private final View.OnClickListener optionTwoClickListener;
    private final View.OnClickListener optionSixClickListener;
    private final View.OnClickListener modulationIncrementListener;
    private final View.OnClickListener modulationDecrementListener;
    private final View.OnClickListener optionFourClickListener;
    private final View.OnClickListener optionEightClickListener;
    private final View.OnClickListener applyClickListener;
    private final View.OnKeyListener brushSizeKeyListener;
    private final View.OnKeyListener alphaKeyListener;
    private final View.OnTouchListener bodyTouchListener;
    private final AdvancedPanel.HeightListener advancedHeightListener;

    private void updateLayoutSizes(){
        // The title width limit in loadPresets subtracts this twice. 329 - 42 * 2 - 8 leaves 237
        // dp for the title text.
        this.colorIndex=42;
        this.iconHeight=42;
        // Shrinks by 2 for each unit of scale above 1. For example, scale 1.0 gives 17.0 and scale
        // 1.5 gives 16.0.
        this.alphaValue=17.0F-(scale-1.0F)*2.0F;
    }
    /**
     * The popup is a fixed 329 dp wide. Children stack vertically in the order added: header,
     * body, then the 200 dp preview row.
     */
    private void initLayout(){
        this.setLayoutParams(new LayoutParams((int)this.dpConverter.dpToPx(329.0F),LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.VERTICAL);
        // createHeaderLayout assigns addRow, deleteRow and the toolbar fields, so it must run
        // before anything that reads them.
        this.dividerView=createHeaderLayout();
        this.bodyLayout=createBodyLayout();
        this.bodyLayout2=createPreviewLayout();
        this.addView(dividerView);
        this.addView(bodyLayout);
        this.addView(bodyLayout2);

    }
    /**
     * The header is 41 dp high, the same figure setPanelExpanded uses for the collapsed height.
     */
    private ViewGroup createHeaderLayout(){
        RelativeLayout header=new RelativeLayout(context);
        header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,dpConverter.dpToPx(41.0F)));
        this.addRow=createCloseButton();
        this.deleteRow=createDismissButton();
        this.rightToolbarView=createNarrowDivider();
        this.bottomToolbar=createAddButton();
        this.leftToolbarView=createWideDivider();
        // RelativeLayout draws children in the order added, so the background goes first to sit
        // behind the title and buttons.
        header.addView(createBackgroundLayout());
        header.addView(createTitleText());
        header.addView(this.leftToolbarView);
        header.addView(this.rightToolbarView);
        header.addView(this.addRow);
        header.addView(this.deleteRow);
        header.addView(this.bottomToolbar);
        // The panel starts expanded-style, with deleteRow shown and addRow hidden.
        this.addRow.setVisibility(View.GONE);
        return header;
    }
    /**
     * The hover listener is set on the whole background layer so hover events over the header are
     * handled by it.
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
        RelativeLayout.LayoutParams bottomParams=new RelativeLayout.LayoutParams((int)dpConverter.dpToPx(125.3F), LayoutParams.MATCH_PARENT);
        bottomParams.alignWithParent=true;
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        backgroundBottom.setLayoutParams(bottomParams);
        imageLoader.setImage(backgroundTop,popupTitleBgResName);
        layout.addView(backgroundTop);
        layout.setOnHoverListener(hoverBlockListener);
        return layout;
    }
    private View createTitleText(){
        this.titleText = new TextView(context);
        this.titleText.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        this.titleText.setTextColor(Color.rgb(250, 250, 250));
        this.titleText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        this.titleText.setFocusable(true);
        this.titleText.setSingleLine(true);
        this.titleText.setEllipsize(TextUtils.TruncateAt.END);
        this.titleText.setText(stringResolver.getString("string_pen_settings"));
        // Unit 0 is pixels, so the dp value is converted first. fitTextSize may later shrink this
        // size.
        this.titleText.setTextSize(0, dpConverter.dpToPx(20.0F));
        this.titleText.setTypeface(SpenFont.getTypeFace("Roboto-Regular"), Typeface.NORMAL);
        // Uses the title string as the accessibility description as well.
        this.titleText.setContentDescription(stringResolver.getString("string_pen_settings"));
        this.titleText.setPadding(this.dpConverter.dpToPx(13.0F), 0, 0, 0);
        return  this.titleText;
    }
    /**
     * Animates the panel between collapsed (header only) and expanded heights in dp. Expanded
     * height is body height plus the 41 dp header plus the 200 dp preview row. With alphaSeekBar2
     * hidden that is 428 + 41 + 200 = 669 dp. In advanced mode it is 267 + 41 + 200 = 508 dp,
     * otherwise 366 + 41 + 200 = 607 dp. It reads alphaSeekBar2, which destroy nulls, so it must
     * not be called after destroy.
     */
    public void setPanelExpanded(boolean expanded){
        if(expanded){
            // addRow and deleteRow share one spot at the right edge of the header, so exactly one
            // of them is shown at a time.
            this.addRow.setVisibility(View.GONE);
            this.deleteRow.setVisibility(View.VISIBLE);
            int i;
            int j;
            if(this.alphaSeekBar2.getVisibility()!=View.VISIBLE){
                i=428;
            }else{
                if(this.advancedMode){
                    i=267;
                }else{
                    i=366;
                }
            }
            // The 41 dp is the header height set in createHeaderLayout. The 200 below is the fixed
            // height of the preview layout.
            j=i+41;
            this.animateResize(2,this.getHeight(), this.dpConverter.dpToPx(j+200));
        }else{
            this.addRow.setVisibility(View.VISIBLE);
            this.deleteRow.setVisibility(View.GONE);
            // Collapsing to 41 dp leaves only the header row visible.
            this.animateResize(2,this.getHeight(), this.dpConverter.dpToPx(41.0F));
        }
    }
    /**
     * The popup background is added before the scroll content so it draws underneath. The resize
     * handle is added last, so it draws on top of both.
     */
    private RelativeLayout createBodyLayout(){
        RelativeLayout body=new RelativeLayout(context);
        body.setLayoutParams(new RelativeLayout.LayoutParams((int)this.dpConverter.dpToPx(329.0F),RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.topBarView=createScrollContent();
        this.bottomBarView=createPopupBackground();
        body.addView(this.bottomBarView);
        body.addView(this.topBarView);
        this.brushRowView=createHandleLayout();
        this.brushRowView.setContentDescription(stringResolver.getString("string_resize"));
        body.addView(this.brushRowView);
        // INVISIBLE keeps the handle's layout space, unlike GONE.
        this.brushRowView.setVisibility(View.INVISIBLE);
        // These two calls are made for their side effects. Their return values are not used here.
        createPresetTab();
        createPresetGridLayout();
        return body;
    }
    /**
     * Fixed at 200 dp high, which is the 200 added to the expanded height in setPanelExpanded.
     */
    private RelativeLayout createPreviewLayout(){
        RelativeLayout previewLayout=new RelativeLayout(context);
        previewLayout.setLayoutParams(new RelativeLayout.LayoutParams((int)this.dpConverter.dpToPx(329.0F),(int)this.dpConverter.dpToPx(200.0F)));
        previewLayout.addView(createPopupBackground());
        previewLayout.addView(createPresetTabRow());
        previewLayout.addView(createPresetGridLayout());
        return previewLayout;
    }

    /**
     * Runs for 200 ms and starts from the height passed in, normally the current height. Each
     * frame writes the animated value straight into the layout params.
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
     * Relies on the layout params being the LinearLayout.LayoutParams set in initLayout. Setting
     * them again is what triggers a new layout pass.
     */
    public void setPanelHeight(int height){
        LayoutParams params=(LinearLayout.LayoutParams)this.getLayoutParams();
        params.height=height;
        this.setLayoutParams(params);
    }
    /**
     * A null listener is ignored, so a listener once set cannot be cleared through this method.
     */
    public void setPopupListener(PopupListener listener){
        if(listener!=null){
            this.popupListener=listener;
        }
    }
    /**
     * Screen coordinates of parentLayout. Only left and top are shifted by the anchor offsets,
     * while right and bottom stay at the parent's edges. For example, a parent at (100, 200),
     * sized 500 x 300, with offsets 10 and 20, gives (110, 220, 600, 500).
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
     * Saves pen state first, while penItems, plugins and penHolder are still in place, because
     * savePenState reads all of them. All other teardown sits behind the dpConverter check, and
     * dpConverter is nulled at the end. A second call therefore skips the teardown, and
     * savePenState returns early because currentPenInfo is already null.
     */
    public void destroy(){
        this.savePenState();
        if(this.dpConverter!=null){
            for(int i=0;i<this.penCount;i++){
                this.currentPenInfo.name=((PenItem)this.penItems.get(i)).getName();
                // The plugin's bitmap is cleared before the plugin is handed back to the plugin
                // manager for unloading.
                if(((PenItem)this.penItems.get(i)).getPlugin()!=null){
                    ((PenItem)this.penItems.get(i)).getPlugin().setBitmap(null);
                    this.pluginManager.unloadPlugin(((PenItem)this.penItems.get(i)).getPlugin());
                }
            }
            this.dpConverter.release(this);
            this.dpConverter.release(this.colorPanel);
            this.colorPanel=null;
            if(this.penPreview!=null){
                this.penPreview.close();
                this.dpConverter.release(this.penPreview);
                this.penPreview=null;
            }
            this.dpConverter.release(this.contentContainer);
            this.contentContainer=null;
            this.dpConverter.release(this.alphaSeekBar2);
            this.alphaSeekBar2=null;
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
            this.dpConverter.release(this.advancedLayout);
            this.advancedLayout=null;
            this.dpConverter.release(this.brushRowView);
            this.brushRowView=null;
            this.dpConverter.release(this.brushRow);
            this.brushRow=null;
            this.dpConverter.release(this.closeRow);
            this.closeRow=null;
            this.dpConverter.release(this.advancedPanel);
            this.advancedPanel=null;
            this.dpConverter.release(this.bottomPanel);
            this.bottomPanel=null;
            this.dpConverter.release(this.alphaText);
            this.alphaText=null;
            this.dpConverter.release(this.beautifySwitch);
            this.beautifySwitch=null;
            this.dpConverter.release(this.brushModeRow);
            this.brushModeRow=null;
            if(this.colorButtons!=null){
                for(int i=0;i<this.colorButtons.size();i++){
                    ImageButton button=this.colorButtons.get(i);
                    this.dpConverter.release(button);
                }
                this.colorButtons.clear();
                this.colorButtons=null;
            }
            this.dpConverter.release(this.brushContainerView);
            this.brushContainerView=null;
            this.dpConverter.release(this.cursiveTextView);
            this.cursiveTextView=null;
            this.dpConverter.release(this.alphaLabel);
            this.alphaLabel=null;
            this.dpConverter.release(this.colorLabel);
            this.colorLabel=null;
            this.dpConverter.release(this.modulationValueText);
            this.modulationValueText=null;
            this.dpConverter.release(this.cursiveSeekBar);
            this.cursiveSeekBar=null;
            this.dpConverter.release(this.alphaSeekBar);
            this.alphaSeekBar=null;
            this.dpConverter.release(this.brightnessBar);
            this.brightnessBar=null;
            this.dpConverter.release(this.brightnessSeekBar);
            this.brightnessSeekBar=null;
            this.dpConverter.release(this.cursivePlusButton);
            this.cursivePlusButton=null;
            this.dpConverter.release(this.optionViewTwo);
            this.optionViewTwo=null;
            this.dpConverter.release(this.optionViewThree);
            this.optionViewThree=null;
            this.dpConverter.release(this.optionViewFour);
            this.optionViewFour=null;
            this.dpConverter.release(this.cursiveMinusButton);
            this.cursiveMinusButton=null;
            this.dpConverter.release(this.optionViewSix);
            this.optionViewSix=null;
            this.dpConverter.release(this.optionViewSeven);
            this.optionViewSeven=null;
            this.dpConverter.release(this.optionViewEight);
            this.optionViewEight=null;
            this.dpConverter.release(this.actionButton);
            this.actionButton=null;
            this.dpConverter.release(this.optionPanelView);
            this.optionPanelView=null;
            this.dpConverter.release(this.presetGrid);
            this.presetGrid=null;
            this.dpConverter.release(this.emptyView);
            this.emptyView=null;
            this.dpConverter.release(this.bottomToolbar);
            this.bottomToolbar=null;
            this.dpConverter.release(this.sliderHandleView);
            this.sliderHandleView=null;
            this.dpConverter.release(this.sliderButtonView);
            this.sliderButtonView=null;
            this.dpConverter.release(this.sliderTrackView);
            this.sliderTrackView=null;
            this.dpConverter.release(this.presetContainer);
            this.presetContainer=null;
            this.dpConverter.release(this.dividerView);
            this.dividerView=null;
            this.dpConverter.release(this.bottomBarView);
            this.bottomBarView=null;
            this.dpConverter.release(this.bodyLayout);
            this.bodyLayout=null;
            this.colorChooser.close();
            this.dpConverter.release(this.colorChooser);
            this.colorChooser=null;
            if(this.presetViews!=null){
                this.presetViews.clear();
                this.presetViews=null;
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
            // presetItems is static, so this releases the presets of every instance, not just this
            // one.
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
            // Static and shared, so this affects all instances. The resource names built from it
            // at class initialisation keep their values.
            resourcePrefix=null;
            this.alphaBackground=null;
            this.borderBackground=null;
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
            // Static, so this marks the whole class as uninitialised again, not only this
            // instance.
            isInitialized=false;
        }
    }

    /**
     * penItems and parentLayout must already be set. The store is built from penItems, and the
     * slider panel is attached to parentLayout. Null results from the store are replaced with
     * empty lists, so later code never sees a null list.
     */
    protected void loadPresets(String penName) {
        this.penHolder = new PenInfoStore(this.context, this.penItems, scale);
        this.penInfos = this.penHolder.loadPenInfos();
        presetItems = this.penHolder.loadPresetItems();
        if (presetItems == null) {
            presetItems = new ArrayList<>();
        }

        if (this.penInfos == null) {
            this.penInfos = new ArrayList<>();
        }

        if (this.presetInfos == null) {
            this.presetInfos = new ArrayList<>();
        }

        // The adapter is created before initLayout, but it can only be attached to presetGrid once
        // initLayout has built the grid.
        this.presetAdapter = new SpenPenPresetListAdapter(this.context, 0, presetItems, penName, this.penItems, scale);
        this.presetAdapter.setPenManager(this.penManager);
        this.initLayout();
        // Must run after initLayout, which creates titleText. The limit is the 329 dp popup width
        // minus two 42 dp buttons and 8 dp, which is 237 dp.
        this.fitTextSize(this.titleText, this.dpConverter.dpToPx(329 - this.colorIndex * 2 - 8));
        if (this.presetGrid != null) {
            this.presetGrid.setAdapter(this.presetAdapter);
        }
        // The first child of presetContainer holds the preset slots.
        this.presetLayout = (RelativeLayout)this.presetContainer.getChildAt(0);

        // Stops one short of the child count, so the last child is never collected as a preset
        // view.
        for(int i = 0; i < this.presetLayout.getChildCount() - 1; ++i) {
            this.presetViews.add(this.presetLayout.getChildAt(i));
        }
        this.updateBeautifyViews(false);
        this.initPresetPanel();
        this.initSliderPanel();
        this.presetAdapter.notifyDataSetChanged();
        this.updateEmptyState();


        // The panel starts hidden after loading.
        this.setVisibility(GONE);
    }

    /**
     * Does nothing unless the store, pen manager, preset views and current pen info all exist. An
     * unknown stored pen name is reset in the store, and index 1 is selected instead.
     */
    public void restorePenSelection() {
        if (this.penHolder != null && this.penManager != null && this.presetViews != null && this.currentPenInfo != null) {
            String penName = this.penHolder.getCurrentPenName();
            int penIndex = this.penManager.getPenIndex(penName);
            if (penIndex < 0) {
                this.penHolder.resetCurrentPenName();
                penIndex = 1;
            }

            this.updateSelection(penIndex);
            // The store is closed once the selection has been restored.
            this.penHolder.close();
        }
    }

    /**
     * Saves the size and colour of every pen whose plugin can be loaded. Pens whose plugin is
     * still null after loadPen are skipped, so the saved list can be shorter than penItems. The
     * current pen name and the presets are saved with it.
     */
    public void savePenState() {
        if (this.penHolder != null && this.currentPenInfo != null) {
            ArrayList<SpenSettingPenInfo> infoList = new ArrayList<>();
            Iterator<PenItem> iterator = this.penItems.iterator();

            for(int i = 0; i < this.penItems.size() && iterator.hasNext(); ++i) {
                PenItem penItem = iterator.next();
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
                    // Renumbers presets 0..n-1 in list order, so the stored indexes always match
                    // the list order being saved.
                    for(int i = 0; i < presetItems.size(); ++i) {
                        ((PresetItem)presetItems.get(i)).setIndex(i);
                    }

                    this.penHolder.savePresetItems(presetItems);
                }

            }
        }
    }

    /**
     * Every view is null-checked because some of them are built only in certain layouts.
     * presetScrollView is used unchecked, so it must exist before this runs.
     */
    private void bindListeners() {
        if (this.dividerView != null) {
            this.dividerView.setOnTouchListener(this.panelTouchListener);
            this.dividerView.setOnHoverListener(this.hoverBlockListener);
        }

        if (this.addRow != null) {
            // addRow and deleteRow share panelClickListener, so the handler has to tell them apart
            // by the view it receives.
            this.addRow.setOnClickListener(this.panelClickListener);
        }

        if (this.deleteRow != null) {
            this.deleteRow.setOnClickListener(this.panelClickListener);
        }

        int i;
        if (this.presetViews != null) {
            for(i = 0; i < this.presetViews.size(); ++i) {
                if (this.presetViews.get(i) != null) {
                    ((View)this.presetViews.get(i)).setOnClickListener(this.presetViewClickListener);
                }
            }
        }

        if (this.sizeBar != null) {
            this.sizeBar.setOnSeekBarChangeListener(this.brushSizeSeekBarListener);
            this.sizeBar.setOnKeyListener(this.brushSizeKeyListener);
        }

        if (this.alphaSeekBar2 != null) {
            this.alphaSeekBar2.setOnSeekBarChangeListener(this.alphaSeekListener);
            this.alphaSeekBar2.setOnKeyListener(this.alphaKeyListener);
        }

        if (this.colorController != null) {
            this.colorController.setSliderListener(this.alphaHolderListener);
        }

        if (this.brushRowView != null) {
            this.brushRowView.setOnTouchListener(this.noInterceptTouchListener);
        }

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

        if (this.colorRow != null) {
            this.colorRow.setOnClickListener(this.slotFiveClickListener);
        }

        if (this.brushDivider != null) {
            this.brushDivider.setOnClickListener(this.redoClickListener);
        }

        if (this.bottomToolbar != null) {
            this.bottomToolbar.setOnClickListener(this.addPresetClickListener);
        }

        if (this.advancedHint != null) {
            this.advancedHint.setOnClickListener(this.advancedClickListener);
        }

        if (this.presetAdapter != null) {
            this.presetAdapter.setOnClickPresetItemListener(this.presetClickListener);
        }

        if (this.beautifySwitch != null) {
            this.beautifySwitch.setOnCheckedChangeListener(this.enableCheckedListener);
        }

        if (this.colorButtons != null) {
            for(i = 0; i < this.colorButtons.size(); ++i) {
                this.colorButtons.get(i).setOnClickListener(this.colorButtonClickListener);
            }
        }

        if (this.cursiveSeekBar != null) {
            this.cursiveSeekBar.setOnSeekBarChangeListener(this.cursiveSeekListener);
        }

        if (this.alphaSeekBar != null) {
            this.alphaSeekBar.setOnSeekBarChangeListener(this.alphaSeekBarListener);
        }

        if (this.brightnessBar != null) {
            this.brightnessBar.setOnSeekBarChangeListener(this.brightnessBarListener);
        }

        if (this.brightnessSeekBar != null) {
            this.brightnessSeekBar.setOnSeekBarChangeListener(this.brightnessSeekBarListener);
        }

        if (this.cursivePlusButton != null) {
            this.cursivePlusButton.setOnClickListener(this.cursiveIncrementListener);
        }

        if (this.optionViewTwo != null) {
            this.optionViewTwo.setOnClickListener(this.optionTwoClickListener);
        }

        if (this.optionViewThree != null) {
            this.optionViewThree.setOnClickListener(this.modulationIncrementListener);
        }

        if (this.optionViewFour != null) {
            this.optionViewFour.setOnClickListener(this.optionFourClickListener);
        }

        if (this.cursiveMinusButton != null) {
            this.cursiveMinusButton.setOnClickListener(this.cursiveDecrementListener);
        }

        if (this.optionViewSix != null) {
            this.optionViewSix.setOnClickListener(this.optionSixClickListener);
        }

        if (this.optionViewSeven != null) {
            this.optionViewSeven.setOnClickListener(this.modulationDecrementListener);
        }

        if (this.optionViewEight != null) {
            this.optionViewEight.setOnClickListener(this.optionEightClickListener);
        }

        if (this.actionButton != null) {
            this.actionButton.setOnClickListener(this.applyClickListener);
        }

        if (this.colorPanel != null) {
            this.colorPanel.setHeightListener(this.advancedHeightListener);
        }

        this.presetScrollView.setOnTouchListener(this.bodyTouchListener);
    }

    /**
     * The chooser is attached to parentLayout. Its track opens the colour picker and its button
     * confirms the choice.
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

    private void initPresetPanel() {
        if (this.colorPalette != null) {
            this.colorPalette.setColorListener(this.colorSelectedListener, 0);
        }

    }

    /**
     * Starts at 20 dp and steps down 1 dp at a time until the single-line text fits maxWidth
     * pixels. measure(0, 0) uses UNSPECIFIED specs, so the measured width is the natural width of
     * the text.
     */
    private void fitTextSize(TextView textView, int maxWidth) {
        float textSize = 20.0F;

        while(true) {

            textView.measure(0, 0);
            if (textView.getMeasuredWidth() <= maxWidth) {
                break;
            }
            textSize -= 1.0F;
            textView.setTextSize(0, this.dpConverter.dpToPx(textSize));
        }

        // Applies the final size, which also sets 20 dp explicitly when the text already fits at
        // the first try.
        textView.setTextSize(0, this.dpConverter.dpToPx(textSize));
    }
    /**
     * Aligned to the parent's right edge with a 4 dp margin, the same spot as createDismissButton.
     * setPanelExpanded keeps only one of the two visible. The same image is used for all three
     * button states.
     */
    private View createCloseButton(){
        ImageButton button=new ImageButton(context);
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(dpConverter.dpToPx(42.0F),dpConverter.dpToPx(42.0F));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.rightMargin=dpConverter.dpToPx(4.0F);
        button.setLayoutParams(layoutParams);
        button.setFocusable(true);
        button.setContentDescription(stringResolver.getString("string_close"));
        imageLoader.setButtonImages(button,arrowMaxResName, arrowMaxResName, arrowMaxResName, 42, 42);
        return button;
    }
    /**
     * Occupies the same 42 dp slot as createCloseButton.
     */
    private View createDismissButton(){
        ImageButton button=new ImageButton(context);
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(dpConverter.dpToPx(42.0F),dpConverter.dpToPx(42.0F));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.rightMargin=dpConverter.dpToPx(4.0F);
        button.setLayoutParams(layoutParams);
        button.setFocusable(true);
        button.setContentDescription(stringResolver.getString("string_close"));
        imageLoader.setButtonImages(button,collapseButtonResName, collapseButtonResName, collapseButtonResName, 42, 42);
        return button;
    }
    /**
     * Callback for the popup being opened (true) or closed (false).
     */
    public interface PopupListener{
        void onPopup(boolean open);
    }
}
