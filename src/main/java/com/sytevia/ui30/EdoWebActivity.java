/*
 * Hosts a web view that loads either a URL or an HTML string given in the launching intent, under
 * a title bar with back, forward and close buttons. Page events from the web engine arrive as
 * messages on WebActivityHandler, which toggles the progress bar and calls updateNavButtons. Back
 * and forward step through history, skipping entries whose URL equals the current one, and back
 * leaves the activity once no different earlier page remains. Each lifecycle callback is forwarded
 * to the handler.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;
import com.sytevia.webengine40.EdoWebHost;
import com.sytevia.webengine40.EdoWebView;

import java.util.HashSet;

public class EdoWebActivity extends BaseActivity implements OnClickListener {

	View backButton;
	View forwardButton;
	View closeButton;
	TextView titleText;

	WebActivityHandler webHandler;
	EdoWebView webView;
	String url;
	String title;
	/**
	 * When set, this HTML is rendered with url as its base URL instead of loading url.
	 */
	String htmlData;
	boolean showProgressBar;
	/**
	 * When true, leaving the page reopens SmartTaskActivity instead of only finishing.
	 */
	boolean backToSmartList;
	ProgressBar progressBar;

	ViewGroup container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		backButton = findViewById(R.id.activity_web_back_btn);
		forwardButton = findViewById(R.id.activity_web_forward_btn);
		closeButton = findViewById(R.id.activity_web_close_btn);
		titleText = (TextView) findViewById(R.id.activity_web_title_txt);
		backButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		forwardButton.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(R.id.activity_web_progressbar);
		webHandler = new WebActivityHandler(this);
		container = (ViewGroup) findViewById(R.id.activity_web_container);
		webView = new EdoWebView(this);
		WebSettings setting = webView.getSettings();
		setting.setSupportZoom(true);
		setting.setBuiltInZoomControls(true);
		webView.attachWebview(webHandler, container);
		container.bringChildToFront(progressBar);
		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		// The activity needs a url or htmlData extra; otherwise it finishes straight away, though
		// the handler's onCreate is still called below.
		if (data != null && (data.containsKey("url") || data.containsKey("htmlData"))) {
			url = data.getString("url");
			title = data.getString("title");
			htmlData = data.getString("htmlData");
			showProgressBar = data.getBoolean("progressBar", true);
			backToSmartList = data.getBoolean("backToSmartList");

			if (TextUtils.isEmpty(title)) {
				titleText.setText(title);
				titleText.setVisibility(View.GONE);
			} else {
				titleText.setText(title);
				titleText.setVisibility(View.VISIBLE);
				titleText.setSelected(true);
			}

			if (showProgressBar) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}

			if (htmlData != null) {
				EdoLog.v(TAG, "htmlData:" + htmlData);
				webView.loadDataWithBaseURL(url, htmlData, "text/html", "utf-8", null);
			} else {
				webView.loadUrl(url);
			}

			// In dialog mode the activity is styled as a dialog and the title bar with its buttons
			// is hidden.
			if (data.getBoolean("dialog")) {
				ActivityUtils.makeDialog(this, this);
				findViewById(R.id.activity_web_title).setVisibility(View.GONE);
			}

		} else {
			finish();
			EdoLog.e(TAG, "url is null");
		}
		webHandler.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		webHandler.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webHandler.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		webHandler.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		webHandler.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The handler is told first, then loading stops and the web view is removed from the
		// container.
		webHandler.onDestory();
		webView.stopLoading();
		webView.detachWebview(container);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		webHandler.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Routes the hardware back key through the same duplicate-skipping history walk as the
		// on-screen back button.
		backButton.performClick();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.activity_web_back_btn) {
			WebBackForwardList bacForwardList = webView.copyBackForwardList();
			int currentIndex = bacForwardList.getCurrentIndex();
			// Walks back one goBack per step until an entry's URL differs from the current one.
			// For history [A, B, B] at index 2, i=1 matches B and continues, i=0 finds A and
			// stops, landing on A. If every earlier entry matches, i ends at -1 and the activity
			// is left.
			if (currentIndex >= 1) {
				String currUrl = bacForwardList.getCurrentItem().getUrl();
				int i;
				for (i = currentIndex - 1; i > -1; i--) {
					if (webView.canGoBack()) {
						webView.goBack();
						WebHistoryItem item = bacForwardList.getItemAtIndex(i);
						String backUrl = item.getUrl();
						if (backUrl.equals(currUrl)) {
							EdoLog.e(TAG, "continue back");
						} else {
							break;
						}
					} else {
						returnFromWeb();
						break;
					}
				}
				if (i == -1) {
					returnFromWeb();
				}

			} else {
				returnFromWeb();
			}
		} else if (id == R.id.activity_web_forward_btn) {
			WebBackForwardList forwardList = webView.copyBackForwardList();
			int size = forwardList.getSize();
			String currentUrl = forwardList.getCurrentItem().getUrl();
			int currentIndex = forwardList.getCurrentIndex();
			int i;
			// Mirrors the back walk: for [A, A, C] at index 0, i=1 repeats A and goes on, i=2
			// reaches C and stops after two goForward calls; reaching the end of history does not
			// leave the activity.
			for (i = currentIndex + 1; i < size; i++) {
				WebHistoryItem item = forwardList.getItemAtIndex(i);
				if (webView.canGoForward()) {
					webView.goForward();
					if (item.getUrl().equals(currentUrl)) {
						continue;
					} else {
						break;
					}
				} else {
					break;
				}
			}
		} else if (id == R.id.activity_web_close_btn) {
			returnFromWeb();
		} else if (id == R.id.common_task_detail_tip_btn) {
			// Restarts this activity with the same url, htmlData, title and flags and finishes the
			// current one; the dialog extra is not copied, so the new instance opens full screen.
			Intent intent = new Intent(this, EdoWebActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (TextUtils.isEmpty(url)) {
				intent.putExtra("htmlData", htmlData);
			} else {
				intent.putExtra("url", url);
				if (htmlData != null) {
					intent.putExtra("htmlData", htmlData);
				}
			}
			if (!TextUtils.isEmpty(title)) {
				intent.putExtra("title", title);
			}
			intent.putExtra("backToSmartList", backToSmartList);
			intent.putExtra("progressBar", showProgressBar);
			startActivity(intent);
			finish();
		}
	}

	private void returnFromWeb() {
		// SmartTaskActivity is started with CLEAR_TOP before finishing, so an existing instance
		// below is brought to front rather than a new one stacked.
		if (backToSmartList) {
			Intent intent = new Intent(this, SmartTaskActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();

	}

	private void updateNavButtons() {
		WebBackForwardList list = webView.copyBackForwardList();
		int size = list.getSize();
		int currentIndex = list.getCurrentIndex();
		HashSet<String> backPages = new HashSet<String>();
		HashSet<String> forwardPages = new HashSet<String>();
		// Collects distinct URLs from the start through the current entry and from the current
		// entry to the end; both sets include the current URL, so a size above one means a
		// different page exists that way. For [A, B, B] at index 2, back holds {A, B} and forward
		// {B}, so close shows and forward hides.
		if (currentIndex >= 0) {
			for (int i = 0; i <= currentIndex; i++) {
				WebHistoryItem item = list.getItemAtIndex(i);
				backPages.add(item.getUrl());
			}

			for (int i = currentIndex; i < size; i++) {
				WebHistoryItem item = list.getItemAtIndex(i);
				forwardPages.add(item.getUrl());
			}

			// the title is hidden whenever a back/close or forward button is shown
			boolean hide = false;
			if (backPages.size() > 1) {
				closeButton.setVisibility(View.VISIBLE);
				hide = true;
			} else {
				closeButton.setVisibility(View.GONE);
			}

			if (forwardPages.size() > 1) {
				forwardButton.setVisibility(View.VISIBLE);
				hide = true;
			} else {
				forwardButton.setVisibility(View.GONE);
			}

			if (hide) {
				titleText.setVisibility(View.GONE);
			} else {
				titleText.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Reads the activity's progressBar and calls updateNavButtons through the stored activity
	 * reference.
	 */
	static class WebActivityHandler extends EdoWebHost {
		EdoWebActivity activity;

		public WebActivityHandler(EdoWebActivity activity) {
			super(activity);
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// page finished
			case 1103:
				EdoLog.d("WebActivity", "Finishe Url:" + (String) msg.obj);
				activity.progressBar.setVisibility(View.GONE);
				activity.updateNavButtons();
				break;
			// page started
			case 1101:
				activity.progressBar.setVisibility(View.VISIBLE);
				break;
			// history updated
			case 1105:
				EdoLog.d("WebActivity", "History Url:" + (String) msg.obj);
				activity.updateNavButtons();
				break;
			default:
				break;
			}
		}

	}

}
