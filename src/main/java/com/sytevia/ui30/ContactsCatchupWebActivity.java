/*
 * Shows a bundled or downloaded HTML page where the user buys a contacts catch-all feature for one
 * of their connected email accounts, and passes account data and purchase actions between that
 * page and native code. onCreate reads the launch extras and builds the web view, and the page is
 * loaded only once the data service arrives in callback. BindDataAsyncTask then sorts the
 * service's connections into purchasable accounts and already-covered ones and sends both to the
 * page through pushDataToJs. Page script calls the JS* methods, and JSPurchase leads through
 * confirmation dialogs, prepareAccountPurchase and startPurchase to purchaseCallback, which
 * rebinds the data. The steps share selectedIndex, accounts, sku, purchaseType and
 * selectedAccount, so each step depends on the ones before it having set them.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.billing.util.EdoPurchaseHelper;
import com.sytevia.billing.util.EdoPurchaseSMHelper;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoProgressDialog;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.fragment.EdoPremiumCongratulationsFragment;
import com.sytevia.utils.EdoConfig2;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoWebHost;
import com.sytevia.webengine40.EdoWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class ContactsCatchupWebActivity extends BaseActivity implements View.OnClickListener,IEdoDataCallback {
    /**
     * Relative page path. callback appends it to the asset base or to the downloaded HTML folder,
     * and also uses it to check that the downloaded copy exists.
     */
    public static final String catchAllWebUrl = "/html/contactCatchAll-3.6.html";
    ContactsCatchupWebHost webHost;
    EdoWebView webView;
    ViewGroup webviewContainer;
    String url;

    ProgressBar progressBar;

    EdoProgressDialog progressDialog;
    EdoPurchaseHelper purchaseHelper;
    EdoPurchaseSMHelper purchaseSMHelper;
    IEdoDataService dataService;
    /**
     * Accounts the user can buy for. The picker and JSPurchase index into this list with
     * selectedIndex. It is only allocated in callback, so code that reads it relies on the data
     * service having arrived.
     */
    List<HashMap<String, Object>> accounts;
    /**
     * Accounts that already have a catch-all type or the flashBack flag. They are only used to
     * build accountLabels.
     */
    List<HashMap<String, Object>> allAccounts;
    /**
     * Position in accounts. -1 means nothing is selected, and BindDataAsyncTask turns -1 into 0
     * whenever the list is not empty.
     */
    int selectedIndex=-1;
    String selectedAccountName;
    /**
     * One-entry map from account name to account data, built by prepareAccountPurchase and read
     * again by purchaseCallback for markFlashback.
     */
    HashMap<String, Object> selectedAccount;
    int featureId;
    boolean isActivityResult;
    /**
     * When true, goBack brings SmartTaskActivity to the front before finishing.
     */
    boolean backToSmartList;
    /**
     * Connection type of the account being bought, passed to every purchase report. It is only
     * overwritten when the account has a "type" key.
     */
    String purchaseType;

    public static final String IS_ACTIVITY_RESULT = "is_activity_result";
    public static final String FEATURE_ID = "featureId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts_catchup_web);

        Bundle extras = getIntent().getExtras();
        // Extras are optional. Without them featureId stays 0, both flags stay false and no
        // account is preselected.
        if (null != extras)
        {
            featureId = extras.getInt(FEATURE_ID);
            isActivityResult = extras.getBoolean(IS_ACTIVITY_RESULT);
            backToSmartList = extras.getBoolean("backToSmartList");
            // Only remembered here. callback applies it through bindData after the service
            // connects.
            defaultAccount = extras.getString("account");
        }

        EdoLog.d(TAG, "onCreate isActivityResult=" + isActivityResult + " backToSmartList=" + backToSmartList
        + " defaultAccount=" + defaultAccount);

        // left icon and title
        CommonTitle title = (CommonTitle) findViewById(R.id.activity_contacts_catchup_title);
        title.setLeftImgCallback(this);

        progressBar = (ProgressBar) findViewById(R.id.activity_contacts_catchup_progressbar);
        // Stays visible until the web host handles message 1103.
        progressBar.setVisibility(View.VISIBLE);
        webHost = new ContactsCatchupWebHost(this);
        webviewContainer = (ViewGroup) findViewById(R.id.activity_contacts_catchup_webview_container);
        webView = new EdoWebView(this);
        // The view must be attached to the host before webHost.onCreate runs, because the host's
        // lifecycle calls act on that view.
        webView.attachWebview(webHost, webviewContainer);

        webHost.onCreate();

        progressDialog = new EdoProgressDialog(this);
        progressDialog.setCancelable(true);

        // The service comes back through callback(int, Object), which casts its data argument to
        // IEdoDataService. Until then no URL is loaded and no account lists exist.
        EdoApplication.getDataService(this);

        EdoReporting.logViewScreen2("menu");
    }

    @Override
    protected void onStart() {
        super.onStart();
        webHost.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webHost.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webHost.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webHost.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (purchaseHelper != null) {
            purchaseHelper.onDestroy();
        }
        if (purchaseSMHelper != null) {
            purchaseSMHelper.onDestroy();
        }
        if (dataService != null) {
            // Uses the same event code 2 that callback passed to listen, so the listener
            // registered there is the one removed.
            dataService.disconnect(dataChangedListener, 2);
        }
        webHost.onDestory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        EdoLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Thanks to short-circuit evaluation the Play helper gets the result first, then the other
        // payment helper. The web host only sees results that neither helper claimed.
        boolean processed = (null != purchaseHelper && purchaseHelper.onActivityResult(requestCode, resultCode, data)) ||
                (null != purchaseSMHelper && purchaseSMHelper.onActivityResult(requestCode, resultCode, data));
        if (!processed) {
            webHost.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void callback(int result, Object data) {
        // The service can arrive after the activity is destroyed. Skipping then avoids registering
        // a listener and loading a page that nobody would release.
        if (!destroyed) {
            dataService = (IEdoDataService) data;
            dataService.listen(dataChangedListener, 2);
            accounts = new ArrayList<HashMap<String, Object>>();
            allAccounts = new ArrayList<HashMap<String, Object>>();
            File htmlFolder = EdoUtilities.getHTMLFolder();

            // Falls back to the asset copy when assets are forced, when there is no HTML folder,
            // or when the page file is missing from it.
            if (EdoEnvironment.USE_ASSET_RES || htmlFolder== null || !new File(htmlFolder, catchAllWebUrl).exists()) {
                url = "file:///android_asset/edong" + catchAllWebUrl;
            }
            else {
                url = "file://" + EdoUtilities.getHTMLFolder().getAbsolutePath() + catchAllWebUrl;
            }

            // Converts pixels to dp by dividing by the screen density. For example, 1080 px at
            // density 3.0 gives a width of 360.
            int screenWidth = (int) (EdoUtilities.getScreenWidth(this) /  EdoUtilities.getScreenDip(this));
            int screenHeight = (int) (EdoUtilities.getScreenHeight(this) /  EdoUtilities.getScreenDip(this));
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // The status bar height is the top of the visible frame in dp, or 38 when that top is
            // 0 (for example before layout). A height of 1920 px with rect.top 72 at density 3.0
            // gives 640 - 24 = 616.
            int statusBarHeight = rect.top > 0 ? (int) (rect.top / EdoUtilities.getScreenDip(this)) : 38;
            screenHeight = screenHeight - statusBarHeight;

            String firstName = dataService.getUserInfo(1);
            String lastName = dataService.getUserInfo(2);

            // First and last name are URI-encoded because they are free text. isPremium is printed
            // as true or false depending on whether the access type is above 0.
            url = String.format("%s?osType=android&screenWidth=%d&screenHeight=%d&appVersion=%s&isPremium=%s&firstName=%s&lastName=%s&cohort=%s&deviceModel=%s&featureId=%d",
                    url,
                    screenWidth,
                    screenHeight,
                    EdoUtilities.getAppVersionName(),
                    dataService.getAccessType() > 0,
                    Uri.encode(firstName),
                    Uri.encode(lastName),
                    dataService.getUserInfo(8),
                    EdoUtilities.getDeviceType(),
                    featureId
            );

            webView.loadUrl(url);
            EdoLog.d(TAG, "Load:" + url);

            // Starts the first account load, preselecting the account passed in the extras, if
            // any.
            bindData(defaultAccount);
        }
    }

    //------------view related methods----------------//

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.common_title_left_img) {
            goBack();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Event type 2 reloads the accounts with no preferred account. selectAccount then leaves
     * selectedIndex unchanged, so the earlier position is kept, or 0 if there was none.
     */
    IEdoDataChanged dataChangedListener = new IEdoDataChanged() {
        @Override
        public void callback(int eventType, int subType, String object, Map<String, Object> extras) {
            EdoLog.i(TAG, "data changed. type=" + eventType);
            switch (eventType)
            {
                case 2:
                    bindData(null);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shared with BindDataAsyncTask. Every bindData call overwrites it, including with null.
     */
    private String defaultAccount = null;

    private void bindData(String defaultAcct) {
        EdoLog.d(TAG, "bindData  defaultAcct=" + defaultAcct);
        defaultAccount = defaultAcct;
        // A fresh task is needed for each call, because an AsyncTask instance can only be executed
        // once.
        new BindDataAsyncTask().execute();
    }

    private void goBack() {
        if (backToSmartList) {
            Intent newIntent = new Intent(ContactsCatchupWebActivity.this, SmartTaskActivity.class);
            // CLEAR_TOP reuses an existing SmartTaskActivity and removes the activities above it.
            // finish below runs on both paths.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
        }

        finish();
    }


    /**
     * Called by page script, since the web host registers this activity as its JS interface. A
     * temporary user is sent to log in first, and a user with no accounts is sent to add one.
     */
    public void JSShowEmailsPicker()
    {
        // first check login status
        if (UserManager.getInstance().isTemporaryAccount()) {
            showLoginRequiredDialog();
        } else if (accounts.isEmpty()) {
          showAddAccountDialog();
        } else {
            // One slot longer than accounts, so the last entry is the add-account option. With 2
            // accounts, index 2 opens the add dialog and indexes 0 and 1 select an account.
            String[] names = new String[accounts.size()+1];
            for (int i=0; i<accounts.size(); i++) {
                Object accountNameObj = accounts.get(i).get("accountDisplayName");
                if (accountNameObj == null) {
                    accountNameObj = accounts.get(i).get("account");
                }
                names[i] = accountNameObj + "";
            }

            names[accounts.size()] = "Add another email account";

            String title = "Select an email account";
            EdoDialogHelper.actionSheet(this, title, names, -1,
                    new SimpleFragmentDialogCallback() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Negative values from the action sheet are ignored.
                            if(which >= 0) {
                                if(which == accounts.size()) {
                                    showAddAccountDialog();
                                }
                                else {
                                    // get index
                                    selectedIndex = which;

                                    // Stores the raw account key, while the page is sent the
                                    // display name. The current accountLabels are sent again
                                    // unchanged.
                                    selectedAccountName = accounts.get(which).get("account") + "";
                                    Object accountDisplayNameObj = accounts.get(which).get("accountDisplayName");
                                    String accountDisplayName = (accountDisplayNameObj == null) ? selectedAccountName:accountDisplayNameObj.toString();
                                    pushDataToJs(accountDisplayName, accountLabels);
                                }
                            }
                        }
                    });
        }
    }

    public void JSFaq() {
        // show the FAQ page
        Intent intent = new Intent(this, EdoWebActivity.class);
        intent.putExtra("url", "http://support.example/forums/overview");
        startActivity(intent);
    }

    /**
     * Product id of the purchase in progress. purchaseCallback reads it for markFlashback, the
     * congratulations screen and reporting.
     */
    private String sku;
    /**
     * Labels for the already-covered accounts, built by BindDataAsyncTask and sent again whenever
     * the picker changes the selection.
     */
    private String[] accountLabels;
    private long lastClickTime = 0;
    public void JSPurchase(String id)
    {
        // Drops calls that come within 1000 ms of the last accepted one, and only accepted calls
        // move the timestamp. With one call accepted at t=5000, a call at t=5600 is dropped and
        // one at t=6100 is accepted.
        if((System.currentTimeMillis() - lastClickTime) < 1000) {
            EdoLog.d(TAG, "skip button click in 1 s");
            return;
        }
        lastClickTime = System.currentTimeMillis();

        EdoLog.d(TAG, "process button click after 1 s");

        // first check login status
        if (UserManager.getInstance().isTemporaryAccount()) {
            showLoginRequiredDialog();
        } else {

            Map<String, Object> selectedAccountInfo = null;

            // Checks bounds because selectedIndex can be -1 or out of date after the list is
            // rebuilt.
            if (null != accounts && !accounts.isEmpty() && (0 <= selectedIndex ) && (selectedIndex < accounts.size()) ) {
                selectedAccountInfo = accounts.get(selectedIndex);
            }

            if (null == selectedAccountInfo || selectedAccountInfo.isEmpty()) {
                EdoDialogHelper.toast("Please select an email account to purchase Catch All Contacts on.");
                return;
            }

            final Map<String, Object> accountMap = selectedAccountInfo;

            // Looks up the localized price for this id in the "catchall-price" app config and
            // shows it. The alert's callback does not check which button was pressed before going
            // on to prepareAccountPurchase.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> prices = (HashMap<String, String>)EdoConfig2.getAppConfig().get("catchall-price");
                    String localizedPrice = prices.get(id);
                    String message = String.format("Catch All contacts is %s, and if you're not completely satisfied we'll give you a full refund with no questions asked.", localizedPrice);
                    EdoDialogHelper.alert(ContactsCatchupWebActivity.this, message, null, new SimpleFragmentDialogCallback() {
                        @Override
                        public void onClick(DialogInterface dialog, int w) {
                            prepareAccountPurchase(accountMap, id);
                        }
                    });
                }
            };

            // collectAccounts moves accounts with a non-zero catchAllType into allAccounts. So
            // this repeat-purchase confirmation only appears when the key is present but parses to
            // 0 or fails to parse. Only the positive button continues.
            if (selectedAccountInfo.get("catchAllType") != null) {
                String message = "You have purchased this account already, do you really need to purchase this account once more.";
                EdoDialogHelper.confirm(this, message, new SimpleFragmentDialogCallback() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which==DialogInterface.BUTTON_POSITIVE)
                            runnable.run();
                    }
                });
            } else {
                runnable.run();
            }

        }

    }

    /**
     * doInBackground reads the service and fills the shared lists off the main thread.
     * onPostExecute then runs on the main thread, where the web view may be called.
     */
    public class BindDataAsyncTask  extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Both lists are rebuilt from scratch on every run, so entries from an earlier run
            // never remain.
            accounts.clear();
            allAccounts.clear();

            // The order of these five queries sets the order of accounts in the picker. Within one
            // connection type, the order is the map's key order.
            HashMap<String, Object> googleConnections = dataService.getConnection(21);
            collectAccounts(accounts, allAccounts, googleConnections);

            HashMap<String, Object> yahooConnections = dataService.getConnection(13);
            collectAccounts(accounts, allAccounts, yahooConnections );

            HashMap<String, Object> imapConnections = dataService.getConnection(26);
            collectAccounts(accounts, allAccounts, imapConnections );

            HashMap<String, Object> exchangeConnections = dataService.getConnection(24);
            collectAccounts(accounts, allAccounts, exchangeConnections );

            HashMap<String, Object> connectionsHotmail = dataService.getConnection(37);
            collectAccounts(accounts, allAccounts, connectionsHotmail );

            // With no purchasable accounts, the page is sent an empty name.
            if (accounts.isEmpty()) {
                selectedIndex = -1;
                selectedAccountName = "";
            } else {
                // select the default account, else the first one
                selectAccount(defaultAccount);
                if (selectedIndex==-1)
                    selectedIndex = 0;
                if (selectedIndex >=0 && selectedIndex<accounts.size()) {
                    HashMap<String, Object> account = accounts.get(selectedIndex);
                    Object accountNameObj = account.get("accountDisplayName");
                    if (accountNameObj != null) {
                        selectedAccountName = accountNameObj.toString();
                    } else {
                        selectedAccountName = account.get("account").toString();
                    }
                }
            }

            // Labels cover only allAccounts, the accounts that already have the feature.
            accountLabels = new String[allAccounts.size()];

            for (int i=0; i<allAccounts.size(); i++) {
                HashMap<String, Object> account = allAccounts.get(i);
                Object accountNameObj = account.get("accountDisplayName");
                String accountName = null;
                if (accountNameObj != null) {
                    accountName = accountNameObj.toString();
                } else {
                    accountName = account.get("account").toString();
                }

                Object catchAllObj = account.get("catchAllType");
                if (catchAllObj != null) {
                    int type = 1;
                    try {
                        // If the type does not parse, type stays 1 and the label gets no suffix.
                        type = Integer.parseInt(catchAllObj + "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    switch (type) {
                        case 5:
                            // For example, account "a@x" with catchAllType "5" becomes "a@x (5
                            // years)".
                            accountName = accountName + " (5 years)" ;
                            break;
                        case 1:
                        default:
                            break;
                    }
                }
                accountLabels[i] = accountName;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            pushDataToJs(selectedAccountName, accountLabels);
        }
    }
    /**
     * Sorts each connection entry from one service map. Entries whose catchAllType parses to
     * non-zero, or else whose flashBack is "true" (any case), go to allAccounts whatever their
     * state. Others go to resultValue only when the state is neither -1 nor 3 and the type is not
     * "27". The map itself must not be null.
     */
    private static final void collectAccounts(List<HashMap<String, Object> > resultValue, List<HashMap<String, Object> > allAccounts, HashMap<String, Object> accounts)
    {
        Iterator it = accounts.keySet().iterator();
        for (;it.hasNext();)
        {
            String key = (String)it.next();
            HashMap<String, Object> account = (HashMap<String, Object>)accounts.get(key);

            // This parse is outside any try block. A missing or non-numeric state throws
            // NumberFormatException and ends the background task.
            int state = Integer.parseInt(account.get("state") + "");

            boolean needAddAllAccounts = false;
            try {
                Object catchAllTypeObj = account.get("catchAllType");

                if (catchAllTypeObj != null) {
                    int type = Integer.parseInt(catchAllTypeObj + "");

                    // A parse failure here jumps to the catch below and also skips the flashBack
                    // check, so the entry counts as not covered.
                    needAddAllAccounts = type != 0;
                }

                if (!needAddAllAccounts) {
                    Object flashBackObj = account.get("flashBack");

                    if (flashBackObj != null)
                    {
                        needAddAllAccounts = Boolean.parseBoolean(flashBackObj + "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (account.containsKey("noEmail")) {
                boolean noEmail = false;
                try {
                    Object noEmailObj = account.get("noEmail");
                    noEmail = Boolean.parseBoolean(noEmailObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Entries marked noEmail are dropped from both lists, even if they are already
                // covered.
                if (noEmail) continue;
            }


            if (needAddAllAccounts) {
                allAccounts.add(account);
            } else if((state != -1) &&
                    (state != 3)) {
                // skip accounts of type 27
                Object typeObj = account.get("type");
                // Only matches when the stored value is the String "27". An Integer 27 would not
                // be equal to it.
                if (typeObj != null && "27".equals(typeObj)) {
                    continue;
                }

                resultValue.add(account);
            }
        }
    }

    /**
     * Calls EDO.catchall.updateData with two single-quoted string arguments: the account name and
     * the labels serialized to JSON.
     */
    private void pushDataToJs(String account, String[] labels)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("EDO.catchall.updateData(");

        // Escaping keeps quotes in the name from ending the literal. For example, O'Neil becomes
        // O\'Neil.
        account = StringEscapeUtils.escapeEcmaScript(account);
        sb.append("'").append(account).append("',");

        // The JSON is escaped as a whole, so the page gets it as one string that it still has to
        // parse.
        String labelString = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(labels));
        sb.append("'").append(labelString).append("')");

        webView.sendJavascript(sb.toString());
        EdoLog.d(TAG, sb.toString());

    }

    private void showLoginRequiredDialog()
    {
        String message = "You must create or log in to an Tasklane account before purchasing \"Catch All Contacts\".";
        EdoDialogHelper.confirm(this, message, null,
                new SimpleFragmentDialogCallback() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button opens the signup or login screen, with type 1.
                        // Any other choice just closes the dialog.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(ContactsCatchupWebActivity.this, SignupOrLoginActivity.class);
                            intent.putExtra("type", 1);
                            startActivity(intent);
                        }
                    }
                });
    }

    private void showAddAccountDialog()
    {
        String title = "Add Connections";
        String[] options = new String[]{
                "Google", "Yahoo! Mail",
                "Exchange", "IMAP",
                "Hotmail"
        };

        EdoDialogHelper.actionSheet(this, title, options, -1,
                new SimpleFragmentDialogCallback() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which >= 0) {
                            int type;
                            // Maps each option position to the same connection type code that
                            // BindDataAsyncTask queries. The default branch cannot be reached with
                            // five options.
                            switch (which) {
                                case 0:
                                    type = 21;
                                    break;
                                case 1:
                                    type = 13;
                                    break;
                                case 2:
                                    type = 24;
                                    break;
                                case 3:
                                    type = 26;
                                    break;
                                case 4:
                                    type = 37;
                                    break;
                                default:
                                    type = 21;
                            }

                            Intent detailsIntent = new Intent(ContactsCatchupWebActivity.this, AccountInfoActivity.class);
                            detailsIntent.putExtra("from", "contactscatchall");
                            detailsIntent.putExtra("account_id", type);
                            ContactsCatchupWebActivity.this.startActivity(detailsIntent);
                        }
                    }
                });
    }


    /**
     * Matches on the raw "account" key, not on the display name. The first match wins, and no
     * match leaves selectedIndex unchanged.
     */
    void selectAccount(String defaultAccount) {

        if (null == accounts || accounts.isEmpty() || null == defaultAccount)
        {
            return;
        }

        for (int i = 0; i < accounts.size(); i++) {
            Map<String, Object> item = accounts.get(i);

            if (item.containsKey("account")
                    && defaultAccount.equals(item
                    .get("account"))) {

                selectedIndex = i;
                return;
            }
        }
    }

    //-----------Purchase flow--------------------------


    private void prepareAccountPurchase(Map<String, Object> account, String id)
    {
        if (account.containsKey("type")) {
            // Without a "type" key, purchaseType keeps the value from the previous purchase.
            purchaseType = account.get("type").toString();
        }
        selectedAccount = new HashMap<String, Object>();
        Object key = account.get("account");
        // A missing "account" key makes key null, and toString then throws.
        selectedAccount.put(key.toString(), account);
        startPurchase(id, selectedAccount);
    }

    private void startPurchase(final String id, final HashMap<String, Object> selectedAccount)
    {
        // Reports the tap before the payment choice, so cancelling the sheet still counts as a
        // tap.
        EdoReporting.logPurchaseButtonTapped2(id, "menu", purchaseType);

        // Set here so purchaseCallback can read it after the helper finishes.
        sku = id;
        EdoDialogHelper.actionSheet(this, "Choose Payment Option", new String[]{"Samsung", "Google Play"}, -1,
                new SimpleFragmentDialogCallback() {
                    @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(which >= 0) {
                                    // Option 0 uses EdoPurchaseSMHelper and option 1 uses the
                                    // Google Play helper. The new helper is kept in a field so
                                    // onActivityResult can route results to it and onDestroy can
                                    // release it.
                                    if (which == 0) {
                                        try {
                                            showProgress();
                                            String userName = UserManager.getInstance().getUserName();

                                            purchaseSMHelper = new EdoPurchaseSMHelper(ContactsCatchupWebActivity.this, userName);
                                            purchaseSMHelper.inappPurchase(id, 0, purchaseCallback, selectedAccount);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (which == 1) {
                                        try {
                                            showProgress();
                                            String userName = UserManager.getInstance().getUserName();

                                            purchaseHelper = new EdoPurchaseHelper(ContactsCatchupWebActivity.this, userName);
                                            purchaseHelper.inappPurchase(id, 0, purchaseCallback, selectedAccount);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
        );
    }

    /**
     * Fields are set to null so onActivityResult and onDestroy skip helpers that are already
     * disposed.
     */
    private void disposePurchaseHelpers()
    {
        if (purchaseHelper != null) {
            purchaseHelper.dispose();
            purchaseHelper = null;
        }
        if (purchaseSMHelper != null) {
            purchaseSMHelper.dispose();
            purchaseSMHelper = null;
        }
    }

    private void showProgress()
    {
        progressDialog.show();
    }

    private void hideProgress()
    {
        progressDialog.dismiss();
    }

    /**
     * Runs when a helper finishes. Result 0 means success, -10 shows the message in an alert, and
     * any other code shows it as a toast. Reporting happens after the user feedback in every case.
     */
    EdoOpHelperCallback purchaseCallback = new EdoOpHelperCallback() {
        @Override
        public void callback(int request, int result, String resultObject, HashMap<String, Object> extras) {
            disposePurchaseHelpers();
            hideProgress();

            if (result == 0) {
                // Records the purchase with the one-entry map built in prepareAccountPurchase.
                dataService.markFlashback(selectedAccount, sku);
                AQUtility.post(new Runnable() {
                    @Override
                    public void run() {
                        // Setting selectedIndex to -1 and passing a null default makes the rebind
                        // select the first purchasable account, since the bought one may move out
                        // of the list.
                        selectedIndex = -1;
                        selectedAccountName = null;
                        bindData(null);
                    }
                });

                EdoPremiumCongratulationsFragment frag = new EdoPremiumCongratulationsFragment();
                Bundle args = new Bundle();
                args.putInt("type", 1);
                args.putString("sku", sku);
                frag.setArguments(args);
                frag.show(getSupportFragmentManager(), "congratulations");

            } else if(result == -10) {
                EdoDialogHelper.alert(ContactsCatchupWebActivity.this, resultObject);
            } else {
                EdoDialogHelper.toast(resultObject);
            }

            if (result == 0) {
                EdoReporting.logPurchaseSuccess2(sku, "menu", purchaseType);
            } else {
                // The numeric result code is sent as a string for error reporting.
                EdoReporting.logPurchaseError2(sku, "menu", purchaseType, String.valueOf(result));
            }

        }
    };


    /**
     * Static nested host that holds the activity explicitly and registers it as the page's JS
     * interface. This is what lets page script call the JS* methods.
     */
    static class ContactsCatchupWebHost extends EdoWebHost {
        ContactsCatchupWebActivity activity;

        public ContactsCatchupWebHost(ContactsCatchupWebActivity context) {
            super(context);
            setJSInterface(context);
            activity = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has finished are dropped, so the progress
            // bar is not touched.
            if (ActivityUtils.isActivityFinished(activity)) {
                return;
            }
            switch (msg.what) {
                case 1101:
                    activity.progressBar.setVisibility(View.VISIBLE);
                    super.handleMessage(msg);
                    break;
                case 1103:
                    activity.progressBar.setVisibility(View.GONE);
                    super.handleMessage(msg);
                    break;
                // Message codes other than 1101 and 1103 are dropped without reaching the base
                // handler.
                default:
                    break;
            }
        }
    }
}
