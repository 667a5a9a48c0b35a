/*
 * Hosts the main card list screen, where tasks are drawn as cards by JavaScript sent to a shared
 * web view. It sets up only when the application has started and a user is logged in; otherwise it
 * hands off to re-login. EdoApplication hands the data service back through callback(int, Object).
 * That callback subscribes dataChangedListener for data type 64, then either reloads the
 * application or fetches smart tasks, and smartTaskCallback turns the task list into cards through
 * LoadCardAsync. The JS-prefixed methods take every argument as a string, parse it themselves, and
 * then call the service or start another screen.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.androidquery.util.AQUtility;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.customcontrols.EdoAdsLayout;
import com.sytevia.customcontrols.OneDirectionFrameLayout;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.op.EdoFacebookAds;
import com.sytevia.samsung.MultiWindowAppListHelper;
import com.sytevia.samsung.SamsungHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.services.IEdoSmartTaskCallback;
import com.sytevia.task.Task;
import com.sytevia.ui30.fragment.PermissionRequestFragment;
import com.sytevia.utils.EdoAppHelper;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoWebdoEngine;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartTaskActivity extends BaseActivityWithCardJS implements
        View.OnClickListener, IEdoDataCallback, Runnable {
  public static final String TAG = "SmartTaskActivity";
  /**
   * Null until callback(int, Object) stores it. dataChangedListener uses it without a check
   * because it is only registered after this field is set.
   */
  IEdoDataService dataService;

  ProgressBar progressBar;
  /**
   * Set in onClick and cleared by run(), which is posted one second later, so taps within that
   * second are ignored.
   */
  boolean clickLocked;
  PtrClassicFrameLayout refreshLayout;
  /**
   * Receives the web view in onResume and gives it up in onPause. Its direction value also gates
   * pull-to-refresh in checkCanDoRefresh.
   */
  OneDirectionFrameLayout fixedContainer;

  View titleAdsView;
  EdoAdsLayout adsLayout;

  /**
   * Makes showProgressBar and dismissProgressBar idempotent: a repeated call only logs and leaves
   * the view alone.
   */
  private boolean progressShown = false;
  /**
   * These three flags come from the launching intent's extras and are overwritten by onNewIntent.
   * fromPremium and fromForceEmailConn are acted on only inside callback(int, Object).
   */
  private boolean fromPremium = false;
  private boolean fromForceEmailConn = false;
  private boolean fromLogin = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EdoLog.d(TAG, "onCreate STARTED =" + EdoApplication.STARTED
        + " isLogin=" + EdoUtilities.isLogined());
    // Both conditions must hold for any view setup; otherwise setupViews is skipped and the
    // re-login flow takes over.
    if (EdoApplication.STARTED && EdoUtilities.isLogined()) {
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        if (extras.getBoolean("from_widget", false)) {
          EdoReporting.logUniqueEvent("G_Open_Widget");
        }
        fromPremium = extras.getBoolean("from_premium", false);
        fromForceEmailConn = extras.getBoolean("fromForceEmailConn", false);
        fromLogin = extras.getBoolean("fromLogin", false);
      }
      setupViews();
      // Passes this activity as the IEdoDataCallback, so the service arrives later in
      // callback(int, Object) rather than as a return value.
      EdoApplication.getDataService(this);
    } else {
      EdoAppHelper.reLogin(this);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    EdoLog.d(TAG, "onNewIntent STARTED =" + EdoApplication.STARTED
        + " isLogin=" + EdoUtilities.isLogined());
    if (EdoApplication.STARTED && EdoUtilities.isLogined()) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        if (extras.getBoolean("from_widget", false)) {
          EdoReporting.logUniqueEvent("G_Open_Widget");
        }
        fromPremium = extras.getBoolean("from_premium", false);
        fromForceEmailConn = extras.getBoolean("fromForceEmailConn", false);
        fromLogin = extras.getBoolean("fromLogin", false);
        EdoLog.d(TAG, "fromLogin=" + fromLogin);
        // A return from login shows the progress bar again; in this class, dismissProgressBar is
        // called from smartTaskCallback.
        if (fromLogin) {
          showProgressBar();
        }
      }

    } else {
      EdoAppHelper.reLogin(this);
    }
  }

  void setupViews() {
    EdoReporting.logUniqueEvent("U_ListViewed1stTime");

    setContentView(R.layout.activity_smart_task_web);
    progressBar = (ProgressBar) findViewById(R.id.activity_smart_task_progressBar1);
    // Stays visible until smartTaskCallback dismisses it after the first task list arrives.
    showProgressBar();

    adsLayout = (EdoAdsLayout) findViewById(R.id.activity_smart_task_adslayout);
    titleAdsView = findViewById(R.id.activity_smart_task_title_adsview);
    adsLayout.requestDisallowInterceptTouchEvent(false);
    EdoFacebookAds.getInstance().loadNativeAd(null);

    // The multi-window button is wired only when SamsungHelper reports multi-window as enabled;
    // otherwise it is removed from the layout with GONE.
    if (SamsungHelper.isMultiWindowEnabled()) {
      findViewById(R.id.activity_smart_task_title_multi).setOnClickListener(this);
    } else {
      findViewById(R.id.activity_smart_task_title_multi).setVisibility(View.GONE);
    }

    findViewById(R.id.activity_smart_task_title_menu).setOnClickListener(this);
    findViewById(R.id.activity_smart_task_title_reminder).setOnClickListener(this);
    findViewById(R.id.activity_smart_task_title_doits).setOnClickListener(this);

    webHost = new CardWebHost(this);
    // Taken from EdoWebdoEngine rather than inflated here, so this same instance can be attached
    // in onResume and detached in onPause.
    webView = EdoWebdoEngine.getWebView(2);
    refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.activity_smart_task_web_container);
    refreshLayout.setPtrHandler(new PtrHandler() {

      @Override
      public boolean checkCanDoRefresh(PtrFrameLayout frame,
                                       View content, View header) {
        // A pull is allowed only when the web view is at its top and fixedContainer reports
        // direction 2. fixedContainer is assigned after this handler is installed, which works
        // because the check only runs on a later touch.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, webView, header) && fixedContainer.getDirection() == 2;
      }

      @Override
      public void onRefreshBegin(PtrFrameLayout frame) {
        if (dataService != null) {
          // Reloads the application data; loadCallback ends the refresh animation whatever error
          // code comes back.
          dataService.loadApplication(0, loadCallback);
        }
      }
    });

    // With pull-to-refresh off, a refresh starts on release rather than as soon as the pull
    // distance is reached, and horizontal drags never start one.
    refreshLayout.setPullToRefresh(false);
    refreshLayout.disableWhenHorizontalMove(true);
    refreshLayout.setLastUpdateTimeRelateObject(this);
    fixedContainer = (OneDirectionFrameLayout) findViewById(R.id.activity_smart_task_web_container_fix);

    webHost.onCreate();
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (webHost != null) {
      webHost.onStart();
    }
  }


  @Override
  protected void onResume() {
    super.onResume();
    try {
      AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(getApplicationContext(), "YOUR_ADWORDS_CONVERSION_ID");
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The web view sits in fixedContainer only between onResume and onPause; onPause pauses the
    // host before detaching, in the reverse order of this method.
    if (webHost != null) {
      webView.attachWebview(webHost, fixedContainer);
      webHost.onResume();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (webHost != null) {
      webHost.onPause();
      webView.detachWebview(fixedContainer);
    }

  }

  @Override
  protected void onStop() {
    super.onStop();
    if (webHost != null) {
      webHost.onStop();
    }
  }

  @Override
  protected void onDestroy() {
    EdoLog.i(TAG, "onDestroy");
    super.onDestroy();
    // Unregisters the same listener for the same data type 64 that callback(int, Object)
    // registered.
    if (dataService != null) {
      dataService.disconnect(dataChangedListener, 64);
    }
    if (webHost != null) {
      webHost.onDestory();
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    EdoLog.w(TAG, "onLowMemory");
    EdoReporting.logEvent("SmartTaskActivity.onLowMemory");
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean ret = false;
    // Back is always consumed and routed to EdoAppHelper.exit with false instead of the default
    // finish.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      ret = true;
      EdoAppHelper.exit(this, false);
    } else {
      ret = super.onKeyDown(keyCode, event);
    }
    return ret;
  }

  IEdoSmartTaskCallback smartTaskCallback = new IEdoSmartTaskCallback() {

    @Override
    public void callback(int errorCode, List<Task> tasks, Object userData) {
      // Results that arrive after the activity is destroyed are dropped. Otherwise the progress
      // bar and any running refresh are ended before the cards are rebuilt.
      if (!destroyed) {
        dismissProgressBar();
        refreshLayout.refreshComplete();
        new LoadCardAsync(tasks, 1).execute();
      }
    }
  };

  IEdoDataChanged dataChangedListener = new IEdoDataChanged() {

    @Override
    public void callback(int dataType, int changeType, String id,
                         Map<String, Object> exts) {
      try {
        EdoLog.i(TAG, "!!!!!" + "data changed:" + dataType);
        // Type 4 clears the page by sending an empty list, for example edo.loadCardList('[]', 0);.
        // Type 64 refetches smart tasks, which redraws through smartTaskCallback. Other types are
        // only logged.
        if (dataType == 4) {
          String js = String.format("edo.loadCardList('%s', 0);", "[]");
          EdoLog.d(TAG, "edo.loadCardList = 0");
          webView.sendJavascript(js);
        } else if (dataType == 64) {
          dataService.getSmartTask(smartTaskCallback);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  IEdoDataCallback loadCallback = new IEdoDataCallback() {

    @Override
    public void callback(int errorCode, Object userData) {
      // Ignores errorCode, so a failed load still ends the refresh animation.
      refreshLayout.refreshComplete();
    }
  };

  // Consumes every touch event
  private View.OnTouchListener blockTouchListener = new View.OnTouchListener() {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      return true;
    }
  };

  @Override
  public void callback(int errorCode, Object object) {
    // Registers for type 64 changes before loading, so changes made during the first load are not
    // missed. A from_premium launch reloads the whole application with the progress bar shown;
    // other launches only fetch smart tasks.
    if (!destroyed) {
      dataService = (IEdoDataService) object;
      dataService.listen(dataChangedListener, 64);

      if (fromPremium) {
        showProgressBar();
        dataService.loadApplication(0, loadCallback);
      } else {
        dataService.getSmartTask(smartTaskCallback);
      }

      if (fromForceEmailConn) {
        dataService.promptPremiumFree();
        // Cleared after one prompt so a later service callback does not prompt again.
        fromForceEmailConn = false;
      }
    }
  }

  @Override
  public void onClick(View v) {
    // Example: two taps 300 ms apart open one screen, because the lock is released only when run()
    // fires 1000 ms after the first tap.
    if (!clickLocked) {
      clickLocked = true;
      AQUtility.postDelayed(this, 1000);
      int id = v.getId();

      if (id == R.id.activity_smart_task_title_menu) {
        Intent intent = new Intent(this, AccountSettingsActivity.class);
        startActivity(intent);
      } else if (id == R.id.activity_smart_task_title_doits) {
        Intent intent = new Intent(this, RecipeListActivity.class);
        startActivity(intent);
      } else if (id == R.id.activity_smart_task_title_reminder) {
        Intent intent = new Intent(this, RemindersActivity.class);
        startActivity(intent);
      } else if (id == R.id.activity_smart_task_connections_btn) {
        startActivity(new Intent(this, LinkedAccountsActivity.class));
      } else if (v.getId() == R.id.activity_smart_task_title_multi) {
        (new MultiWindowAppListHelper()).show(this);
      }
    }
  }

  @Override
  public void run() {
    clickLocked = false;
  }

  public void reloadData() {
    if (null != dataService) {
      dataService.getSmartTask(smartTaskCallback);
    }
  }

  @Override
  protected void showProgressBar() {
    EdoLog.d(TAG, "showProgressBar");
    if (!progressShown) {
      progressBar.setVisibility(View.VISIBLE);
      progressShown = true;
    }
  }

  @Override
  protected void dismissProgressBar() {
    EdoLog.d(TAG, "dismissProgressBar");
    if (progressShown) {
      progressBar.setVisibility(View.GONE);
      progressShown = false;
    }
  }

  @Override
  protected void postLoadCardList() {
    EdoFacebookAds.registerView(titleAdsView);
  }

  /**
   * A non-numeric typeStr or undoStr throws NumberFormatException out of this method, and undo is
   * true only for the string 1. The card is removed only if taskReject reports success; for uid
   * abc the page receives edo.removeCard('abc');.
   */
  public void JSDeleteTask(String taskUid, String typeStr, String undoStr) {
    int type = Integer.parseInt(typeStr);
    int undo = Integer.parseInt(undoStr);

    boolean deleted = dataService != null && dataService.taskReject(taskUid, type, undo == 1);

    if (deleted) {
      String js = "edo.removeCard('" + taskUid + "');";
      webView.sendJavascript(js);
    }
  }

  /**
   * Behaves like the three-argument form with undo fixed to false.
   */
  public void JSDeleteTask(String taskUid, String typeStr) {
    int type = Integer.parseInt(typeStr);
    boolean deleted = dataService != null && dataService.taskReject(taskUid, type, false);

    if (deleted) {
      String js = "edo.removeCard('" + taskUid + "');";
      webView.sendJavascript(js);
    }
  }

  /**
   * An unparsable type falls back to 0. Unlike JSDeleteTask, nothing is sent back to the page.
   */
  public void JSAcceptTask(String taskUid, String typeStr) {
    int type = 0;
    try {
      type = Integer.parseInt(typeStr);
    } catch (Exception e) {
    }
    if (dataService != null) {
      dataService.taskAccept(taskUid, type, false);
    }
  }

  /**
   * forbidDoNow from the base class can veto the request. In the callback, granted equal to 0
   * counts as success and any other value shows a toast.
   */
  public void JSRequestPermissions(String group, String msg) {
    if (forbidDoNow()) {
      return;
    }
    PermissionManager.getInstance().connect(group, this,
        new EdoPermissionCallback() {

          @Override
          public void callback(int granted,
                               HashMap<String, Object> permission) {
            boolean b = granted == 0;
            if (!b) {
              EdoDialogHelper.toast("Failed to get permission!");
            }
          }
        });
  }

  public void JSReloadData() {
    if (forbidDoNow()) {
      return;
    }
    // Skipped entirely without a service, so the progress bar is not shown for a reload that
    // cannot start.
    if (dataService != null) {
      showProgressBar();
      dataService.loadApplication(0, loadCallback);
    }
  }

  public void JSConnectFacebook(String priority) {
    if (forbidDoNow()) {
      return;
    }

    try {
      Integer.parseInt(priority);
    } catch (Exception e) {
    }
    Intent intent = new Intent(this, AccountInfoActivity.class);
    intent.putExtra("account_type", "Facebook");
    startActivity(intent);
  }

  public void JSConnectEmail(String priority) {
    if (forbidDoNow()) {
      return;
    }
    try {
      Integer.parseInt(priority);
    } catch (Exception e) {
    }
    // The fragment offers these five provider names, in this order, under a single title.
    ArrayList<String> data = new ArrayList<String>();
    data.add("Google");
    data.add("Yahoo");
    data.add("Hotmail");
    data.add("Exchange");
    data.add("IMAP");
    PermissionRequestFragment fragment = PermissionRequestFragment.create("Add Connection(s)", data);
    fragment.show(getSupportFragmentManager(), "permissions");
  }

  public void JSConnectSalesforce(String priority) {
    if (forbidDoNow()) {
      return;
    }
    Intent intent = new Intent(this, AccountInfoActivity.class);
    intent.putExtra("account_type", "Salesforce");
    startActivity(intent);
  }

  /**
   * A null reference or the literal text null is ignored, and refresh is true only for true in any
   * letter case. The task's own state is passed to updateTask. Any parse failure is printed and
   * not reported back to the page.
   */
  public void JSSaveTask(String json, String refreshStr) {
    try {
      if (json != null && !"null".equals(json)) {
        boolean refresh = false;
        if ("true".equalsIgnoreCase(refreshStr)) {
          refresh = true;
        }
        Task task = Task.jsonToTask(json);
        if (task != null) {
          if (null != dataService) {
            dataService.updateTask(task, refresh, task.state);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void JSShowPref(String taskTypeStr, String enableStr) {
    if (forbidDoNow()) {
      return;
    }

    // Boolean.parseBoolean never throws, so only the int parse can fail. Because it comes first, a
    // bad taskTypeStr leaves taskType 0 and also skips reading enableStr, so forceEnable stays
    // false.
    int taskType = 0;
    boolean forceEnable = false;
    try {
      taskType = Integer.parseInt(taskTypeStr);
      forceEnable = Boolean.parseBoolean(enableStr);
    } catch (Exception e) {
    }

    Intent intent = new Intent(this, RecipeDetailActivity.class);
    intent.putExtra("TASK_TYPE", taskType);
    intent.putExtra("forceEnable", forceEnable);
    startActivity(intent);
  }

  public void JSDismissAnnouncement() {
    if (null != dataService) {
      dataService.updateTaskStateByType(2082, Task.TaskCompletedState);
    }
  }

  public void JSSetConnections() {
    if (forbidDoNow()) {
      return;
    }
    startActivity(new Intent(this, LinkedAccountsActivity.class));
  }

  public void JSTapFBAds() {
    EdoReporting.logEvent("FBAdsClicked");
    // Interception is switched off only for the tap handling and switched back on afterwards, on
    // both the offline and online paths.
    adsLayout.enableIntercept(false);
    if (!EdoUtilities.isNetworkAvailable()) {
      EdoDialogHelper.toast(R.string.network_error);
    } else {
      EdoFacebookAds.handleTap(adsLayout);
    }
    adsLayout.enableIntercept(true);
  }

  public void JSShowPremiumFeature(String featureNumber) {
    if (forbidDoNow()) {
      return;
    }

    int feature = 0;

    try {
      feature = Integer.parseInt(featureNumber);
    } catch (Exception e) {

      e.printStackTrace();
    }

    Intent intent;

    // Example: 120 opens BusinessWebActivity and 5 opens PremiumWebActivity. An unparsable string
    // becomes 0 and so opens the premium screen. Either way, fixFeatureId maps the number before
    // it is sent.
    if (feature >= 100) {
      intent = new Intent(this, BusinessWebActivity.class);
    } else {
      intent = new Intent(this, PremiumWebActivity.class);
    }

    intent.putExtra("featureId", PremiumWebActivity.fixFeatureId(feature));

    startActivity(intent);
  }


  public void JSGoPremium() {
    if (forbidDoNow()) {
      return;
    }

    Intent intent = new Intent(this, PremiumWebActivity.class);
    startActivity(intent);
  }
}
