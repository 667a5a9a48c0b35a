/*
 * A WebView that holds native-to-page JavaScript until the page is ready and routes page-to-native
 * calls to its host's JS interface. setupWebView installs the settings, EdoWebChromeClient,
 * EdoWebViewClient and an EdoNativeToJsMessageQueue, and exposes this view to scripts as
 * GAJavaScript. The view client switches isReady through setState as pages start and finish.
 * sendJavascript feeds the queue while the page is ready and otherwise appends to
 * cachedJavascript, which setState(true) drains in order. attachWebview or setWebHost binds an
 * EdoWebHost weakly and sends it the loading and ready messages.
 */
package com.sytevia.webengine40;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.EdoApplication;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;

@SuppressLint("NewApi")
public class EdoWebView extends WebView{
	
	private static final String TAG = EdoWebView.class.getSimpleName();
	
    /**
     * Created in setupWebView; receives each statement once the page is ready.
     */
    protected EdoNativeToJsMessageQueue queue;
	/**
	 * False until setState(true), which EdoWebViewClient calls when a page finishes and
	 * EdoWebHost's fallback calls after three seconds.
	 */
	protected boolean isReady;
	/**
	 * Weak so the view does not keep the host, and through it the activity, alive; getWebHost
	 * returns null once the host is collected or detached.
	 */
	protected WeakReference<EdoWebHost> webHostRef;
	/**
	 * Statements sent while not ready, kept in send order; the list is created on first use.
	 */
	protected LinkedList<String> cachedJavascript;

    static {
        if (EdoApplication.DEBUG) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

	public EdoWebView(Context context) {
		super(context);
		setupWebView(context);
	}

	public EdoWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupWebView(context);
	}

	public EdoWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupWebView(context);
	}
	
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(Context context){
        try {
			// Disable scroll bar because it still show scroll bar when loading
			// finished
			EdoWebView.this.setHorizontalScrollBarEnabled(false);
			EdoWebView.this.setVerticalScrollBarEnabled(false);
			EdoWebView.this.setScrollbarFadingEnabled(true);

            WebSettings settings = this.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowContentAccess(true);

            if (android.os.Build.VERSION.SDK_INT >= 16) {
                settings.setAllowFileAccessFromFileURLs(true);
                settings.setAllowUniversalAccessFromFileURLs(false);
            } else {
                EdoLog.w(TAG ,"angularjs may not work");
            }

            // Enable caching
            settings.setAppCacheEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAppCachePath(context.getDir("appcache", 0).getPath());
            settings.setGeolocationDatabasePath(context.getDir("geolocation", 0).getPath());

            // The clients receive this view so they can reach its host and ready state.
            this.setWebChromeClient(new EdoWebChromeClient(this));
            this.setWebViewClient(new  EdoWebViewClient(this));
            queue = new EdoNativeToJsMessageQueue(this);
            this.addJavascriptInterface(this, "GAJavaScript");

        } catch (Exception e) {
            e.printStackTrace();
            EdoDialogHelper.toast("Oops! The Device is not supported.");
        }
    }
	
    /**
     * Binds the host, moves this view into container if it sits elsewhere, then tells the host the
     * page is loading (1101) and, if already ready, that it is ready (1103), so the host's hide
     * and show handling also runs for a reused view.
     */
    public void attachWebview(EdoWebHost webHost,ViewGroup container){
         webHostRef = new WeakReference<EdoWebHost>(webHost) ;
        webHost.setWebView(this);
        //this can avoid add web view more than once into same container
        ViewParent parent = this.getParent();
        // A view that already has a parent cannot be added again, so it is first removed from the
        // old parent; if it is already in container, nothing changes.
        if(parent==null){
        	container.addView(this);
        }else if(parent!=container){
        	((ViewGroup) parent).removeView(this);
        	container.addView(this);
        }

        webHost.sendMessage(Message.obtain(null, 1101, getUrl()));
        if(isReady)
        	webHost.sendMessage(Message.obtain(null, 1103, getUrl()));
    }
    
    public void detachWebview(ViewGroup container){
        //this can avoid remove wrong web view
        ViewParent parent = this.getParent();
        // Only the current parent is acted on; passing a different container leaves the view and
        // host untouched.
        if(parent != null && container == parent ){
            webHostRef = null;
            // Sent before removal; if the page is not ready, it is cached and delivered on the
            // next setState(true).
            sendJavascript("edo.uiClear();");
            container.removeView(this);
        }
    }

    public void sendJavascript(String statement) {
        // For example, three statements sent during a load go to cachedJavascript and reach the
        // queue, in the same order, when the page finishes.
        if(isReady){
            queue.addJavaScript(statement);
        }else{
            if(cachedJavascript == null){
                cachedJavascript = new LinkedList<String>();
            }
            cachedJavascript.add(statement);
        }
    }

    /**
     * Same binding and messages as attachWebview, without touching the view hierarchy.
     */
    public void setWebHost(EdoWebHost activity){
    	webHostRef = new WeakReference<EdoWebHost>(activity) ;
        activity.setWebView(this);
        activity.sendMessage(Message.obtain(null, 1101, getUrl()));
        if(isReady)
        	activity.sendMessage(Message.obtain(null, 1103, getUrl()));
    }

    public EdoWebHost getWebHost(){
    	if(webHostRef!=null)
    		return webHostRef.get();
    	else
    		return null;
    }
 
    public boolean getState(){
    	return this.isReady;
    }

    public void setState(boolean ready){
        isReady = ready;
        // Draining happens only when the state is set to ready; setState(false) keeps whatever is
        // cached.
        if(ready && cachedJavascript!=null && cachedJavascript.size()>0){
            for (String js:cachedJavascript) {
                queue.addJavaScript(js);
            }
            cachedJavascript.clear();
        }
    }

    /**
     * The overloads take one to five Strings: the selector plus up to four parameters.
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
        invokeSelector(arg1, arg2,arg3);
    }
    
    @JavascriptInterface
    public void performSelector(String arg1, String arg2, String arg3, String arg4) {
        invokeSelector(arg1, arg2,arg3,arg4);
    }
    
    @JavascriptInterface
    public void performSelector(String arg1, String arg2, String arg3, String arg4, String arg5) {
        invokeSelector(arg1, arg2,arg3,arg4,arg5);
    }
    
    
    /**
     * Gets the host's interface, matches the selector to a public method taking only Strings, one
     * per remaining argument, and invokes it, directly on the main thread or through
     * AQUtility.post otherwise. Each failure is caught and the arguments are logged.
     */
    private void invokeSelector(final String... args) {
        try {
            int len = args.length;
            EdoWebHost host = webHostRef != null ? webHostRef.get() : null;
            final Object jsInterface = host != null ? host.getJSInterface() : null;
            // Without a host or interface the call is dropped, except a JSSendAlarm selector with
            // at least one more argument, whose second argument is reported as a JS runtime error.
            if(jsInterface==null){
                if(len>=2 && args[0].startsWith("JSSendAlarm")){
                    EdoReporting.logError("JS Runtime Error", args[1]);
                }
                return;
            }

            if (len < 1) {
                EdoLog.e(TAG, "Javascript called performSelector with no arguments");
                for(String arg:args)
                    EdoLog.e(TAG, arg);
                return;
            }

            // One String.class per parameter, and null means no parameters; for example ("show:",
            // "a", "b") looks up show(String, String).
            Class[] types = null;
            if(len >1){
                types = new Class[len-1];
                for(int i=0;i<len-1;i++){
                    types[i]=String.class;
                }
            }

            String methodName = args[0];
            // Text from the first colon on is cut off before the lookup, so "show:" looks up show.
            int colon = args[0].indexOf(":");
            if (colon != -1) {
                methodName = args[0].substring(0, colon);
            }
            // getMethod finds only public methods but includes inherited ones.
            final Method method = jsInterface.getClass().getMethod(methodName,types);

            if (Looper.myLooper() == Looper.getMainLooper()) {
            	method.invoke(jsInterface,
                        Arrays.copyOfRange(args, 1, len));
            } else {
                // Off the main thread the invocation is deferred, so its exceptions are caught
                // inside the Runnable; args is final so the Runnable can read it.
                AQUtility.post(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                	method.invoke(jsInterface, Arrays.copyOfRange(args, 1, args.length));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    for(String arg:args)
                                        EdoLog.e(TAG, arg);
                                }
                            }
                        }
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            for(String arg:args)
                EdoLog.e(TAG, arg);
        }
    }

}
