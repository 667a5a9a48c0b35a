/*
 * Static helpers that launch external apps for email, calls, dialing, SMS, the app store page and
 * sharing, and that map a task to the in-app screen showing it. They also report whether an
 * activity is finished and restyle an activity's window as a centered dialog. Most launchers build
 * an intent, call startActivityForResult when requestCode is positive and startActivity otherwise.
 * When no app can handle the intent, they catch ActivityNotFoundException and show an alert or
 * toast instead.
 */
package com.sytevia.ui30;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoUtilities;

import java.io.File;
import java.net.URLEncoder;

public final class ActivityUtils 
{	
	/**
	 * Start email activity
	 * @param activity startActivityForResult is called on it if requestCode is positive
	 * @param addressTo if address is empty, {@link android.content.Intent#ACTION_SEND} is used, otherwise, {@link android.content.Intent#ACTION_SENDTO} 
	 * is used
	 */
	public static final void sendEmail(FragmentActivity activity, String addressTo, String[] addressCC, String[] addressBC, 
			String subject, String body, int requestCode, boolean isBodyHtml)
	{
		// Only ActivityNotFoundException from starting the activity is caught and turned into an
		// alert; any other exception reaches the caller.
		try
		{
			Intent intent = null;
			if (TextUtils.isEmpty(addressTo) )
			{
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");				
			}
			else
			{
				intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"+addressTo));
			}
			
			// Null or zero-length CC and BCC arrays are skipped, so those extras are left out
			// rather than set empty.
			if (addressCC != null && addressCC.length > 0)
				intent.putExtra(Intent.EXTRA_CC, addressCC);
			if (addressBC != null && addressBC.length > 0)
				intent.putExtra(Intent.EXTRA_BCC, addressBC);
			
			if (!TextUtils.isEmpty(subject))
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			
			if (!TextUtils.isEmpty(body))
			{				
				// An HTML body is converted to a Spanned, which goes into EXTRA_TEXT as a
				// CharSequence so markup becomes styled text; a plain body is passed unchanged.
				if (isBodyHtml)
				{					
					Spanned spanBody = Html.fromHtml(body);
					intent.putExtra(Intent.EXTRA_TEXT, spanBody);
				}
				else
					intent.putExtra(Intent.EXTRA_TEXT, body);
			}
			
			// addFlags keeps any flags already on the intent; NEW_TASK opens the mail app in its
			// own task and CLEAR_WHEN_TASK_RESET drops it when that task is reset.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			
			// A requestCode of zero or below means no result is expected, so plain startActivity
			// is used.
			if (requestCode > 0)
				activity.startActivityForResult(intent,requestCode);
			else
				activity.startActivity(intent);
		}
		catch (android.content.ActivityNotFoundException e)
		{
			EdoDialogHelper.alert(activity, R.string.has_no_email_client);
		}
	}
	
	/**
	 * ACTION_CALL places the call directly instead of opening the dialer; the number is appended
	 * to "tel:" without encoding, and setFlags replaces every existing flag.
	 */
	public static final void call(FragmentActivity mActivity,String phone,int requestCode){
		try{
			Uri u=Uri.parse("tel:"+phone);
			Intent i=new Intent(Intent.ACTION_CALL,u);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			if(requestCode>0){
				mActivity.startActivityForResult(i,requestCode);
			}else{
				mActivity.startActivity(i);
			}
		}catch(android.content.ActivityNotFoundException e){
			EdoDialogHelper.alert(mActivity, R.string.has_no_phone_call_client);
		}
	}
	
	
	/**
	 * ACTION_DIAL with no data opens the dialer without a number filled in.
	 */
	public static final void dial(FragmentActivity mActivity,int requestCode) {
		try {
			Intent i = new Intent(Intent.ACTION_DIAL);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			if (requestCode > 0) {
				mActivity.startActivityForResult(i, requestCode);
			} else {
				mActivity.startActivity(i);
			}
		} catch (android.content.ActivityNotFoundException e) {
			EdoDialogHelper.alert(mActivity,R.string.has_no_phone_call_client);
		}
	}
	
	/**
	 * Single-argument variant with no recipient. On API 19 and above it sends plain text,
	 * restricted to the default SMS package when the system reports one and otherwise open to any
	 * app that accepts text. Below 19 it opens the SMS view type, with the body in "sms_body" only
	 * when it is non-empty.
	 */
	public static final void sendSMS(FragmentActivity mActivity,String body,int requestCode){
		Intent smsIntent = null; 
		if(Build.VERSION.SDK_INT >= 19){
			String defaultApplication = Telephony.Sms.getDefaultSmsPackage(mActivity); 
			smsIntent = new Intent(Intent.ACTION_SEND); 
			smsIntent.setType("text/plain"); 
			smsIntent.putExtra(Intent.EXTRA_TEXT, body); 
			if(defaultApplication != null){
				smsIntent.setPackage(defaultApplication);
			} 
		}else{
			smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setType("vnd.android-dir/mms-sms");
			if (!TextUtils.isEmpty(body))
				smsIntent.putExtra("sms_body",body);
		}
		try{
			if(requestCode > 0){
				mActivity.startActivityForResult(smsIntent,requestCode);
			}else{
				mActivity.startActivity(smsIntent);
			}
		}catch(ActivityNotFoundException e){
			EdoDialogHelper.alert(mActivity,R.string.has_no_sms_client);
		}
	}
	/**
	 * The smsto: URI addresses the given number; the body is added as "sms_body" only when it is
	 * non-empty.
	 */
	public static final void sendSMS(FragmentActivity mActivity,String phoneNumber,String smsBody,int requestCode){
		try{
			Uri u=Uri.parse("smsto:"+phoneNumber);
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO,u);
			if(!TextUtils.isEmpty(smsBody)){
				smsIntent.putExtra("sms_body",smsBody);
			}
			if(requestCode > 0){
				mActivity.startActivityForResult(smsIntent,requestCode);
			}else{
				mActivity.startActivity(smsIntent);
			}
		}catch(ActivityNotFoundException e){
			EdoDialogHelper.alert(mActivity,R.string.has_no_sms_client);
		}
	}
	
	@SuppressLint("InlinedApi")
	public static final void goToMarket(final Activity activity, final String packageName) {		
		try {
			// The market: scheme needs an app-store app to resolve it; if none exists, the catch
			// below shows a toast.
			Uri uri = Uri.parse("market://details?id=" + packageName+"&write_review=true");
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException anfe) {
			EdoDialogHelper.toast("Couldn't launch the market");
		}
	}
	/**
	 * Share subject/text/pic via other App
	 * @param activity
	 * @param appName used as subject and title
	 * @param appIntroduction used as text
	 * @param pic The Photo to share. The resolution and size will affect the on-screen displaying
	 */
	public static final void share(final Activity activity, final String appName, final String appIntroduction, File pic){
		
		Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
		if(pic != null && pic.exists()){    
		    File picFile = new File(activity.getCacheDir(), String.format("%s_%s.png", activity.getString(R.string.app_name), System.currentTimeMillis()));
		    EdoIOUtilities.copyFile(pic, picFile);
		    picFile.setReadable(true, false);
		    android.net.Uri _shareUri = android.net.Uri.parse("file://"+picFile.getAbsolutePath());
		    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM,_shareUri);
			shareIntent.setType("image/*");
		}else{
			shareIntent.setType("text/plain");
		}
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,appName);
		shareIntent.putExtra(Intent.EXTRA_TITLE, appName);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, appIntroduction);
	    try{
	    	shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    	// The chooser makes the user pick a target app on every share rather than reusing a
	    	// default.
	    	activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
	    }catch(android.content.ActivityNotFoundException e){
	    	e.printStackTrace();
	    	EdoDialogHelper.toast("Unable to share!");
	    }
	}
	
	
	/**
	 * Maps the task's type to its target activity; several types share PhotoListActivity, and one
	 * adds an account_type extra. Unmatched types get TaskDetailActivity only when
	 * hasDetailScreen() is true, otherwise the result is null, so callers must check it.
	 */
	public static final Intent getIntent(Activity activity,Task task){
		Intent intent = null;
		if (task.taskType == 100){
			intent = new Intent(activity,FacebookBirthdayActivity.class);
		}else if(task.taskType == 2071 || task.taskType == 5452 || task.taskType == 5454
				|| task.taskType == 5453 || task.taskType == 2121 || task.taskType == 2073){
			intent = new Intent(activity,PhotoListActivity.class);
		}else if (task.taskType == 7){
			intent = new Intent(activity,DuplicateContactActivity.class);
		}else if (task.taskType == 5455){
			intent = new Intent(activity,ContactBatchAddActivity.class);
		}else if (task.taskType == 2077){
			intent = new Intent(activity,DuplicateContactPremiumActivity.class);
		}else if (task.taskType == 5459){
			intent = new Intent(activity,AttachmentsActivity.class);
		}else if (task.taskType == 5464){
			intent = new Intent(activity,SmartMergeStep1Activity.class);
		}else if (task.taskType == 5456) {
			intent = new Intent(activity,AccountInfoActivity.class);
			intent.putExtra("account_type", "Evernote");
		}else if (task.taskType == 5461){
			intent = new Intent(activity,DeadEmailActivity.class);
		}else if (task.hasDetailScreen()){
			intent = new Intent(activity,TaskDetailActivity.class);
		}
		
		// Extras and SINGLE_TOP are added only to a created intent, so a null result stays null.
		if (intent != null){
			intent.putExtra("TASK_TYPE", task.taskType);
			intent.putExtra("TASK_ID", task.taskId);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		return intent;
	}
	
	/**
	 * Same mapping as the Task variant but keyed by an explicit id and type; an unmatched type
	 * always falls back to TaskDetailActivity, so this variant always returns an intent.
	 */
	public static final Intent getIntent(Activity activity,String id,int taskType){
		Intent intent = null;
		if (taskType == 100){
			intent = new Intent(activity,FacebookBirthdayActivity.class);
		}else if(taskType == 2071 || taskType == 5452 || taskType == 5454
				|| taskType == 5453 || taskType == 2121 || taskType == 2073){
			intent = new Intent(activity,PhotoListActivity.class);
		}else if (taskType == 7){
			intent = new Intent(activity,DuplicateContactActivity.class);
		}else if (taskType == 5455){
			intent = new Intent(activity,ContactBatchAddActivity.class);
		}else if (taskType == 2077){
			intent = new Intent(activity,DuplicateContactPremiumActivity.class);
		}else if (taskType == 5459){
			intent = new Intent(activity,AttachmentsActivity.class);
		}else if (taskType == 5464){
			intent = new Intent(activity,SmartMergeStep1Activity.class);
		}else if (taskType == 5456) {
			intent = new Intent(activity,AccountInfoActivity.class);
			intent.putExtra("account_type", "Evernote");
		}else if (taskType == 5461){
			intent = new Intent(activity,DeadEmailActivity.class);
		}else{
			intent = new Intent(activity,TaskDetailActivity.class);
		}
		
		if (intent != null){
			intent.putExtra("TASK_TYPE", taskType);
			intent.putExtra("TASK_ID", id);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		return intent;
	}
	
	/**
	 * Context variant that adds cases opening EdoWebActivity with a URL taken from the task
	 * payload. NEW_TASK is set at the end because starting an activity from a non-activity context
	 * requires it. A case whose URL cannot be built leaves the intent null.
	 */
	public static final Intent getIntent(Context context,Task task){
		
		Intent intent = null;
		
		if (task.taskType == 100){
			intent = new Intent(context,FacebookBirthdayActivity.class);
		}else if(task.taskType == 2071 || task.taskType == 5452 || task.taskType == 5454
				|| task.taskType == 5453 || task.taskType == 2121 || task.taskType == 2073){
			intent = new Intent(context,PhotoListActivity.class);
		}else if (task.taskType == 7){
			intent = new Intent(context,DuplicateContactActivity.class);
		}else if (task.taskType == 5455){
			intent = new Intent(context,ContactBatchAddActivity.class);
		}else if (task.taskType == 2077){
			intent = new Intent(context,DuplicateContactPremiumActivity.class);
		}else if (task.taskType == 5459){
			intent = new Intent(context,AttachmentsActivity.class);
		}else if (task.taskType == 5464){
			intent = new Intent(context,SmartMergeStep1Activity.class);
		}else if (task.taskType == 5456) {
			intent = new Intent(context,AccountInfoActivity.class);
			intent.putExtra("account_type", "Evernote");
		}else if (task.taskType == 5461){
			intent = new Intent(context,DeadEmailActivity.class);
		}else if (task.taskType == 2011){
			
			// City and state are each URL-encoded and joined with "%20", e.g. "San Jose" and "CA"
			// give "San+Jose%20CA"; a missing key or any exception leaves the value null and no
			// intent is made.
			String encodedUrl = null;
			try{
				if (task != null && task.payload != null 
						&& task.payload.containsKey("city")
						&& task.payload.containsKey("state")) 
				{
					String city = task.payload.get("city").toString();
					String state = task.payload.get("state").toString();
					city = URLEncoder.encode(city,"UTF-8");
					state = URLEncoder.encode(state, "UTF-8");
					encodedUrl = city+"%20"+state;
				}
			}catch(Exception e){
				e.printStackTrace();
			}		
			if (encodedUrl!= null)
			{
				String wundergroundUrl = "http://www.wunderground.com/q/" + encodedUrl;
				intent = new Intent(context,EdoWebActivity.class);
				intent.putExtra("url", wundergroundUrl);
			}
			
		}else if (task.taskType == 5470
				|| task.taskType == 50
				|| task.taskType == 5483
				|| task.taskType == 5484
				|| task.taskType == 5485
				|| task.taskType == 5486){
			// The URL comes from the "sourceEmailUrl" payload entry; if that entry is absent, no
			// intent is created for these types.
			String sourceEmailURL = null;
			try{
				if (task != null && task.payload != null 
						&& task.payload.containsKey("sourceEmailUrl"))
				{
					sourceEmailURL = task.payload.get("sourceEmailUrl").toString();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			
			if (sourceEmailURL!= null)
			{
				intent = new Intent(context,EdoWebActivity.class);
				intent.putExtra("url", sourceEmailURL);
			}
		}else if (task.taskType == 2015) {
			String boardingPassURL = null;
			try {
				if (task != null && task.payload != null) {
					Object boardingPassURLObj = task.payload.get("eboardingpassUrl");
					// A null entry or the literal string "none" both count as having no
					// boarding-pass URL.
					if (boardingPassURLObj != null && !"none".equals(boardingPassURLObj)) {
						boardingPassURL = boardingPassURLObj.toString();
					} else {
						// This Eticket/BP doesn't have eBP, fallback to source email
						Object sourceUrl = task.payload.get("sourceEmailUrl");
						if (sourceUrl != null)
							boardingPassURL = sourceUrl.toString();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (boardingPassURL != null) {
				intent = new Intent(context, EdoWebActivity.class);
				intent.putExtra("url", boardingPassURL);
			}
		}else if (task.hasDetailScreen()){
			intent = new Intent(context,TaskDetailActivity.class);
		}
		
		if (intent != null){
			// setFlags replaces the flags, so CLEAR_TOP and NEW_TASK are the only ones on the
			// returned intent.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
					| Intent.FLAG_ACTIVITY_NEW_TASK) ;
			intent.putExtra("TASK_TYPE", task.taskType);
			intent.putExtra("TASK_ID", task.taskId);
		}
		return intent;
	}
	
	/**
	 * A null activity counts as finished. isDestroyed is consulted only on API 17 and above, where
	 * it exists; a BaseActivity's own destroyed field is checked after that.
	 */
	@SuppressLint("NewApi") 
	public static final boolean isActivityFinished(Activity activity)
	{
		if (activity != null)
		{
			if (activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()))
			{
				return true;
			}
			
			if (activity instanceof BaseActivity)
				return ((BaseActivity)activity).destroyed;
			return false;
		}
		return true;
	}
	/**
	 * Sizes the window to 80% of screen width and 60% of height, e.g. 1080x1920 gives 864x1152,
	 * centered, with 0.9 alpha and 0.7 dim behind. Assigning lp.flags replaces every existing
	 * window flag with FLAG_DIM_BEHIND alone. It then pads the content root over a rounded
	 * background and covers it with a click layer that forwards taps to callback.
	 */
	public static final void makeDialog(FragmentActivity activity,View.OnClickListener callback){
		Window window = activity.getWindow();
		LayoutParams lp = window.getAttributes();
		lp.width = (int)(EdoUtilities.getScreenWidth(activity)*0.8f);
		float screenHeight = EdoUtilities.getScreenHeight(activity);
		lp.height = (int) (screenHeight*0.6f);
		lp.alpha = 0.9f;
		lp.dimAmount=0.7f; 
		lp.flags=WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
		
		ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
		container.setBackgroundResource(R.drawable.sharp_white_round);
		int padding = activity.getResources().getDimensionPixelSize(R.dimen.margin_s);
		container.setPadding(padding, padding, padding, padding);
		
		View clickableLayer = new View(activity);
		clickableLayer.setId(R.id.common_task_detail_tip_btn);
		// Added as the content root's last child, the layer draws above the existing views and
		// takes their clicks; the WindowManager.LayoutParams used here is a ViewGroup.LayoutParams
		// subtype, so addView accepts its MATCH_PARENT sizes.
		container.addView(clickableLayer,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		clickableLayer.setOnClickListener(callback);
	}
}
