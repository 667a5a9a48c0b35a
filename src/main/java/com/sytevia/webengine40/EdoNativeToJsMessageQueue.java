/*
 * Passes JavaScript statements from any thread to a WebView and runs them on the main thread in
 * the order they were added. addJavaScript appends to the pending list under the object's lock and
 * then flushes, and each flush removes and runs exactly one statement, so every add is matched by
 * one poll. reset empties the list, after which flushes still queued find nothing and do nothing.
 */
package com.sytevia.webengine40;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import com.androidquery.util.AQUtility;

import java.util.LinkedList;

public class EdoNativeToJsMessageQueue {
    // This queue is used to simply keep the order the same in case of multiple
    // pieces getting added right away
    private final LinkedList<String> pending = new LinkedList<String>();

    FlushScheduler scheduler;

    WebView webView;

    public EdoNativeToJsMessageQueue(WebView webView) {
        scheduler = new MainThreadFlusher();
        this.webView = webView;
    }

    private class MainThreadFlusher implements FlushScheduler {

        final Runnable flushRunnable = new Runnable() {
            @SuppressLint("NewApi")
            public void run() {
                String js = pollJavaScript();
                if (js != null) {
                	// evaluateJavascript exists only from KitKat onward; older WebViews run the
                	// statement by loading it as a javascript: URL.
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(js, null);
                    }

                    else {
                        webView.loadUrl("javascript:" + js);
                    }
                }
            }
        };

        @Override
        public void flush() {
            // WebView calls must happen on the main thread, so a flush from another thread is
            // posted there rather than run directly.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                flushRunnable.run();
            } else {
            	AQUtility.post(flushRunnable);
            }
        }
    }

    public void reset() {
        synchronized (this) {
            pending.clear();
        }
    }

    private String pollJavaScript() {
        synchronized (this) {

            String ret = pending.isEmpty() ? null : pending.removeFirst();
            return ret;
        }
    }

    public void addJavaScript(String statement) {
        synchronized (this) {
            pending.add(statement);
            scheduler.flush();

        }
    }

    private interface FlushScheduler {

        void flush();
    }

}
