// Stand-in for socialauth-android's SocialAuthDialog: a WebView dialog that shows a provider's sign-in page and, when
// the page is sent to the provider's callback URI, connects the SocialAuthManager with the callback's query.
package org.brickred.socialauth.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytevia.utils.EdoLog;

import java.util.HashMap;
import java.util.Map;

import org.brickred.socialauth.SocialAuthManager;

public class SocialAuthDialog extends Dialog {
    public static final String TAG = "SocialAuthDialog";

    /** Horizontal and vertical margins of the dialog, in dp. */
    public static float width = 40;
    public static float height = 60;

    private final String url;
    private final SocialAuthAdapter.Provider provider;
    private final DialogListener listener;
    private final SocialAuthManager socialAuthManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean callbackSeen = false;

    public SocialAuthDialog(Context context, String url, SocialAuthAdapter.Provider provider,
                            DialogListener listener, SocialAuthManager socialAuthManager) {
        super(context);
        this.url = url;
        this.provider = provider;
        this.listener = listener;
        this.socialAuthManager = socialAuthManager;
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SocialAuthDialog.this.listener.onCancel();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                return handleCallback(view, target);
            }

            @Override
            public void onPageStarted(WebView view, String target, Bitmap favicon) {
                handleCallback(view, target);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (callbackSeen)
                    return;
                dismiss();
                listener.onError(new SocialAuthError(description, new Exception(failingUrl)));
            }
        });
        setContentView(webView);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        getWindow().setLayout(dm.widthPixels - (int) (2 * width * dm.density),
                dm.heightPixels - (int) (2 * height * dm.density));

        webView.loadUrl(url);
    }

    /** True when target is the provider's callback URI; the sign-in is then finished off the main thread. */
    private boolean handleCallback(WebView view, String target) {
        if (target == null || !target.startsWith(provider.getCallBackUri()))
            return false;
        view.stopLoading();
        if (callbackSeen)
            return true;
        callbackSeen = true;

        Uri uri = Uri.parse(target);
        final Map<String, String> params = new HashMap<String, String>();
        for (String name : uri.getQueryParameterNames())
            params.put(name, uri.getQueryParameter(name));
        EdoLog.d(TAG, "Callback for " + provider + " with " + params.keySet());

        new Thread(new Runnable() {
            public void run() {
                try {
                    socialAuthManager.connect(params);
                    handler.post(new Runnable() {
                        public void run() {
                            dismiss();
                            Bundle values = new Bundle();
                            values.putString("provider", provider.toString());
                            listener.onComplete(values);
                        }
                    });
                } catch (final Exception e) {
                    EdoLog.e(TAG, "connect failed", e);
                    handler.post(new Runnable() {
                        public void run() {
                            dismiss();
                            listener.onError(new SocialAuthError("Could not connect to " + provider, e));
                        }
                    });
                }
            }
        }).start();
        return true;
    }
}
