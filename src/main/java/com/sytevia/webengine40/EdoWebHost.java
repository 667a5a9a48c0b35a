/*
 * A Handler that ties an EdoWebView to its hosting activity. It receives the view's page-state
 * messages, forwards activity lifecycle events to the page as JavaScript calls and keeps callbacks
 * for activities started for the page. With animation on, message 1101 hides the view and
 * schedules a forced reveal after three seconds. Message 1103, or the first pre-draw pass that
 * onCreate sets up, tries to start a one-time fade-and-scale entrance. That entrance needs the
 * view to be ready and a first draw to be done, and animationStarted keeps it from running twice.
 */
package com.sytevia.webengine40;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.sytevia.services.IAsyncDataCallback;
import com.sytevia.utils.EdoLog;

public class EdoWebHost extends Handler{
	
     private EdoWebView webView;
     private FragmentActivity host;
     private Object jsInterface;
     /**
      * Pending callbacks keyed by request code; each entry is removed when its result arrives.
      */
     private SparseArray<IAsyncDataCallback<Intent>> callbacks ;
     /**
      * The next request code; it starts at 1000 and rises by one per launch, so launches that
      * overlap get distinct codes.
      */
     private int requestCodeCounter = 1000;
     private boolean animateWebView = true;
     /**
      * Set by the window's first pre-draw pass; showAnimate waits for it.
      */
     private boolean firstDrawDone;
     /**
      * Once true, neither showAnimate nor the fallback runnable starts the entrance again.
      */
     private boolean animationStarted;
     
     public EdoWebHost(FragmentActivity host){
    	 this.host = host;
    	 callbacks = new SparseArray<IAsyncDataCallback<Intent>>();
     }
     
     
     public FragmentActivity getHost() {
         return host;
     }

     public EdoWebView getWebView() {
		return webView;
	}

	public void setWebView(EdoWebView webView) {
		this.webView = webView;
	}


	public Object getJSInterface(){
    	 // Created lazily, so EdoWebView.invokeSelector gets an EdoJSInterface bound to this host
    	 // unless another object was set.
    	 if(jsInterface==null)
    		 jsInterface = new EdoJSInterface(this);
    	 return jsInterface;
     }

     public void setJSInterface(Object jsInterface){
         this.jsInterface = jsInterface;
     }
     
     public void setAnimateWebView(boolean animate){
    	 this.animateWebView = animate;
     }
     
     /**
      * Fallback posted on message 1101: after three seconds it shows the view and marks it ready,
      * which flushes cached JavaScript. It also sets animationStarted, so no entrance animation
      * follows.
      */
     Runnable showWebViewRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (webView != null) {
				webView.setVisibility(View.VISIBLE);
				webView.setState(true);
				animationStarted = true;
			}
		}
	};
	
	Runnable refreshRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (webView != null) {
				// Dispatching a visibility change and then invalidating makes the WebView redraw.
				webView.dispatchWindowVisibilityChanged(View.VISIBLE);
				webView.invalidate();
			}
		}
	};
	
	public void showAnimate() {
		if (webView == null)
			return;

		webView.setVisibility(View.VISIBLE);

		// because EdoWebView is visible,so we should also check if the
		// DocumentState is finished
		if (!animationStarted && webView.getState() && firstDrawDone) {
			// All three conditions must hold; both callers, message 1103 and the pre-draw
			// callback, try again, so the animation starts on whichever comes last.
			animationStarted = true;

			AlphaAnimation animationAlpha = new AlphaAnimation(0.0f, 1f);
			animationAlpha.setDuration(500);
			// Scales from zero to full size around the parent's centre (0.5, 0.5) over 500 ms,
			// together with the fade-in.
			ScaleAnimation animationScale = new ScaleAnimation(0.0f, 1.0f,
					0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f,
					ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
			animationScale.setDuration(500);
			AnimationSet animationset = new AnimationSet(true);
			animationset.addAnimation(animationAlpha);
			animationset.addAnimation(animationScale);
			webView.startAnimation(animationset);
		}
	}

	public void onCreate() {
		if (animateWebView) {
			final View decorView = host.getWindow().getDecorView();
			decorView.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							// Fires before the first window draw, records it, schedules
							// showAnimate 50 ms later and removes itself so it runs once;
							// returning false cancels that one draw pass.
							firstDrawDone = true;

							postDelayed(new Runnable() {

								@Override
								public void run() {
									showAnimate();
								}
							}, 50);
							decorView.getViewTreeObserver()
									.removeOnPreDrawListener(this);
							return false;
						}
					});
		}
	}
	
	/**
	 * Each lifecycle hook calls the matching edo handler in the page; before the page is ready,
	 * EdoWebView caches these calls and sends them in order later.
	 */
	public void onStart(){
		if(webView!=null)
			webView.sendJavascript("edo.onStart();");
	}
	
	public void onResume(){
		if(webView!=null){
	        // The WebView is resumed before the JavaScript is sent, and refreshRunnable is
	        // scheduled to redraw it one second later.
	        webView.onResume();
			webView.sendJavascript("edo.onResume();");
			// redraw the web view a second later
			postDelayed( refreshRunnable , 1000 );
		}
	}
	
	public void onPause(){
		if(webView!=null)
			webView.sendJavascript("edo.onPause();");
	}
	
	public void onStop(){
		if(webView!=null)
			webView.sendJavascript("edo.onStop();");
	}
	
    public void onDestory(){
        // Clearing these references lets the activity and view be collected; pending callbacks and
        // posted runnables stay, and the runnables check webView for null.
        jsInterface = null;
        host = null;
        webView = null;
    }

   
    public void startActivityForResult(Intent intent, IAsyncDataCallback<Intent> callback){
        if(host!=null) {
        	// The callback is stored before launching so the result can find it; if more than one
        	// entry is pending, a warning is logged.
        	callbacks.put(requestCodeCounter,callback);
            host.startActivityForResult(intent,requestCodeCounter);
            requestCodeCounter++;
            
            if(callbacks.size()>1)
            	EdoLog.w("EdoWebHost","startActivityForResult:There is another callback that have not been called");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        IAsyncDataCallback<Intent> callback= callbacks.get(requestCode);
        if(callback!=null){
            // Removed before the call, so a repeated result for the same code finds nothing;
            // unknown codes are ignored.
            callbacks.remove(requestCode);            
            callback.callback(resultCode,data);
        }
    }
    
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Sent by EdoWebViewClient.onPageStarted and on attach; 1103 is sent when a page finishes
		// or when the view is already ready at attach.
		case 1101:
			if (animateWebView && webView != null) {
				// Hide the web view first and show it after 3 seconds at the latest
				webView.setVisibility(View.INVISIBLE);
				postDelayed(showWebViewRunnable, 3000);
			}
			break;

		case 1103:
			if (animateWebView) {
				showAnimate();
			}
			break;
		default:
			break;
		}
	}
    
    /**
     * The logged text asks for an override; this base version returns null.
     */
    public Object exec(String message){
    	EdoLog.e("EdoWebHost","should override exec:"+message);
    	return null;
    }
    
    /**
     * Delegates to the view, which queues or caches the statement depending on its ready state;
     * the statement is dropped when no view is set.
     */
    public void sendJavascript(String js){
    	if(webView!=null)
    		webView.sendJavascript(js);
    }

    
   
}
