/*
 * Shows a share dialog that lists apps able to receive a send intent and hands the tapped app's
 * intent to a caller-supplied callback before launching it. onCreate reads the title, MIME type
 * and keyword lists from saved state or arguments, queries the package manager, filters each
 * target through isAllowed, removes duplicates and sorts them with ResolveInfoComparator. The
 * resulting list backs a two-column grid, and onItemClick uses the tapped position to pick the
 * target. The callback may mark the intent as handled, leave it to be launched directly, or supply
 * an image URL that is downloaded and attached before launching.
 */
package com.sytevia.ui30.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EdoShareFragment extends DialogFragment implements AdapterView.OnItemClickListener {
	final static String TAG = EdoShareFragment.class.getSimpleName();
	
	/**
	 * Default heading, replaced when the saved state or arguments carry a "title" key.
	 */
	String title = "Share via";
	/**
	 * Saved and restored under the key "minetype"; when empty, the dialog gathers both text and
	 * image share targets and sends intents typed application/octet-stream.
	 */
	String mimeType;

	/**
	 * Receives the prepared intent on each tap; without it, taps do nothing.
	 */
	IEdoDataCallback shareCallback;
	ShareAdapter adapter;
	/**
	 * Built and sorted in onCreate; the grid shows it in order, so a tapped position indexes the
	 * same entry here.
	 */
	List<ResolveInfo> resolvedActivities;
	PackageManager packageManager;
	
	/**
	 * Substrings matched against activity class names; isAllowed decides how the two lists
	 * combine.
	 */
	String[] excludedKeywords;
	String[] includedKeywords;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.edo_dialog_menu);
		
		// A restored state takes precedence, and the arguments are read only when there is none.
		if(savedInstanceState == null)
			savedInstanceState = this.getArguments();
		
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("title"))
				title = savedInstanceState.getString("title", title);
			if(savedInstanceState.containsKey("minetype"))
				mimeType = savedInstanceState.getString("minetype");
			if(savedInstanceState.containsKey("excluded"))
				excludedKeywords = savedInstanceState.getStringArray("excluded");
			if(savedInstanceState.containsKey("included"))
				includedKeywords = savedInstanceState.getStringArray("included");
		}
		
		packageManager = getActivity().getPackageManager();
		// Keyed by activity class name, so a target that answers both the text and the image query
		// appears once.
		HashMap<String, ResolveInfo> resolveInfoMap = new HashMap<String, ResolveInfo>();
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		if(TextUtils.isEmpty(mimeType)) {
			// share only to these ones
			intent.setType("text/plain");
			List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0x00010000 /*PackageManager.MATCH_DEFAULT_ONLY*/);
			for (ResolveInfo info : resInfos) {
				if(isAllowed(info))
					resolveInfoMap.put(info.activityInfo.name, info);
			}
			// The same intent is queried again with an image type; names already kept from the
			// text pass are logged and skipped before isAllowed runs.
			intent.setType("image/*");
			resInfos = packageManager.queryIntentActivities(intent, 0x00010000 /*PackageManager.MATCH_DEFAULT_ONLY*/);
			for (ResolveInfo info : resInfos) {
				if(resolveInfoMap.containsKey(info.activityInfo.name)) {
					EdoLog.i(TAG, "duplicate " + info.activityInfo.name);
					continue;
				}
				if(isAllowed(info))
					resolveInfoMap.put(info.activityInfo.name, info);
			}
		}
		else {
			intent.setType(mimeType);
			List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0x00010000 /*PackageManager.MATCH_DEFAULT_ONLY*/);
				for (ResolveInfo info : resInfos) {
					if(isAllowed(info))
						resolveInfoMap.put(info.activityInfo.name, info);
				}
		}
		
		// The map has no order, so the list is sorted: known services by fixed weight first, then
		// by label.
		resolvedActivities = new ArrayList<ResolveInfo>(resolveInfoMap.values());
		Collections.sort(resolvedActivities, new ResolveInfoComparator());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("minetype", mimeType);
		outState.putStringArray("excluded", excludedKeywords);
		outState.putStringArray("included", includedKeywords);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// For example, a screen 1080 pixels wide gives an 864-pixel dialog, and the height wraps
		// the grid.
		int dialogWidth = (int)(EdoUtilities.getScreenWidth(getActivity()) * 0.8F);
		getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.dialog_layout_common, container, false);

    	TextView txtTitle = (TextView)layout.findViewById(R.id.dialog_layout_common_title_txt);
    	txtTitle.setText(title);
    	
    	FragmentActivity activity = getActivity();
    	
    	GridView grid = new GridView(activity);
    	grid.setNumColumns(2);
    	adapter = new ShareAdapter();
    	grid.setAdapter(adapter);
    	grid.setOnItemClickListener(this);
    	
    	layout.addView(grid);
    	
    	return layout;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Without a callback, the tap is ignored and the dialog stays open.
		if(shareCallback == null)
			return;
		
		final FragmentActivity activity = getActivity();
		ResolveInfo info = resolvedActivities.get(position);
		final ActivityInfo resActivity = info.activityInfo;
		
		final Intent intent = new Intent(Intent.ACTION_SEND);
		// An explicit component sends the share straight to the tapped activity rather than
		// through a system chooser.
		intent.setComponent(new ComponentName(resActivity.applicationInfo.packageName, resActivity.name));
		if(TextUtils.isEmpty(mimeType))
			intent.setType("application/octet-stream");
		else
			intent.setType(mimeType);
		
		try {
			// A failing callback is logged and nothing is launched.
			shareCallback.callback(0, intent);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} 
		
		// the data is ready when checked the handled value in the intent
		if(intent.getBooleanExtra("handled", false)) {
			this.dismiss();
			return;
		}
		
		// A callback that puts an "image_url" extra asks for the image to be downloaded and
		// attached; otherwise the intent is launched as the callback left it.
		String imageUrl = intent.getStringExtra("image_url");
		if(TextUtils.isEmpty(imageUrl)) {
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		else {
			// The download runs asynchronously behind a loading dialog; the activity and intent
			// are captured as finals because this fragment dismisses itself right after starting
			// the request.
			final EdoLoadingDialogFragment loadingDialog = EdoDialogHelper.loading();
			loadingDialog.setCancelable(true);
			AjaxCallback<File> downloadCallback = new AjaxCallback<File>() {
				@Override
				public void callback(String url, File file, AjaxStatus status) {
					onImageDownloaded(url, file, status);
				}
				public void onImageDownloaded(String url, File file, AjaxStatus status) {
					loadingDialog.dismiss();
					if(file != null) {
						File tempDir = AQUtility.getTempDir();
						// For example, a cached file named "abc" becomes "Sytevia_abc.png".
						File destFile = new File(tempDir, String.format("Sytevia_%s.png", file.getName()));
						EdoIOUtilities.copyFile(file, destFile);
						
						destFile.setReadable(true, false);
						
						// The type is switched to image/jpeg before the stream is attached,
						// replacing whatever type was set earlier.
						intent.setType("image/jpeg");
						intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + destFile.getAbsolutePath()));
						
						activity.startActivity(intent);
					}
					else {
						EdoDialogHelper.toast("Image donwload failed.");
					}
				}
			};
			loadingDialog.show(getFragmentManager(), "loading");
			// The file cache lets a repeated URL reuse the cached copy, and uiCallback delivers
			// the result on the main thread, where the dialog and activity calls are made.
			downloadCallback.type(File.class).fileCache(true).uiCallback(true)
					.url(imageUrl).async(activity);
		}
		
		// Reached on both the direct-launch and the download path; on the download path, the share
		// finishes later inside the download callback.
		this.dismiss();
	}
	
	
	class ShareAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Reports zero until onCreate has built the list.
			return resolvedActivities==null ? 0 : resolvedActivities.size();
		}

		@Override
		public Object getItem(int position) {
			return resolvedActivities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ResolveInfo info = resolvedActivities.get(position);
			
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_share, parent, false);
			}
			
			convertView.setTag(position);
			ImageView imageIcon = (ImageView) convertView.findViewById(R.id.item_share_icon);
			TextView txtName = (TextView) convertView.findViewById(R.id.item_share_name);

			// Icon and label are loaded through the package manager on every bind; they are not
			// cached.
			imageIcon.setImageDrawable(info.activityInfo.loadIcon(packageManager));
			txtName.setText(info.activityInfo.loadLabel(packageManager));
			
			return convertView;
		}
		
	}

	public void setCallback(IEdoDataCallback callback) {
		this.shareCallback = callback;
	}

	/**
	 * An included list, when present, is the only test: a name passes if it contains any included
	 * keyword. Otherwise, a name is rejected if it contains any excluded keyword, and the
	 * remaining names must contain one of a fixed set of keywords.
	 */
	private boolean isAllowed(ResolveInfo info) {
		String activityName = info.activityInfo.name.toLowerCase(Locale.US);

		if (includedKeywords != null) {
			for( String key : includedKeywords )
			{
				String subKey = key.trim().toLowerCase(Locale.US);
				// Friendly keywords are mapped to name fragments; for example, an included " Text
				// " becomes "mms" and keeps any activity whose name contains "mms".
				if ("text".equals( subKey ))
					subKey = "mms";
				else if ("email".equals( subKey ))
					subKey = "mail";
				if (activityName.contains( subKey ))
					return true;
			}

			// With an included list present, nothing outside it passes, so the excluded and fixed
			// lists are never consulted.
			return false;
		}
		
		if (excludedKeywords != null) {
			for( String key : excludedKeywords )
			{
				if( activityName.contains( key ))
					return false;
			}
		}
		
		// Without an included list, only names containing one of these keywords are kept.
		String[] allowedKeywords={"facebook", "twitter", "sms", "mms", "mail", "evernote"};
		for( String key : allowedKeywords ) {
			if( activityName.contains( key ))
				return true;
		}
		return false;
	}
	
	
	class ResolveInfoComparator implements Comparator
    {
        public int compare(Object object1, Object object2)
        {
            return comparePriority((ResolveInfo) object1, (ResolveInfo) object2);
        }

        /**
         * Each name gets a weight from the first keyword it contains: facebook -500, twitter -400,
         * sms or mms -300, mail -200, and 0 otherwise; lower weights sort first.
         */
        private int comparePriority(ResolveInfo info1, ResolveInfo info2)
        {
            
            int w1 = 0;
            int w2 = 0;
            
    		String name1 = info1.activityInfo.name.toLowerCase(Locale.US);
    		String name2 = info2.activityInfo.name.toLowerCase(Locale.US);
    		
    		if(name1.contains("facebook")) {
    			w1 = -500;
    		}
    		else if(name1.contains("twitter")) {
    			w1 = -400;
    		}
    		else if(name1.contains("sms") || name1.contains("mms")) {
    			w1 = -300;
    		}
     		else if(name1.contains("mail")) {
     			w1 = -200;
     		}
    		
    		if(name2.contains("facebook")) {
    			w2 = -500;
    		}
    		else if(name2.contains("twitter")) {
    			w2 = -400;
    		}
    		else if(name2.contains("sms") || name2.contains("mms")) {
    			w2 = -300;
    		}
     		else if(name2.contains("mail")) {
     			w2 = -200;
     		}
     		
			String label1 = "" + info1.activityInfo.loadLabel(packageManager);
			String label2 = "" + info2.activityInfo.loadLabel(packageManager);                    
			
			// Equal weights fall back to the loaded labels; for example, a mail target (-200)
			// sorts before an unmatched one (0), and two mail targets are ordered by label text.
			return w1<w2 ? -1 : w1>w2 ? 1 : label1.compareTo(label2);
        }      
    }
}
