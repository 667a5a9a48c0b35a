/*
 * A WebView that sets itself up for JavaScript, DOM and database storage and caching, and lets
 * page scripts call methods on a separately supplied Java object. Scripts call performSelector on
 * this view, exposed as GAJavaScript. invokeSelector turns the first argument into a method name
 * and invokes that method by reflection on jsInterface, passing the remaining arguments as
 * Strings. The inner SmartWebViewClient hides the view during a load when hideWhenLoading is set,
 * holds back network images and picks a cache mode from network availability, then shows the view
 * again when the finished URL matches the tagged one. Console output from pages is swallowed.
 */
package com.sytevia.webengine40;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

@SuppressLint("NewApi")
public class EdoSmartWebview extends WebView {
	
	static final String TAG = EdoSmartWebview.class.getSimpleName();
	
	/**
	 * Read by SmartWebViewClient.onPageStarted; when true the view stays invisible until
	 * onPageFinished or onReceivedError makes it visible again.
	 */
	boolean hideWhenLoading = true;
	/**
	 * Target of reflective calls from page scripts; volatile because the JavaScript bridge calls
	 * performSelector on its own thread, while setJsInterface is called from app code on another
	 * thread. While null, invokeSelector returns at once.
	 */
	volatile Object jsInterface;

	 static{
        // Runs once per process when the class loads; remote debugging of web contents is switched
        // on only for debug builds and only on API levels that offer it.
        if (EdoApplication.DEBUG) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
	}
	
	/**
	 * Every constructor defers to init, so settings and clients are in place before any page can
	 * load.
	 */
	public EdoSmartWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public EdoSmartWebview(Context context) {
		super(context);
		init(context);
	}
	
	public EdoSmartWebview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns false without calling super, so this view never consumes touches and the
        // WebView's own touch handling, such as scrolling and tapping links, does not run.
        return false;
    }

 
    @SuppressLint("SetJavaScriptEnabled")
    protected void init(Context context) {
//		disable hw acceleration for HTC devices
        if (Build.MANUFACTURER.toUpperCase(Locale.US).contains("HTC"))
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Any exception during setup is caught below; the view is then only partly configured and
        // a toast is shown instead of a crash.
        try {
            // Disable scroll bar because it still show scroll bar when loading finished
            this.setHorizontalScrollBarEnabled(false);
            this.setVerticalScrollBarEnabled(false);
            this.setScrollbarFadingEnabled(true);
           
            WebSettings settings = this.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowContentAccess(true);

            // The file-URL access settings exist only from API 16; on older versions only a
            // warning is logged.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                settings.setAllowFileAccessFromFileURLs(true);
                settings.setAllowUniversalAccessFromFileURLs(false);
            } else {
                EdoLog.w(TAG ,"angularjs may not work");
            }
            settings.setLoadWithOverviewMode(true);
            
			// Enable caching
			settings.setAppCacheEnabled(true);
			settings.setDatabaseEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setAppCachePath(context.getDir("appcache", 0).getPath());
			settings.setGeolocationDatabasePath(context.getDir("geolocation",
					0).getPath());

            // The clients are set before any load so the visibility and cache handling in
            // SmartWebViewClient also applies to the first page.
            this.setWebChromeClient(new SilentWebChromeClient());
            this.setWebViewClient(new  SmartWebViewClient());
            // Exposes this view itself, so scripts reach only the annotated performSelector
            // overloads, which forward to jsInterface.
            this.addJavascriptInterface(this, "GAJavaScript");

        } catch (Exception e) {
            e.printStackTrace();
            EdoDialogHelper.toast("Oops! The Device is not supported.");
        }
    }

	public void setHideWhenLoading(boolean hideWhenLoading) {
        this.hideWhenLoading = hideWhenLoading;
    }
	
    public void setJsInterface(Object instance){
        this.jsInterface = instance;
    }

    /**
     * The overloads cover one to three arguments: the selector followed by zero to two String
     * parameters.
     */
    @JavascriptInterface
    public void performSelector(String arg1) {
        invokeSelector(arg1);
    }

    @JavascriptInterface
    public void performSelector(String arg1, String arg2) {
        invokeSelector(arg1, arg2);
    }
    
    @JavascriptInterface
    public void performSelector(String arg1, String arg2, String arg3) {
        invokeSelector(arg1, arg2, arg3);
    }

    /**
     * Resolves args[0] to a method on jsInterface that takes len-1 Strings and calls it with the
     * remaining arguments. Every failure, including a missing method, is caught and each argument
     * is logged.
     */
    private void invokeSelector(final String... args){
        if(jsInterface==null)
            return;

        try {
            int len = args.length;
            if (len < 1) {
                EdoLog.e(TAG, "Javascript called performSelector with no arguments");
                return;
            }
            // types stays null for a lone selector, which getDeclaredMethod treats as a lookup
            // with no parameters; otherwise it holds one String.class per remaining argument, so
            // three args give a two-String signature.
            Class[] types = null;
            if(len >1){
                types = new Class[len-1];
                for(int i=0;i<len-1;i++){
                    types[i]=String.class;
                }
            }

            // Everything from the first colon on is dropped, so both "save:" and "save:extra" look
            // up save.
            String methodName = args[0];
            int colon = args[0].indexOf(":");
            if (colon != -1) {
                methodName = args[0].substring(0, colon);
            }
            // getDeclaredMethod finds methods declared directly on the object's class, non-public
            // ones included, but not inherited ones.
            final Method method = jsInterface.getClass().getDeclaredMethod(methodName, types);
           
            // When already on the main thread the method is called directly; otherwise the call is
            // wrapped in a Runnable and handed to AQUtility.post to run on the main thread, and
            // because it runs later, its exceptions are caught inside the Runnable.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Arrays.copyOfRange(args, 1, len) strips the selector; for a single argument it
                // yields an empty array, which matches the method with no parameters.
                method.invoke(jsInterface,
                        Arrays.copyOfRange(args, 1, len));
            } else {
                AQUtility.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            method.invoke(jsInterface, Arrays.copyOfRange(args, 1,args.length));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            for(String arg:args)
                                EdoLog.e(TAG, arg);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            for(String arg:args)
                EdoLog.e(TAG, arg);
        }
    }
    
   
	/**
	 * Returning true from onConsoleMessage marks each message as handled, so page console output
	 * is not logged; the older three-argument callback likewise does nothing.
	 */
	class SilentWebChromeClient extends WebChromeClient{
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            return true;
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        }
    }

	final class SmartWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (hideWhenLoading)
				EdoSmartWebview.this.setVisibility(View.INVISIBLE);

			WebSettings s = EdoSmartWebview.this.getSettings();
			// Network images stay blocked until onPageFinished re-enables them, so text and layout
			// load first.
			s.setBlockNetworkImage(true);
			// With a network, cached copies are used even when stale and the network only on a
			// miss; offline, only the cache is used, so uncached resources fail to load.
			if (EdoUtilities.isNetworkAvailable())
				s.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			else
				s.setCacheMode(WebSettings.LOAD_CACHE_ONLY);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			WebSettings s = EdoSmartWebview.this.getSettings();
			s.setBlockNetworkImage(false);

			// The view is shown only when no smart_card_url tag is set or the finished URL equals
			// it, so an earlier page that finishes does not reveal the view while another URL is
			// expected.
			Object tag = EdoSmartWebview.this.getTag(R.id.smart_card_url);
			if (tag == null || url.equals(tag.toString())) {
				EdoSmartWebview.this.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
			EdoLog.e(TAG, "onReceivedError"+" code= "+errorCode + " "+"description="+description);
			// This compares failingUrl with the plain view tag, not the smart_card_url keyed tag;
			// when the tag is absent or matches, the view is made visible so an error does not
			// leave it hidden.
			Object tag = EdoSmartWebview.this.getTag();
			if (tag != null && !failingUrl.equals(tag.toString())) {
				EdoLog.w(TAG, "Webview is loading another url:" + tag);
			} else {
				EdoSmartWebview.this.setVisibility(View.VISIBLE);
			}
		}


	}
}
