package com.sytevia.op;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoApplication;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoUtilities;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class EdoFacebookAds 
{	
	private static EdoFacebookAds instance = null;
	private String tag = "EdoFacebookAds";
	private static NativeAd sharedNativeAd;
	
	private WeakReference<EdoOpHelperCallback> callbackRef = null;
	
	private EdoFacebookAds()
	{
		
	}
	
	public synchronized static EdoFacebookAds getInstance()
	{
		instance = new EdoFacebookAds();
		
		return instance;
	}
	
	public void loadNativeAd(EdoOpHelperCallback callBack)
	{
		callbackRef = new WeakReference<EdoOpHelperCallback>(callBack);
		
		if (sharedNativeAd != null) 
		{
			sharedNativeAd.unregisterView();
			sharedNativeAd = null;
		}
		
		sharedNativeAd = new NativeAd(AQUtility.getContext(), EdoEnvironment.getFbAdsPlacementId());
		sharedNativeAd.setAdListener(adListener);
		if (EdoApplication.DEBUG)
		{
		}
		
		if (!sharedNativeAd.isAdLoaded())
		{
			try {
				sharedNativeAd.loadAd();
			} catch (Exception e) {
				e.printStackTrace();
				notifyResult(-2);
			}	
		}
		else
		{
			notifyResult(-2);
		}
	}
	
	private AdListener adListener = new AdListener()
	{
		@Override
		public void onAdClicked(Ad arg0) {
			
		}

		@Override
		public void onAdLoaded(Ad ad) {
			if (sharedNativeAd != ad) 
			{	
				notifyResult(-1);
			}
			else
			{
				try
				{
					buildAdTask(sharedNativeAd);
                    
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
				notifyResult(0);
			}
		}

		@Override
		public void onError(Ad arg0, AdError arg1) {
			notifyResult(-2);
		}
	};
	
	private Task buildAdTask(NativeAd ad)
	{
		HashMap<String, Object> payload = new HashMap<String, Object>();
		String title = ad.getAdTitle();
		if (title == null) title = ""; 
		payload.put("title", title);
		NativeAd.Image image = ad.getAdCoverImage();
		HashMap<String, Object> coverImage = new HashMap<String, Object>();
		coverImage.put("url", image.getUrl());
		coverImage.put("width", image.getWidth());
		coverImage.put("height", image.getHeight());
		payload.put("coverImage", coverImage);

		NativeAd.Image icon = ad.getAdIcon();
		HashMap<String, Object> iconMap = new HashMap<String, Object>();
		iconMap.put("url", icon.getUrl());
		iconMap.put("width", icon.getWidth());
		iconMap.put("height", icon.getHeight());
		payload.put("icon", iconMap);
		
		payload.put("context", ad.getAdSocialContext());
		payload.put("action", ad.getAdCallToAction());
		payload.put("body", ad.getAdBody());
		NativeAd.Rating ratingImage = ad.getAdStarRating();
		HashMap<String, Object> rating = new HashMap<String, Object>();
		if (ratingImage != null)
		{
			rating.put("value", ratingImage.getValue());
			rating.put("scale", ratingImage.getScale());
		}
		payload.put("rating", rating);
		
		EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
		dal.discardTasksByType(5505);
		
		ArrayList<Task> tasks =  dal.getTasksByType(5505, 1);
		Task task;
		if (tasks.size() > 0)
		{
			task = tasks.get(0);
		}
		else
		{
			task = new Task(UUID.randomUUID().toString());
			task.discover(5505);
			task.group = 2;
			task.recurringCompletionCounter = 0;
		}
		
		task.title = "FB Ads";
		task.subTitle = "";
		task.state = Task.TaskOpenState;
		task.deviceSensitive = false;
		task.deviceId = EdoUtilities.getDeviceId();
		long now = System.currentTimeMillis() / 1000;
		task.lastUpdateDate = now;
		task.lastUpdateTime = now;
		task.dueDate = now;
		task.endDate = 0;
		task.expiryDate = 7676526817L;
		task.payload = payload;
		
		EdoSmartTaskDAL.getInstance().storeSmartTask(task);
		
		return task;
	}
	
	public static void handleTap(View container)
	{
		if (sharedNativeAd != null)
		{
			container.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), 
					SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 3, 3, 0));
			container.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), 
					SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 15, 15, 0));
		}
	}
	
	public static void registerView(View view)
	{
		if (sharedNativeAd != null)
		{
			sharedNativeAd.registerViewForInteraction(view);
		}
	}

	private void notifyResult(final int resultCode)
	{
        if (resultCode != 0)
        {
            EdoSmartTaskDAL.getInstance().discardTasksByType(5505);
        }
		if (callbackRef != null)
		{
			final EdoOpHelperCallback callback = callbackRef.get();
			if (callback != null)
			{
				AQUtility.post(new Runnable()
				{
					public void run()
					{
						callback.callback(0, resultCode, null, null);
					}
				});
			}
		}
	}
}
