/*
 * Runs the actions offered on task cards: an icon lookup map, sharing through EdoShareFragment
 * with text tailored to the chosen target, refreshing certain task types, showing directions,
 * opening the premium page, toggling a like, and placing a call. Each action reads from the Task
 * payload or from a string map of share fields, and most report back through toasts or an optional
 * IEdoDataCallback. Refresh first checks the network and that the location is fresh, then hands
 * off to updateTask. The Facebook-class share target is routed to shareToFacebook, which may first
 * ask for a publish permission.
 */
package com.sytevia.utils;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;

import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.op.EdoDirectionHelper;
import com.sytevia.op.EdoFacebookLike;
import com.sytevia.op.EdoLikeInstagramObj;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoWeatherHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.ActivityUtils;
import com.sytevia.ui30.PremiumWebActivity;
import com.sytevia.ui30.ShareInfoEditActivity;
import com.sytevia.ui30.fragment.EdoShareFragment;
import com.sytevia.webengine40.clientactions.EdoActionClientShowDirection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public final class QuickActionsHelper {
	/**
	 * Builds a new map on each call, keyed by action name and holding drawable resource ids. The
	 * refresh key maps to a drawable with a different name from its key.
	 */
	public static final HashMap<String, Integer> getQuickActionIcons() {
		HashMap<String, Integer> hash = new HashMap<String, Integer>();

		hash.put(
				"cardaction_travel_alerts",
				R.drawable.cardaction_travel_alerts
				);

		hash.put(
				"cardaction_auto_add",
				R.drawable.cardaction_auto_add
				);

		hash.put(
			"cardaction_call",
			R.drawable.cardaction_call
		);

		hash.put(
				"cardaction_discount",
				R.drawable.cardaction_discount
				);

		hash.put(
				"cardaction_merge_all",
				R.drawable.cardaction_merge_all
				);
		
		hash.put(
				"cardaction_navigate",
				R.drawable.cardaction_navigate
				);

		hash.put(
				"cardaction_refresh",
				R.drawable.sharp_refresh_rotate
				);

		hash.put(
				"cardaction_share",
				R.drawable.cardaction_share
				);
				
		return hash;
	}

	
	/**
	 * Shows the share picker. Hash keys read here are image, exclude, text, emailBody,
	 * emailSubject, twitterText and smsText, and any of them may be absent.
	 */
	public static final void share(final FragmentActivity fragment, final HashMap<String, String> hash, final String title){
		final EdoShareFragment shareFragment = new EdoShareFragment();

		Bundle bundle = new Bundle();
		// Without an image key, the picker is limited to plain text under the key spelled
		// "minetype".
		if(!hash.containsKey("image")){
			bundle.putString("minetype", "text/plain");
		}

		String excludedList = hash.get("exclude");
		// exclude is a JSON array string such as ["Mail","sms"], which becomes the lowercased
		// array {"mail","sms"}. A list that fails to parse is dropped, and the excluded key is
		// left out.
		if(excludedList != null && excludedList.length() > 0) {
			try{
				JSONArray array = new JSONArray(excludedList);
				int len = array.length();
				String[] a = new String[len];
				for(int i=0; i < len; i++) {
					String s = array.optString(i);
					a[i] = s.toLowerCase();
				}
				bundle.putStringArray("excluded", a);
			} catch(Exception e) {
				// ignore a malformed exclude list
			}
		}

		// setArguments runs only when the mime type or the exclusion list was added; the title is
		// put into the same Bundle afterwards.
		if (bundle.size() > 0) {
			shareFragment.setArguments(bundle);
		}

		if (!TextUtils.isEmpty(title))
			bundle.putString("title", title);

		// Runs with the Intent for the chosen target and fills its extras before it is sent.
		// Branches are tested in order on substrings of the target's class name, so a name
		// containing "mail" takes the first branch even if it also matches a later one.
		shareFragment.setCallback(new IEdoDataCallback() {
			@Override
			@SuppressLint("InlinedApi")
			public void callback(int status, Object output) {
				Intent intent = (Intent)output;
				ComponentName com = intent.getComponent();

				String className = com.getClassName();

				EdoLog.i("QuickActionsHelper", "class name:" + className);
				if(className.contains("mail")){
					String emailBody = hash.get("emailBody");
					// Without emailBody, the body becomes text plus an HTML sign-off link, or the
					// link alone when text is null. It is passed through Html.fromHtml, so the
					// extra holds styled text rather than raw markup.
					if(TextUtils.isEmpty(emailBody)){
						String text = hash.get("text");
						if(text == null)
							emailBody = "Sent via <a href='http://sharing.example'>ShareApp</a>";
						else
							emailBody = text	+ "<br/>Sent via <a href='http://sharing.example'>ShareApp</a>";
					}
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
					intent.putExtra(Intent.EXTRA_SUBJECT, hash.get("emailSubject"));
				}else if(className.contains("facebook")){
					String text = hash.get("text");
					// This branch sets no text extra. It starts the in-app share flow and marks
					// the intent with handled=true instead; with empty text it only shows a toast.
					if(!TextUtils.isEmpty(text)){
						shareToFacebook(fragment, text);
						intent.putExtra("handled", true);
					}else{
						EdoDialogHelper.toast("No information to share.");

					}
				}else if(className.contains("twitter")){
					String twitterText = hash.get("twitterText");
					// Twitter and SMS targets fall back to the generic text when their own field
					// is empty.
					if(TextUtils.isEmpty(twitterText)){
						twitterText = hash.get("text");
					}
					intent.putExtra(Intent.EXTRA_TEXT, twitterText);
					intent.putExtra(Intent.EXTRA_SUBJECT, hash.get("emailSubject"));
				}else if(className.contains("sms")|| className.contains("mms")){
					String smsText = hash.get("smsText");
					if(TextUtils.isEmpty(smsText)){
						smsText = hash.get("text");
					}
					intent.putExtra(Intent.EXTRA_TEXT, smsText);
					intent.putExtra(Intent.EXTRA_SUBJECT, hash.get("emailSubject"));
				}else{
					intent.putExtra(Intent.EXTRA_TEXT, hash.get("text"));
					intent.putExtra(Intent.EXTRA_SUBJECT, hash.get("emailSubject"));
				}

				// The image URL is added for every target, including the handled Facebook case.
				if(hash.containsKey("image")){
					intent.putExtra("image_url", hash.get("image"));
				}
			}
		});

		shareFragment.show(fragment.getSupportFragmentManager(), "share");
	}

	/**
	 * Same as the three-argument share, except the picker is limited to the targets named in type.
	 * type is a comma-separated list, for example "mail,sms" gives {"mail","sms"}, and it must not
	 * be null.
	 */
	public static final void share(final FragmentActivity fragment, final HashMap<String, String> hash, final String title, final String type){
		final EdoShareFragment shareFragment = new EdoShareFragment();

		Bundle bundle = new Bundle();
		if(!hash.containsKey("image")){
			bundle.putString("minetype", "text/plain");
		}

		String includeList = type;
		bundle.putStringArray("included", includeList.split(","));
		// The included array is always put, so the bundle is never empty and setArguments always
		// runs here.
		if (bundle.size() > 0) {
			shareFragment.setArguments(bundle);
		}

		if (!TextUtils.isEmpty(title))
			bundle.putString("title", title);

		shareFragment.setCallback(new IEdoDataCallback() {
			@Override
			@SuppressLint("InlinedApi")
			public void callback(int status, Object output) {
				Intent intent = (Intent)output;
				ComponentName com = intent.getComponent();

				String className = com.getClassName();

				EdoLog.i("QuickActionsHelper", "class name:" + className);
				if(className.contains("mail")){
					String emailBody = hash.get("emailBody");
					if(TextUtils.isEmpty(emailBody)){
						String text = hash.get("text");
						if(text == null)
							emailBody = "Sent via <a href='http://sharing.example'>ShareApp</a>";
						else
							emailBody = text	+ "<br/>Sent via <a href='http://sharing.example'>ShareApp</a>";
					}
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
					intent.putExtra(Intent.EXTRA_SUBJECT, hash.get("emailSubject"));
				}else if(className.contains("facebook")){
					String text = hash.get("text");
					if(!TextUtils.isEmpty(text)){
						shareToFacebook(fragment, text);
						intent.putExtra("handled", true);
					}else{
						EdoDialogHelper.toast("No information to share.");

					}
				}else if(className.contains("twitter")){
					String twitterText = hash.get("twitterText");
					if(TextUtils.isEmpty(twitterText)){
						twitterText = hash.get("text");
					}
					intent.putExtra(Intent.EXTRA_TEXT, twitterText);
					intent.putExtra(Intent.EXTRA_SUBJECT, hash.get("emailSubject"));
				}else if(className.contains("sms")|| className.contains("mms")){
					String smsText = hash.get("smsText");
					if(TextUtils.isEmpty(smsText)){
						smsText = hash.get("text");
					}
					intent.putExtra(Intent.EXTRA_TEXT, smsText);
					intent.putExtra(Intent.EXTRA_SUBJECT, hash.get("emailSubject"));
				}else{
					intent.putExtra(Intent.EXTRA_TEXT, hash.get("text"));
					intent.putExtra(Intent.EXTRA_SUBJECT, hash.get("emailSubject"));
				}

				if(hash.containsKey("image")){
					intent.putExtra("image_url", hash.get("image"));
				}
			}
		});

		shareFragment.show(fragment.getSupportFragmentManager(), "share");
	}


	/**
	 * Task types 2002, 2003 and 2011 are refreshed; any other type reports -1 at once. Failures
	 * report -1 through the callback. The success paths are handled inside updateTask.
	 */
	public static final void refresh(final Task task, final Map<String, Object> quickaction, final IEdoDataCallback callback) {
		if(task.taskType == 2002
				|| task.taskType == 2003
				|| task.taskType == 2011){
			// Without a network, nothing is requested, and the callback gets -1 after a toast.
			if(!EdoUtilities.isNetworkAvailable()){
				EdoDialogHelper.toast(R.string.network_error);
				if(callback != null)
				callback.callback(-1, task);
				return;
			}
		
			EdoLocationManager locationManager = EdoLocationManager.getInstance();
			Location location = locationManager.getLocation();
			// A fix is reused only if it is at most five minutes old (5*60*1000 = 300000 ms).
			// Otherwise a new fix is requested, and updateTask runs only when the update reports
			// status 0.
			if(location == null || (System.currentTimeMillis() - location.getTime() > 5*60*1000)){
				locationManager.updateLocation(new EdoLocationManager.Callback() {
					@Override
					public void callback(int status) {
						if(status == 0){
							updateTask(task, quickaction, callback);
						}else{
							EdoDialogHelper.toast(R.string.err_no_gps);
							if(callback != null)
								callback.callback(-1, task);
						}
					}
				});
			}else{
				updateTask(task, quickaction, callback);
			}
		}else if(callback != null){
			callback.callback(-1, task);
		}
	}

	/**
	 * Types 2002 and 2003 recompute directions, and type 2011 fetches the current weather. Both
	 * run asynchronously and finish in the callbacks below.
	 */
	private static void updateTask(final Task task, Map<String, Object> quickaction, final IEdoDataCallback callback){
		if(task.taskType == 2002 || task.taskType == 2003){
			EdoOpHelperCallback trafficOpCallback = new EdoOpHelperCallback(){
				@Override
				public void callback(int requestCode, int status, String result,
						HashMap<String, Object> payload) {
					EdoLog.d("QuickActionsHelper", "updateDirection result = " + status + " payload:" + payload);
					// On success, the data service is told the tasks changed and the caller's
					// callback is not invoked. If the service is null or the status is nonzero,
					// the callback gets -1.
					if(status == 0){
						IEdoDataService dataSevice = EdoApplication.getDataService();
						if(dataSevice != null){
							dataSevice.taskChangeNotify(true);
							return;
						}
					}
					if(callback != null)
						callback.callback(-1, task);
				}
			};

			EdoLocationManager edoLocationManager = 	EdoLocationManager.getInstance();
			EdoLocationManager.EdoLocation fromLoc = edoLocationManager.getEdoLoc();
			EdoLocationManager.EdoLocation toLoc = null;
			HashMap<String, Object> doSettings = UserManager.getInstance().getDoSettings(task.taskType, null);
			// The destination is looked up only when a current location exists; otherwise both
			// ends may be null when passed to the helper.
			if(fromLoc != null)
				toLoc = UserPreference.getDestination(doSettings);


			EdoDirectionHelper edoDirectionHelper = new EdoDirectionHelper(0,
					trafficOpCallback,
					fromLoc,
					toLoc,
					task.taskType);
			edoDirectionHelper.execute();
		}else if(task.taskType == 2011){
			EdoOpHelperCallback opCallback = new EdoOpHelperCallback() {
				@Override
				public void callback(int requestCode, int status, String result,
						HashMap<String, Object> payload) {
					EdoLog.d("QuickActionsHelper", "updateWeather result = " + status + " payload:" + payload);
					// Unlike the directions path, the callback is always invoked here, with -1,
					// after any result text is shown as a toast.
					if(status == 0){
						IEdoDataService dataSevice = EdoApplication.getDataService();
						if(dataSevice != null){
							dataSevice.taskChangeNotify(true);
						}
					}
					if(callback != null){
						if(!TextUtils.isEmpty(result))
							EdoDialogHelper.toast(result);
						callback.callback(-1, task);
					}
				}
			};
			EdoWeatherHelper edoWeatherHelper = new EdoWeatherHelper(0, opCallback);
			edoWeatherHelper.getCurrentWeather();
		}
	}

	
	public static final void navigate(final FragmentActivity fragment, Task task, Map<String, Object> quickaction){


		EdoActionClientShowDirection.showDirection(fragment, task);
	}

	/**
	 * featureId is read from a parameters HashMap as a string, parsed to an int and passed through
	 * fixFeatureId. If it is missing or not numeric, the page opens without the extra.
	 */
	public static final void premium(final FragmentActivity fragment, Task task, Map<String, Object> quickaction){
		Object parmsObj = quickaction.get("parameters");

		Intent premiumIntent = new Intent(fragment, PremiumWebActivity.class);
		if(parmsObj instanceof HashMap<?,?>){
			try {
				String featureId = (String)((HashMap)parmsObj).get("featureId");
				premiumIntent.putExtra("featureId", PremiumWebActivity.fixFeatureId(Integer.parseInt(featureId)));
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}		
		fragment.startActivity(premiumIntent);
	}

	public static final void like(final FragmentActivity fragment, Task task, Map<String, Object> quickaction){
		// The liked flag may be a Boolean or any value whose string form is "true" in any case;
		// anything else counts as not liked.
		Object liked = task.payload.get("liked");
		boolean bLiked = false;
		if(liked != null){
			if(liked instanceof Boolean)
				bLiked = (Boolean) liked;
			else{
				try{
					bLiked = Boolean.parseBoolean(liked.toString());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		HashMap<String, Object> attrMap = new HashMap<String, Object>();
		// Unlike carries the current liked state, so the request toggles it.
		if(bLiked){
			attrMap.put("Unlike", true);
		}else{
			attrMap.put("Unlike", false);
		}
			
		EdoOpHelperCallback opCallback = new EdoOpHelperCallback(){
			@Override
			public void callback(int requestCode, int status, String result,
					HashMap<String, Object> payload) {
				EdoLog.i("QuickActionsHelper", "likeFbObject result=" + status);
				EdoDialogHelper.toast(status);
			}};
		// Type 2071 likes the object under FBObjId, and types 5452–5454 like the one under
		// InstagramObjId. Other types send nothing.
		if(task.taskType == 2071){
			attrMap.put("objectId", task.payload.get("FBObjId"));
			EdoFacebookLike edoFacebookLike = new EdoFacebookLike(fragment, attrMap, opCallback);
			edoFacebookLike.execute();
		}else if(task.taskType == 5452
				|| task.taskType == 5454
				|| task.taskType == 5453){

			attrMap.put("objectId", task.payload.get("InstagramObjId"));
			EdoLikeInstagramObj helper = new EdoLikeInstagramObj(fragment, attrMap, opCallback);
			helper.execute();
		}


	}
	
	/**
	 * phoneNumber must be a List; only its first entry is used. Parentheses, spaces and hyphens
	 * are removed, so "(555) 123-4567" becomes "5551234567". A leading plus or any other character
	 * fails the digit check and ends in the toast.
	 */
	public static final void call(final FragmentActivity context, Task task, Map<String, Object> quickaction){
		Object number = task.payload.get("phoneNumber");
		if(number instanceof List<?>){
			String phoneNumber=((List<?>) number).get(0).toString();
			if(!TextUtils.isEmpty(phoneNumber)){
				phoneNumber = phoneNumber.replace("(", "").replace(")", "").replace(" ","").replace("-", "");
				if(TextUtils.isDigitsOnly(phoneNumber)){
					final String toNumber = phoneNumber;
					EdoDialogHelper.confirm(context, "Call " + phoneNumber, new SimpleFragmentDialogCallback(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE)
								ActivityUtils.call(context, toNumber, 0);

						}});
					// Returning here skips the failure toast; the call is placed only if the
					// positive button is pressed.
					return;
				}
			}
		}
		EdoDialogHelper.toast("No valid number to call");
	}

	/**
	 * Opens the share editor with type 2 once the publish permission is connected. If it is not
	 * connected, the permission is requested first: status 0 opens the editor, status -2 does
	 * nothing, and any other status shows an alert.
	 */
	private static void shareToFacebook(final FragmentActivity fragmentActivity, final String shareText){
		final PermissionManager permissionManager = PermissionManager.getInstance();
		if(permissionManager.isConnected("Facebook|publish_actions")){
			Intent intent = new Intent(fragmentActivity, ShareInfoEditActivity.class);
			intent.putExtra("shareText", shareText);
			intent.putExtra("type", 2);
			fragmentActivity.startActivity(intent);
		}else{
			permissionManager.connect("Facebook|publish_actions", fragmentActivity, new EdoPermissionCallback() {
				@Override
				public void callback(int status, HashMap<String, Object> payload) {
					if(status == 0){

						Intent intent = new Intent(fragmentActivity, ShareInfoEditActivity.class);
						intent.putExtra("shareText", shareText);
						intent.putExtra("type", 2);
						fragmentActivity.startActivity(intent);
					}else if(status != -2){
						EdoDialogHelper.alert(fragmentActivity, "Failed to get permissions");
					}
				}
			});
		}
	}
}
