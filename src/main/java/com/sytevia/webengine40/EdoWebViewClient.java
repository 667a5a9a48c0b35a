/*
 * Turns page-load events into EdoWebView ready state and messages to its host. A page start marks
 * the view not ready and sends 1101; a finish marks it ready, which flushes cached JavaScript, and
 * sends 1103. Link navigation is first offered to EdoRoutingHelper, and history updates are
 * reported as message 1105.
 */
package com.sytevia.webengine40;

import android.graphics.Bitmap;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EdoWebViewClient extends WebViewClient{
	
	EdoWebView webView;
	
	public EdoWebViewClient(EdoWebView webView){
		this.webView = webView;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		  EdoWebHost webHost = webView.getWebHost();
		  super.onPageStarted(view, url, favicon);
		  // Marking the view not ready first makes statements sent during the load wait for the
		  // new page.
		  webView.setState(false);
          if(webHost!=null){
        	  webHost.sendMessage(Message.obtain(null, 1101, url));
          } 
		
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		EdoWebHost webHost = webView.getWebHost();
		// The state is set before messaging so that the host's showAnimate finds the view ready.
		webView.setState(true);
        if(webHost!=null){
        	webHost.sendMessage(Message.obtain(null, 1103,url) );
        }
	}
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        EdoWebHost webHost = webView.getWebHost();
        if(webHost!=null){
             FragmentActivity activity = webHost.getHost();
             if(activity!=null){
            	 // A true result means the activity handled the URL, and returning true stops the
            	 // WebView from loading it; otherwise default handling applies.
            	 boolean processed = EdoRoutingHelper.process(activity, url);
            	 if(processed)
            		 return true;
             }
        }
        return super.shouldOverrideUrlLoading(view, url);
     }
	
	@Override
	public void onLoadResource (WebView view, String url){
		super.onLoadResource(view, url);
	}

    @Override
    public void doUpdateVisitedHistory (WebView view, String url, boolean isReload){
        super.doUpdateVisitedHistory(view, url, isReload);
        EdoWebHost webHost = webView.getWebHost();
        if(webHost!=null){
            // arg1 is 1 for a reload and 0 otherwise; the URL travels in obj.
            webHost.sendMessage(Message.obtain(null, 1105,
                    isReload?1:0, 0, url));
        }
    }

		
}
