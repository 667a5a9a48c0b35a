/*
 * Builds a title bar in code: a back button at the left, a centred single-line title, four image
 * buttons in a right-aligned row and a 1 dp divider along the bottom. The four side buttons are
 * set up in one of two ways. processTopbar shows or hides them from a task's recipe flags and
 * state, and hands them the listener stored by setOnClickListener. updateTitle(Context,
 * JSONObject) fills them from a JSON description, tags each with its entry and routes their clicks
 * to onClick here. onClick sends back presses to the stored listener or, without one, to the web
 * host as a JavaScript event, and turns tagged presses into a JavaScript callback or an info
 * dialog.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.gear.R;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.task.Task;
import com.sytevia.ui30.fragment.CardCoverFlowFragment;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoWebHost;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonTaskDetailTitle extends RelativeLayout implements View.OnClickListener {
	TextView titleText;
	ImageButton shareButton;
	ImageButton infoButton;
	ImageButton archiveButton;
	ImageButton deleteButton;
	ImageButton backButton;
	int padding;
	/**
	 * Saved by the overridden setOnClickListener; it handles back presses when set and is handed
	 * to the side buttons by processTopbar.
	 */
	OnClickListener clickListener;
	/**
	 * Receives every JavaScript string sent from onClick; while it is null, back presses without a
	 * listener and callback presses do nothing.
	 */
	EdoWebHost webHost;
	public CommonTaskDetailTitle(Context context) {
		super(context);
		initViews(context);
		
	}

	public CommonTaskDetailTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	/**
	 * Both constructors call this, so every child view exists before any public method runs; later
	 * methods reach the views only through the fields set here.
	 */
	private void initViews(Context context){
		// The back button and all side buttons share this width from resources, while their
		// heights follow the bar through MATCH_PARENT.
		int titleBtnWidth = (int) context.getResources().getDimension(R.dimen.title_button_width);
		RelativeLayout.LayoutParams backLayoutParams = new RelativeLayout.LayoutParams(titleBtnWidth, LayoutParams.MATCH_PARENT);
		backButton = new ImageButton(context);
		// onClick compares against this id to tell the back button from the four side buttons.
		backButton.setId(R.id.common_task_detail_back_btn);
		backButton.setPadding(padding, padding, padding, padding);
		backButton.setLayoutParams(backLayoutParams);
		backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		backButton.setBackgroundResource(R.drawable.edo_button);
		backButton.setImageResource(R.drawable.backarrow);
		backButton.setContentDescription(getContext().getString(R.string.back));
		backButton.setOnClickListener(this);
		
		LinearLayout subtileBar = new LinearLayout(context);
		subtileBar.setOrientation(LinearLayout.HORIZONTAL);
		
		android.widget.RelativeLayout.LayoutParams subtileBarLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		subtileBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		subtileBarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		subtileBar.setLayoutParams(subtileBarLayoutParams);
		
		// One LayoutParams instance is shared by all four side buttons, so a change to it affects
		// every one of them.
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(titleBtnWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		shareButton = new ImageButton(context);
		shareButton.setId(R.id.common_task_detail_btn1);
		shareButton.setPadding(padding, padding, padding, padding);
		shareButton.setLayoutParams(buttonLayoutParams);
		shareButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		shareButton.setBackgroundResource(R.drawable.edo_button);
		
		infoButton = new ImageButton(context);
		infoButton.setId(R.id.common_task_detail_btn2);
		infoButton.setPadding(padding, padding, padding, padding);
		infoButton.setLayoutParams(buttonLayoutParams);
		infoButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		infoButton.setBackgroundResource(R.drawable.edo_button);

		archiveButton = new ImageButton(context);
		archiveButton.setId(R.id.common_task_detail_btn3);
		archiveButton.setPadding(padding, padding, padding, padding);
		archiveButton.setLayoutParams(buttonLayoutParams);
		archiveButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		archiveButton.setBackgroundResource(R.drawable.edo_button);
		
		deleteButton = new ImageButton(context);
		deleteButton.setId(R.id.common_task_detail_btn4);
		deleteButton.setPadding(padding, padding, padding, padding);
		deleteButton.setLayoutParams(buttonLayoutParams);
		deleteButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		deleteButton.setBackgroundResource(R.drawable.edo_button);
		
		subtileBar.addView(shareButton);
		subtileBar.addView(infoButton);
		subtileBar.addView(archiveButton);
		subtileBar.addView(deleteButton);
		
		LayoutParams bottonLineLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,AQUtility.dip2pixel(context, 1));
		// -1 is RelativeLayout.TRUE, which turns the rule on and pins the one-dp line to the
		// bottom edge.
		bottonLineLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
		
		View bottomLine = new View(context);
		bottomLine.setLayoutParams(bottonLineLayoutParams);
		bottomLine.setBackgroundColor(getResources().getColor(R.color.edo_gray_division));
		
		titleText = new TextView(context);
		titleText.setId(R.id.common_task_detail_title_txt);
		titleText.setPadding(padding, padding, padding, padding);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_large_x));
		titleText.setTextColor(getResources().getColor(R.color.edo_blue));
		titleText.setBackgroundColor(Color.TRANSPARENT);
		titleText.setSingleLine();
		titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		titleText.setGravity(Gravity.CENTER);
		// A marquee only scrolls while its TextView is selected, so this is what makes a long
		// title scroll instead of staying cut off.
		titleText.setSelected(true);
		
		RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
		titleText.setLayoutParams(textLayoutParams);
		
		// Children are drawn in the order they are added, so the divider is painted last and over
		// anything it overlaps; the back button has no position rule and sits at the top-left.
		this.addView(backButton);
		this.addView(titleText);
		this.addView(subtileBar);	
		this.addView(bottomLine);
		
		setBackgroundColor(getResources().getColor(R.color.edo_bg_gray_light));
	}
	
    /**
     * The listener is only stored, not registered on this layout, so taps on the bar itself do not
     * reach it. Calling this after processTopbar does not change side buttons already set up.
     */
    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
    
    
    /**
     * Receives clicks from the back button and from side buttons set up by updateTitle(Context,
     * JSONObject).
     */
    @Override
    public void onClick(View v) {
        if( v.getId() == R.id.common_task_detail_back_btn ) {
            if( clickListener == null ) {
                if( webHost != null )
                    webHost.sendJavascript("edo.nativeEvent('edo-back-button-pressed');");
            } else {
                clickListener.onClick(v);
            }
        } else {
        	// Any other view whose clicks are routed here must be an ImageButton, or this cast
        	// throws.
        	ImageButton button = (ImageButton) v;
            Object tagObj = button.getTag();
            // The tag is the button's JSON entry from updateTitle; a button without a JSON tag
            // only logs a warning.
            if( tagObj != null && tagObj instanceof JSONObject ) {
                JSONObject btnInfo = (JSONObject) tagObj;
                String callback = btnInfo.optString("callback");
                // A non-empty callback takes priority. Only without one is action read, and only
                // the action "info" does anything: it opens a dialog for the entry's doitId.
                if( TextUtils.isEmpty(callback) ) {
                    String action = btnInfo.optString("action");
                    if("info".equals(action)) {
                        CardCoverFlowFragment fragment = CardCoverFlowFragment.create(btnInfo.optString("doitId"));
                        // The view's context must be a FragmentActivity, or this cast throws.
                        fragment.show( ((FragmentActivity)getContext()).getSupportFragmentManager(), "tips" );
                    }
                } else {
                    if( webHost != null ) {
                        // JSONObject.quote turns both values into JavaScript string literals, so
                        // callback done with tip Save sends edo.callback("done","Save");. A null
                        // description becomes the text null through String.valueOf.
                        String js = String.format("edo.callback(%s,%s);", JSONObject.quote(callback), JSONObject.quote(String.valueOf(button.getContentDescription())) );
                        webHost.sendJavascript(js);
                    }
                }
            } else {
                EdoLog.w("CommonTaskDetailTitle", "Nothing happens");
            }
        }
    }
    
    public void setWebHost(EdoWebHost webHost) {
        this.webHost = webHost;
    }
    
    /**
     * Reads hide flags from the recipe for the task's type, then lets the task's state override
     * archive and delete. A null task hides all four buttons, and the title text is hidden in
     * every case.
     */
    public void processTopbar(Task task) {
        Map topbarInfo = null;
        boolean hideShare = false;
        boolean hideInfo = false;
        boolean hideAchive = false;
        boolean hideDelete = false;
        if( task != null ) {
            try {
                // The numeric type is turned into a string for the lookup; when no recipe or
                // topbar map is found, every flag stays false.
                Recipe recipe = RecipeManager.getInstance().getRecipeByType(""+task.taskType);
                if( recipe != null ) {
                    topbarInfo = recipe.topbar;
                    if( topbarInfo != null ) {
                        // Each value is cast to Boolean and unboxed. A value of another type, or a
                        // null value, throws; the catch prints it, flags read before that point
                        // keep their values and later ones stay false.
                        hideShare = topbarInfo.containsKey("hideShare") ? (Boolean)topbarInfo.get("hideShare") : false;
                        hideInfo = topbarInfo.containsKey("hideInfo") ? (Boolean)topbarInfo.get("hideInfo") : false;
                        hideAchive = topbarInfo.containsKey("hideArchive") ? (Boolean)topbarInfo.get("hideArchive") : false;
                        hideDelete = topbarInfo.containsKey("hideDelete") ? (Boolean)topbarInfo.get("hideDelete") : false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // the archive button is only offered for states 4 and 1; state 5 also hides delete
            if( task.state != Task.TaskOpenState && task.state != Task.TaskProposedState ) {
                hideAchive = true;
                if( task.state == Task.TaskScheduledState )
                    hideDelete = true;
            }
        } else {
            hideShare = true;
            hideInfo = true;
            hideAchive = true;
            hideDelete = true;
        }
        
        if( hideShare )
            this.shareButton.setVisibility(View.GONE);
        else {
            this.shareButton.setVisibility(View.VISIBLE);
            this.shareButton.setImageResource(R.drawable.share_task);
            this.shareButton.setContentDescription("Share");
            // Side buttons get whatever listener is stored when this runs; with a null one they
            // have no handler, so taps on them do nothing, not even reach onClick.
            this.shareButton.setOnClickListener(this.clickListener);
        }
        
        if( hideInfo )
            this.infoButton.setVisibility(View.GONE);
        else {
            this.infoButton.setVisibility(View.VISIBLE);
            this.infoButton.setImageResource(R.drawable.info);
            this.infoButton.setContentDescription("Task info");
            this.infoButton.setOnClickListener(this.clickListener);
        }
        
        if( hideAchive )
            this.archiveButton.setVisibility(View.GONE);
        else {
            this.archiveButton.setVisibility(View.VISIBLE);
            this.archiveButton.setImageResource(R.drawable.archive);
            this.archiveButton.setContentDescription("Achieve");
            this.archiveButton.setOnClickListener(this.clickListener);
        }
        
        if( hideDelete )
            this.deleteButton.setVisibility(View.GONE);
        else {
            this.deleteButton.setVisibility(View.VISIBLE);
            this.deleteButton.setImageResource(R.drawable.trash);
            this.deleteButton.setContentDescription("Delete");
            this.deleteButton.setOnClickListener(this.clickListener);
        }
        
        // No title shows here until updateTitle(Context, JSONObject) supplies one.
        this.titleText.setVisibility(View.GONE);
    }
    
    /**
     * Shows or hides all four side buttons together without touching icons, tags, listeners or the
     * title, so showing them can bring back buttons hidden earlier, with whatever icon they last
     * had.
     */
    public void updateTitle(boolean supportInteractive) {
        if(supportInteractive) {
            this.shareButton.setVisibility(View.VISIBLE);
            this.infoButton.setVisibility(View.VISIBLE);
            this.archiveButton.setVisibility(View.VISIBLE);
            this.deleteButton.setVisibility(View.VISIBLE);
        } else {
            this.shareButton.setVisibility(View.GONE);
            this.infoButton.setVisibility(View.GONE);
            this.archiveButton.setVisibility(View.GONE);
            this.deleteButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Maps the buttons array by position onto the share, info, archive and delete slots, in that
     * order, ignoring entries past the fourth. A two-entry array sets up the first two slots and
     * hides the last two, clearing their tags.
     */
    public void updateTitle(Context context, JSONObject titleJson) {
    	ImageButton[] buttons = { shareButton,infoButton, archiveButton, deleteButton};

        if( titleJson != null ) {
            String title = titleJson.optString("title");
            // A missing or empty title hides the text view.
            if( !TextUtils.isEmpty(title) ) {
                this.titleText.setText(title);
                this.titleText.setVisibility(View.VISIBLE);
            } else {
                this.titleText.setVisibility(View.GONE);
            }
            JSONArray buttonsJSON = titleJson.optJSONArray("buttons");
            if( buttonsJSON != null ) {
                for( int i = 0; i < buttons.length; ++i ) {
                    // optJSONObject gives null past the end of the array or for an entry that is
                    // not an object, and that slot is hidden.
                    JSONObject buttonJSON = buttonsJSON.optJSONObject(i);
                    ImageButton button = buttons[i];
                    if( buttonJSON != null ) {
                        String iconId = buttonJSON.optString("icon");
                        String tip = buttonJSON.optString("tip");
                        // The tag and tip are stored before the icon check, so a slot hidden for
                        // an unknown icon still keeps its JSON tag.
                        button.setTag(buttonJSON);
                        button.setContentDescription(tip);
                        // EdoUtilities.getResId resolves the icon name against R.drawable with the
                        // given context; a result of zero or less hides the button.
                        int resId = EdoUtilities.getResId(iconId, context, R.drawable.class);
                        if( resId > 0 ) {
                            button.setImageResource(resId);
                            button.setVisibility(View.VISIBLE);
                            // Routing clicks to onClick here replaces any listener processTopbar
                            // gave this button.
                            button.setOnClickListener(this);
                        } else {
                            button.setVisibility(View.GONE);
                        }
                    } else {
                        button.setVisibility(View.GONE);
                        button.setTag(null);
                    }
                }
            } else {
            	 // Without a buttons array every slot is hidden, but tags from an earlier call
            	 // stay on the buttons.
            	 shareButton.setVisibility(View.GONE);
            	 infoButton.setVisibility(View.GONE);
            	 archiveButton.setVisibility(View.GONE);
            	 deleteButton.setVisibility(View.GONE);
            }
        } else {
        	 // A null description hides the title as well as all four buttons.
        	 shareButton.setVisibility(View.GONE);
        	 infoButton.setVisibility(View.GONE);
        	 archiveButton.setVisibility(View.GONE);
        	 deleteButton.setVisibility(View.GONE);
        	 titleText.setVisibility(View.GONE);
        }
    }
}
