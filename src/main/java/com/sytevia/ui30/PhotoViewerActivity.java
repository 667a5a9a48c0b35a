/*
 * Shows a task's photos in a swipeable pager, one zoomable page per photo, with like, comment,
 * share, save-to-gallery and caption actions. onCreate reads the task id, start index and
 * full-screen flag from saved state or intent extras, then asks the application for the data
 * service. Once that arrives in callback, the task's "photoIds" payload, either JSON text or a
 * ready list, becomes the photos list and the pager is built. Each TopPhotoFragment registers with
 * the activity while attached, so setScreenMode can tell every live page to slide its footer out
 * of view or back in.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.customcontrols.HackyViewPager;
import com.sytevia.customcontrols.IconDrawable;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.op.EdoFacebookLike;
import com.sytevia.op.EdoLikeInstagramObj;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.fragment.EdoShareFragment;
import com.sytevia.ui30.fragment.TipsDialogFragment;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Acts as its own page-change listener, to remember the current page, and as the data callback
 * that receives the data service.
 */
public class PhotoViewerActivity extends BaseActivity implements ViewPager.OnPageChangeListener,IEdoDataCallback{
	static final String TAG=PhotoViewerActivity.class.getSimpleName();
	
	
	public static final String PHOTO_INDEX="index";
	
	
	/**
	 * Position of the current page. It comes from the bundle, is updated by onPageSelected and is
	 * written back in onSaveInstanceState.
	 */
	int index;
	/**
	 * Each element is read by the pages as a HashMap with keys such as src, title, caption, liked,
	 * FBObjId and InstagramObjId. It stays null until callback runs, so the adapter reports zero
	 * pages before then.
	 */
	ArrayList<? extends Parcelable> photos;

	HackyViewPager viewPager;
	AQuery aQuery;
	/**
	 * True while footers are hidden. It is changed only through setScreenMode, which ignores calls
	 * that would not change it.
	 */
	boolean fullScreen;
	
	/**
	 * Pages currently attached. The set is created lazily on the first register call.
	 */
	HashSet<TopPhotoFragment> fragments;
	
	IEdoDataService dataService;
	Task task;
	
	/**
	 * One loading dialog shared by all pages. It is shown when a like request starts and dismissed
	 * in opCallback.
	 */
	EdoLoadingDialogFragment loadingDialog;
	String taskId;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// Window features must be requested before setContentView, so the landscape check runs
		// first. Because rotation is allowed and recreates the activity, this check runs again on
		// each orientation.
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		setContentView(R.layout.activity_image_viewer);
		
		// On a first launch there is no saved state, so the same keys are read from the intent
		// extras instead.
		if(savedInstanceState==null)
			savedInstanceState=getIntent().getExtras();
		
		if(savedInstanceState!=null){
		
			fullScreen=savedInstanceState.getBoolean("fullScreen");
						
			index=savedInstanceState.getInt(PHOTO_INDEX);
			taskId=savedInstanceState.getString("TASK_ID");
			loadingDialog=EdoDialogHelper.loading();
			// Pager setup is left to callback, which receives the service object.
			EdoApplication.getDataService(this);
		}else{
			// With neither a saved bundle nor extras, no service is requested and the pager is
			// never built.
			EdoLog.e(TAG, "task_id is null");
		}
		
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The keys match those read back in onCreate.
		outState.putBoolean("fullScreen", fullScreen);
				
		outState.putInt(PHOTO_INDEX, index);
		outState.putString("TASK_ID", taskId);
	}
	
	@Override
	public void callback(int request, Object data) {
		
		// All loading steps share one try block. A missing task, which leaves task null, or
		// unreadable JSON ends in a fail toast and closes the screen.
		try{
			dataService=(IEdoDataService) data;
			task=dataService.getTaskById(taskId);
			
			aQuery=new AQuery(this);
			
			Object obj=task.payload.get("photoIds");
			// JSON text is parsed into a list of maps. For example,
			// [{"src":"a.jpg","FBObjId":"12"}] becomes one map holding two entries.
			if(obj instanceof String){
				EdoLog.d(TAG, "JSON:"+obj.toString());
								
				photos=(ArrayList) EdoUtilities.jsonMapper().readValue(obj.toString(), new TypeReference<ArrayList<HashMap<String, Object>>>(){});
			}else
				photos=(ArrayList<? extends Parcelable>) obj;
									
		}catch(Exception exception){
			exception.printStackTrace();
			EdoDialogHelper.toast(R.string.fail);
			finish();
			return;
		}
		
		viewPager=(HackyViewPager) findViewById(R.id.activity_image_viewer_view_pager);
		// The adapter is created only after photos is set, so getCount sees the real size.
		viewPager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));
		
		// The listener is attached after this first jump, so onPageSelected records only later
		// page changes.
		viewPager.setCurrentItem(index);
		viewPager.setOnPageChangeListener(PhotoViewerActivity.this);
		
	}
	
	/**
	 * FragmentStatePagerAdapter destroys pages that leave the screen and recreates them by
	 * position. Each page reads its own map from activity.photos.
	 */
	class PhotoPagerAdapter extends FragmentStatePagerAdapter{

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return TopPhotoFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return photos==null?0:photos.size();
		}		
	}
		
	/**
	 * One page of the pager. It implements DialogInterface so it can be handed to
	 * TipsDialogFragment as the dismiss callback, which reverses the title fade.
	 */
	public static class TopPhotoFragment extends Fragment
		implements android.content.DialogInterface, View.OnClickListener, View.OnLongClickListener,
		PhotoViewAttacher.OnMatrixChangedListener,PhotoViewAttacher.OnViewTapListener{		
		
		AQuery aQuery;
		
		PhotoView photoView;
		View footer;
		TextView titleText;

		PhotoViewerActivity activity;
		
		/**
		 * Set when a tap animates the zoom back to scale 1, so the next matrix change at scale 1
		 * can leave full screen.
		 */
		boolean zoomReset;
		
		HashMap<String, Object> photoData;
		
		/**
		 * Gates the like, comment and share actions. It is set from the disk cache or from a 200
		 * download status.
		 */
		boolean imageLoaded;
		boolean liked;
		
		int position;
		/**
		 * footerHeight and footerY are captured on the first screen-mode change. footerMeasured
		 * starts true and is cleared after that capture.
		 */
		int footerHeight;
		float footerY;
		boolean footerMeasured=true;
		
		ObjectAnimator titleAnimator;
		
		String objectId;
		String objectIdKey;
		
		ImageButton likeButton;
		ImageButton commentsButton;
		
		String imageUrl;
		/**
		 * Keys are tried in this order and the first one present wins, so a photo carrying both
		 * ids is treated as a Facebook photo.
		 */
		static String[] ID_KEYS=new String[]{"FBObjId","InstagramObjId"};
				
		/**
		 * The position is kept in the arguments, so a page recreated by the state adapter gets the
		 * same photo back.
		 */
		public static final TopPhotoFragment newInstance(int position){
			TopPhotoFragment f = new TopPhotoFragment();
	        Bundle args = new Bundle();
	        args.putInt("index", position);
	        f.setArguments(args);
	        return f;
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The host must be a PhotoViewerActivity. Registering lets setScreenMode reach this
			// page.
			this.activity=(PhotoViewerActivity) activity;
			this.activity.register(this);
		}
		
		@Override
		public void onDetach() {
			super.onDetach();
			activity.unregister(this);
		}		
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			aQuery=new AQuery(getActivity());
			
			Bundle bundle=getArguments();
			if(bundle!=null)
				position=bundle.getInt("index");
			
			// onAttach runs before onCreate, so activity is already set here. A position missing
			// from the arguments reads photo 0.
			photoData=(HashMap<String, Object>) activity.photos.get(position);
			for(String key:ID_KEYS){
				Object obj=photoData.get(key);
				if(obj!=null){
					objectId=obj.toString();
					objectIdKey=key;
					break;
				}
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			View contentView=inflater.inflate(R.layout.item_image_viewer,container, false);
									
			titleText=(TextView) contentView.findViewById(R.id.item_image_viewer_title_txt);
			titleText.setOnClickListener(this);
			titleAnimator=ObjectAnimator.ofFloat(titleText,"alpha",1f,0f).setDuration(300);
			
			View progressbar=contentView.findViewById(R.id.item_image_view_progressbar);
			footer=contentView.findViewById(R.id.item_image_viewer_footer);
			footer.findViewById(R.id.item_image_view_close_btn).setOnClickListener(this);
			
			likeButton=(ImageButton) footer.findViewById(R.id.item_image_view_like_btn);
			likeButton.setOnClickListener(this);
			
			commentsButton=(ImageButton) footer.findViewById(R.id.item_image_view_comments_btn);
			commentsButton.setOnClickListener(this);
						
			footer.findViewById(R.id.item_image_view_share_btn).setOnClickListener(this);
						
			// Builds HTML with a bold title and a line break, then the caption. For example, title
			// "Sunset" and caption "Beach" give "<strong>Sunset</strong><br/>Beach". When both are
			// empty the text is empty.
			StringBuilder builder=new StringBuilder();
			if(photoData.get("title")!=null && !TextUtils.isEmpty(photoData.get("title").toString()))
				builder.append("<strong>").append(photoData.get("title")).append("</strong><br/>");
			if(photoData.get("caption")!=null && !TextUtils.isEmpty(photoData.get("caption").toString()))
				builder.append(photoData.get("caption"));
						
			titleText.setText(Html.fromHtml(builder.toString()));
			
			photoView=(PhotoView) contentView.findViewById(R.id.item_image_viewer_photoview);
			photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			photoView.setOnViewTapListener(this);
			photoView.setOnMatrixChangeListener(this);
			photoView.setOnLongClickListener(this);
			
			Object imageObj=photoData.get("src");
			if(imageObj!=null && !TextUtils.isEmpty(imageObj.toString())){
				imageUrl=imageObj.toString();
				
				// AQuery derives the cache file from the URL. A cached image loads from disk and
				// counts as loaded at once.
				File cacheFile=AQUtility.getCacheFile(AQUtility.getCacheDir(AQUtility.getContext()), imageUrl);
				if(cacheFile.exists()){
					aQuery.id(photoView).progress(progressbar).image(cacheFile, 0);
					imageLoaded=true;
				}else{
					BitmapAjaxCallback callback=new BitmapAjaxCallback(){
						/* (non-Javadoc)
						 * @see com.androidquery.callback.BitmapAjaxCallback#callback(java.lang.String, android.widget.ImageView, android.graphics.Bitmap, com.androidquery.callback.AjaxStatus)
						 */
						@Override
						protected void callback(String url,
								ImageView iv, Bitmap bm, AjaxStatus status) {
							
							// Only a 200 status marks the image as loaded. Otherwise the fallback
							// drawable shows and the actions stay disabled.
							if(status.getCode()==200)
								imageLoaded=true;
							
							super.callback(url, iv, bm, status);
						}
					};
					
					// With the file cache on, a downloaded image is stored where share and
					// long-press look for it.
					callback.fileCache(true).memCache(true).url(imageUrl).fallback(R.drawable.no_photo);
					aQuery.id(photoView).progress(progressbar).image(callback);
				}				
			}
			
			// The footer's starting visibility follows the activity's mode when the page is
			// created.
			if(activity.fullScreen){
				footer.setVisibility(View.INVISIBLE);
			}else{
				footer.setVisibility(View.VISIBLE);
			}
			
			// After a JSON round trip, liked may be text rather than a Boolean. parseBoolean gives
			// true only for "true" in any case, and false for anything else.
			Object obj=photoData.get("liked");
			if(obj!=null){
				if(obj instanceof Boolean)
					liked=(Boolean) obj;
				else{
					try{
						liked=Boolean.parseBoolean(obj.toString());
					}catch(Exception exception){
						exception.printStackTrace();
					}
				}
			}
			
			updateLikeState();
			
			return contentView;
		}
		
		
		/* (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			// Only the comment editor is started for a result (request 100). Any OK result shows
			// the done toast.
			if(resultCode==Activity.RESULT_OK)
				EdoDialogHelper.toast(R.string.done);
			
		}

				
		/**
		 * Shared by Facebook and Instagram like requests. A status of 0 means success and flips
		 * liked. Any other status shows the service message, or the generic fail text when it is
		 * empty.
		 */
		EdoOpHelperCallback opCallback=new EdoOpHelperCallback() {
			
			@Override
			public void callback(int opcode, int status, String message,
					HashMap<String, Object> properties) {
				EdoLog.i(TAG, "likeFbObject result="+status);
				
				activity.loadingDialog.dismiss();
				
				if(status==0){
					liked=!liked;
					// photoData is an element of activity.photos. When the payload held a list
					// rather than JSON text, that list belongs to the task, so updateTask saves
					// the new state. When it held JSON text, the text is rewritten from the list.
					photoData.put("liked", liked);
					if(activity.task.payload.get("photoIds") instanceof String){
						try{
							activity.task.payload.put("photoIds", EdoUtilities.jsonMapper().writeValueAsString(activity.photos));
						}catch(Exception exception){
							exception.printStackTrace();
						}
					}
					activity.dataService.updateTask(activity.task, false);					
					// Recolours the icon to match the new state.
					updateLikeState();	
				}else{
					if(TextUtils.isEmpty(message))
						EdoDialogHelper.toast(R.string.fail);
					else
						EdoDialogHelper.toast(message);
				}
									
			}
		};
		
		
		
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
				case R.id.item_image_view_close_btn:
					getActivity().finish();
					break;
					
					
				case R.id.item_image_view_like_btn:
					
					if(!imageLoaded)
						EdoDialogHelper.toast("Unable to like the image.");
					else{
						if(photoData==null || TextUtils.isEmpty(objectId)){
							EdoDialogHelper.toast("Invalid parameter!");
						}else if("FBObjId".equals(objectIdKey)){
							
							HashMap<String, Object> options=new  HashMap<String, Object>();
							options.put("objectId", photoData.get("FBObjId"));
							options.put("index", position);
							// The Unlike flag mirrors the current state, so pressing the button on
							// a liked photo asks for an unlike.
							if(liked)
								options.put("Unlike", true);
							else
								options.put("Unlike", false);
							
							// The dialog is shown before the request starts and dismissed in
							// opCallback, whatever the result.
							activity.loadingDialog.show(getFragmentManager(),"loading");
							new EdoFacebookLike(getActivity(), options, opCallback).execute();
						}else if("InstagramObjId".equals(objectIdKey)){
							
							HashMap<String, Object> options=new  HashMap<String, Object>();
							options.put("objectId", photoData.get("InstagramObjId"));
							options.put("index", position);
							if(liked)
								options.put("Unlike", true);
							else
								options.put("Unlike", false);
							
							activity.loadingDialog.show(getFragmentManager(),"loading");
							new EdoLikeInstagramObj(getActivity(), options, opCallback).execute();
						}
						
					}
					
					break;
					
				case R.id.item_image_view_comments_btn:
					if(!imageLoaded)
						EdoDialogHelper.toast("Unable to add comments for the image.");
					else{
						
						// The type value and account id are chosen for each network and passed to
						// ShareInfoEditActivity as they are. With no id or an unknown key, obj
						// stays null and only an error is logged.
						String accId=null;						
						Object obj=null;
						int type=0;
						
						if(photoData==null || TextUtils.isEmpty(objectId)){
							;
						}else if("FBObjId".equals(objectIdKey)){
							obj=photoData.get("FBObjId");
							type=2;
							accId="Facebook|publish_actions";
						}else if("InstagramObjId".equals(objectIdKey)){
							obj=photoData.get("InstagramObjId");
							type=36;
							accId="Instagram";
						}
						
						if(obj==null)
							EdoLog.e(TAG, "Ojbect id is null");
						else{
							PermissionManager permissionManager=PermissionManager.getInstance();
							// If the account is already connected, the editor opens at once.
							// Otherwise it opens after a connect result of 0. A result of -2 does
							// nothing, and any other result shows a permission toast.
							boolean isConnected=permissionManager.isConnected(accId);
							final Intent intent=new Intent(getActivity(), ShareInfoEditActivity.class);
							intent.putExtra("type", type);
							intent.putExtra("objectId", obj.toString());
							if(isConnected)
								startActivityForResult(intent, 100);
							else
								permissionManager.connect(accId, getActivity(), new EdoPermissionCallback() {
									
									@Override
									public void callback(int error, HashMap<String, Object> properties) {
										switch (error) {
											case 0:
												startActivityForResult(intent, 100);
												break;
	
											// canceled by the user
											case -2:
												
												break;
	
											default:
												EdoDialogHelper.toast("Failed to get permissions");
												break;
										}
										
									}
								});
						}
						
					}						
					break;
					
					
				case R.id.item_image_view_share_btn:
					
					if(!imageLoaded){
						EdoDialogHelper.toast("Unable to share the image.");
						break;
					}
					
					// Sharing needs the cached file as well, because the file is copied rather
					// than downloaded again.
					File cacheFile=AQUtility.getCacheFile(AQUtility.getCacheDir(AQUtility.getContext()), imageUrl);
					if(!cacheFile.exists()){
						EdoDialogHelper.toast("Unable to share the image.");
						break;
					}					
					
					// The copy gets a .png name in the temp directory and is made readable by all,
					// so another app can open it through the file URI. For example, cache name
					// "abc" becomes Sytevia_abc.png.
					final File shareFile=new File(AQUtility.getTempDir(),String.format("Sytevia_%s.png", cacheFile.getName()));
					EdoIOUtilities.copyFile(cacheFile, shareFile);
					shareFile.setReadable(true, false);
										
					try{
						EdoShareFragment dialog=new EdoShareFragment();
	                    Bundle args=new Bundle();
	                    args.putString("title", "Share image via");
	                    args.putString("minetype", "image/*");
	                    dialog.setArguments(args);
	                    
	                    // The share dialog hands back the Intent for the chosen target. This
	                    // callback adds the image type, the stream URI and a subject to it.
	                    dialog.setCallback(new IEdoDataCallback() {
	                        public void callback(int result, Object data) {
	                            Intent intent=(Intent) data;
	                            intent.setType("image/*");
	    
	                            intent.putExtra(Intent.EXTRA_STREAM,
	                                    Uri.parse("file://" + shareFile.getAbsolutePath()));
	            
	                            intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing image");
	                        };
	                    });
	                    dialog.show(getFragmentManager(),"action_picker");
						
					}catch(ActivityNotFoundException exception){						
						EdoReporting.logError(TAG, exception.getMessage());
						EdoDialogHelper.toast("Unable to share image!");
					}
					break;				
				
				case R.id.item_image_viewer_title_txt:
					
					// The caption fades while the tips dialog shows the full title and caption.
					// dismiss reverses the fade.
					titleAnimator.start();
					
					Object titleObj=photoData.get("title");
					Object captionOb=photoData.get("caption");
					
				String titleString=titleObj==null?null:titleObj.toString();
				String captionString=captionOb==null?null:captionOb.toString();

				TipsDialogFragment dialog=new TipsDialogFragment();
				Bundle bundle=new Bundle();
				bundle.putString("title", titleString);
				bundle.putString("tips", captionString);
				dialog.setArguments(bundle);
				dialog.setOnDismissCallback(this);
				
				dialog.show(getActivity().getSupportFragmentManager());

				break;
								
				default:
					break;
			}
			
		}
		
		/**
		 * The IconDrawable is kept in the button's tag, so later calls recolour the same drawable
		 * instead of creating a new one. Facebook uses blue for liked and Instagram uses red, with
		 * white for not liked. For Instagram, the comments button is hidden unless the config
		 * value is "true" in any case or "1". With neither key nothing changes.
		 */
		void updateLikeState(){
			int unlikeColor=Color.WHITE;
					
			
			if("FBObjId".equals(objectIdKey)){
				IconDrawable drawable;
				Object object=likeButton.getTag();
				if(object!=null && object instanceof IconDrawable)
					drawable=(IconDrawable) object;
				else{				
					drawable=new IconDrawable(activity.getResources(), R.drawable.top_photo_like);
					likeButton.setTag(drawable);
					likeButton.setImageDrawable(drawable);
				}
				
				drawable.setColor(liked?getResources().getColor(R.color.edo_blue):unlikeColor);
			}else if("InstagramObjId".equals(objectIdKey)){
				
				String string=EdoConfig.getInstance().getConfigString("enableInstagramComment");
				if(!"true".equalsIgnoreCase(string) && !"1".equals(string))
					commentsButton.setVisibility(View.GONE);
				
				IconDrawable drawable;
				Object object=likeButton.getTag();
				if(object!=null && object instanceof IconDrawable)
					drawable=(IconDrawable) object;
				else{				
					drawable=new IconDrawable(activity.getResources(), R.drawable.heart);
					likeButton.setTag(drawable);
					likeButton.setImageDrawable(drawable);
				}
				
				drawable.setColor(liked?Color.RED:unlikeColor);
			}
		}
		
		@Override
		public void onViewTap(View view, float x, float y) {
			
			// A scale more than 0.01 away from 1 counts as zoomed. A tap then animates back to 1
			// and sets zoomReset. At scale 1 a tap toggles full screen instead.
			if(Math.abs(photoView.getScale()-1f)>.01){
				photoView.setScale(1f,true);
				zoomReset=true;
			}else
				activity.setScreenMode(!activity.fullScreen);
		}

		@Override
		public void onMatrixChanged(RectF rect) {
			// At scale 1 the pager may take swipes again. While zoomed it stops intercepting so
			// the photo can be panned, and full screen is forced. After a tap reset, full screen
			// ends once, when the scale reaches 1.
			if(Math.abs(photoView.getScale()-1f)<.01){
				activity.viewPager.setInterceptTouch(true);
				if(zoomReset){
					zoomReset=false;
					activity.setScreenMode(false);
				}
			}else{
				activity.viewPager.setInterceptTouch(false);
				activity.setScreenMode(true);
			}
			
		}

		@Override
		public void cancel() {
			
		}

		@Override
		public void dismiss() {
			titleAnimator.reverse();
		}

		public void onScreenModeChanged(int index,boolean fullscreen){
			
			// Captured once, while the footer is expected to sit at its visible position. Later
			// calls reuse the stored numbers.
			if(footerMeasured){
				footerMeasured=false;
				footerHeight=footer.getHeight();
				footerY=footer.getY();
			}
			
			// setScreenMode sets activity.fullScreen before calling this. Only the current page
			// animates, over 300 ms, and the other pages jump. For example, footerY 1700 and
			// height 120 hide the footer at y 1820.
			if(activity.fullScreen){
				if(index==position){
					ViewPropertyAnimator.animate(footer).y(footerY+footerHeight).setDuration(300).start();
				}else{
					footer.setY(footerY+footerHeight);
				}
			}else{
				if(index==position){
					// The footer is made visible when the slide starts, because it may still be
					// INVISIBLE from onCreateView.
					ObjectAnimator animator=ObjectAnimator.ofFloat(footer,"y", footerY+footerHeight,footerY).setDuration(300);
					animator.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animation) {
							footer.setVisibility(View.VISIBLE);
						}
					});
					animator.start();
					
				}else{
					footer.setY(footerY);
					footer.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public boolean onLongClick(View v) {
			
			// Saving is offered only when the cached file exists. Returning true consumes the long
			// press either way.
			final File cacheFile=AQUtility.getCacheFile(AQUtility.getCacheDir(AQUtility.getContext()), imageUrl);
			if(cacheFile.exists()){
				EdoDialogHelper.confirm(activity, "Save Photo to Gallery?", null, new SimpleFragmentDialogCallback(){
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==DialogInterface.BUTTON_POSITIVE){
							try{
								// The gallery entry is titled with a short date string and its
								// description holds the image URL. A failure is only printed.
								MediaStore.Images.Media.insertImage(activity.getContentResolver(),
										cacheFile.getAbsolutePath(), "Sytevia-"+EdoUtilities.dateShortString(System.currentTimeMillis()),
										"Sytevia top photos: "+imageUrl);
								
								EdoDialogHelper.toast(R.string.success);
							}catch(Exception exception){
								exception.printStackTrace();
							}
						}
					}
				});
			}
			
			return true;
		}

		public void onPhotoDoubleTap(View view, float x, float y) {
			Log.i(TAG, "onPhotoDoubleTap x="+x+";y="+y);
		}
	}
	
	

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int index) {
		// Kept so onSaveInstanceState can restore this page.
		this.index=index;
	}

	public void register(TopPhotoFragment fragment){
		if(fragments==null)
			fragments=new HashSet<PhotoViewerActivity.TopPhotoFragment>();
		fragments.add(fragment);
	}
	
	public void unregister(TopPhotoFragment fragment){
		fragments.remove(fragment);
	}
	
	public void setScreenMode(boolean full) {
				
		// onMatrixChanged calls this on every matrix update, so the early return keeps the footer
		// animation from restarting.
		if(this.fullScreen==full)
			return;
		
		this.fullScreen=full;
		
		// The current page index is passed so only that page animates and the others move at once.
		int index=viewPager.getCurrentItem();
		Iterator<TopPhotoFragment> iterator=fragments.iterator();
		while(iterator.hasNext())
			iterator.next().onScreenModeChanged(index, full);
	}
	
}
