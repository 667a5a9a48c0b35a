/*
 * Hosts a local web page that sells the Salesforce catch-all feature for one of the user's email
 * connections, and bridges it to the app's data service and in-app purchase helpers. onCreate sets
 * up the title bar, the progress bar and a web view whose host registers this activity as the
 * page's JavaScript interface, then asks for the data service. When the service arrives in
 * callback, the page URL is built and loaded, the Salesforce connection is checked and
 * BindDataAsyncTask runs. That task sorts connections under connectionsLock into purchasable and
 * already-purchased lists and pushes the selection to the page through updateAccountData. The page
 * calls the public JS methods, and JSPurchase leads through confirmation and a payment choice to
 * purchaseCallback, which rebinds on success.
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Implements View.OnClickListener for the title bar's left image and IEdoDataCallback so that
 * EdoApplication.getDataService(this) can deliver the service; the public JS methods are what the
 * page invokes.
 */
public class SalesforceCatchupWebActivity extends
		BaseActivity implements View.OnClickListener,IEdoDataCallback {

	/**
	 * Relative page path, appended in callback either to the external HTML folder or to the asset
	 * folder before the query string is added.
	 */
	public static final String catchAllWebUrl="/html/salesforceCatchAll.html";

	/**
	 * Intent extra key whose int value is forwarded to the page as the featureId query parameter.
	 */
	public static final String FEATURE_ID="featureId";

	int featureId;

	public static final String IS_ACTIVITY_RESULT="is_activity_result";

	boolean isActivityResult;

	/**
	 * When true, leaving by back or by the title image first starts SmartTaskActivity with
	 * FLAG_ACTIVITY_CLEAR_TOP and then finishes.
	 */
	boolean backToSmartList;
	
	// user connections.
    List<HashMap<String, Object>> connections;
    
    // connections which already have Salesforce Catch All
    List<HashMap<String, Object>> catchAllConnections;
	
    /**
     * Visible from onCreate, then toggled by CatchupWebHost: message 1101 shows it and 1103 hides
     * it.
     */
    ProgressBar progressBar;
    
	String url;

	CatchupWebHost webHost;
	ViewGroup webContainer;
	EdoWebView webView;

	/**
	 * Null until callback runs; checkConnection finishes the activity while it is still null, and
	 * onDestroy only disconnects when it is set.
	 */
	IEdoDataService dataService ;

	/**
	 * Each helper is created when its option is picked in showPaymentOptions and is disposed and
	 * nulled in disposePurchaseHelpers. While non-null, it also receives onActivityResult and
	 * onDestroy.
	 */
	EdoPurchaseHelper purchaseHelper;
	EdoPurchaseSMHelper purchaseSMHelper;
	
	/**
	 * Cancelable, so the user can dismiss it; it is shown before inappPurchase and hidden in
	 * purchaseCallback.
	 */
	EdoProgressDialog progressDialog;
	
	// selected account name
	String selectedAccountName;
	
	// type of the connection selected for purchase.
	String purchaseType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_catchup_web);
		
		// Extras are optional; without them featureId stays 0, the flags stay false and
		// defaultAccount stays null, so the first bind falls back to the first connection.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			featureId = bundle.getInt(FEATURE_ID);
			isActivityResult = bundle.getBoolean(IS_ACTIVITY_RESULT);
			backToSmartList = bundle.getBoolean("backToSmartList");
			// Account name that the first bindData tries to preselect among purchasable
			// connections.
			defaultAccount = bundle.getString("account");
		}
		
		CommonTitle titleBar = (CommonTitle) findViewById(R.id.activity_contacts_catchup_title);
		titleBar.setTitle("Salesforce Catch All");
		titleBar.setLeftImgCallback(this);		

		progressBar=(ProgressBar) findViewById(R.id.activity_contacts_catchup_progressbar);
		progressBar.setVisibility(View.VISIBLE);
		
		// The host is built first because attachWebview takes it; its constructor sets this
		// activity as the page's JavaScript interface.
		webHost  = new CatchupWebHost(this);
		webContainer = (ViewGroup) findViewById(R.id.activity_contacts_catchup_webview_container);
		webView =new EdoWebView(this);
		webView.attachWebview(webHost, webContainer);
		webHost.onCreate();
		
		progressDialog = new EdoProgressDialog(this);
		progressDialog.setCancelable(true);
		
		// The service comes back through callback(id, object), which is where the page is actually
		// loaded, so nothing here depends on the return value.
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
        // The first resume follows onCreate, before the service may have arrived. Later resumes,
        // such as returning from AccountInfoActivity, re-run checkConnection so that the prompt
        // returns if Salesforce is still not connected.
        if (firstResume)
        	firstResume = false;
        else
        	checkConnection();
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

        // Purchase helpers are torn down first, then the listener is removed with the same type 2
        // it was registered with, and last the web host.
        if (purchaseHelper != null) {
            purchaseHelper.onDestroy();
        }
        
        if (purchaseSMHelper != null) {
            purchaseSMHelper.onDestroy();
        }
		
        if( dataService != null)
            dataService.disconnect(dataChangedListener, 2);
        
        webHost.onDestory();
	}

	
	// shows the progress bar while the page loads
	static class CatchupWebHost extends  EdoWebHost{
		/**
		 * Kept so handleMessage can reach the progress bar; the finished check there stops any
		 * view access after the activity ends.
		 */
		SalesforceCatchupWebActivity activity;
		public CatchupWebHost(SalesforceCatchupWebActivity activity ){
			super(activity);
			this.setJSInterface(activity);
			this.activity = activity;
		}
		/**
		 * Only 1101 and 1103 reach EdoWebHost's handler, after the progress bar is shown or
		 * hidden; every other message code is dropped here.
		 */
		@Override
		public void handleMessage(Message msg) {
			
			if (ActivityUtils.isActivityFinished(activity))
				return;
			
			switch (msg.what) {
			case 1101:
				activity.progressBar.setVisibility(View.VISIBLE);
				super.handleMessage(msg);
				break;
			case 1103:
				activity.progressBar.setVisibility(View.GONE);
				super.handleMessage(msg);
				break;
			default:
				break;
				
			}
		}
		
	}
	
	/**
	 * The result goes to each non-null purchase helper. If either one claims it, the web host
	 * never sees it; otherwise the web host gets it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent Intent) {
        EdoLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + Intent);

        boolean ret = false;
        if (purchaseHelper != null) {
            if (purchaseHelper.onActivityResult(requestCode,resultCode,Intent)) {
                ret = true;
            } 
        }

        if (purchaseSMHelper != null) {
            if (purchaseSMHelper.onActivityResult(requestCode,resultCode,Intent)) {
                ret = true;
            } 
        }
        
        if (!ret) {
            webHost.onActivityResult(requestCode,resultCode,Intent);
        }
		
	}
	
	/**
	 * Shared by back and the title image, so both exits behave the same way.
	 */
	private void finishWithSmartList(){
		if(backToSmartList){
			Intent intent = new Intent(this,SmartTaskActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		this.finish();
	}

	 private String defaultAccount = null;
	 ///////////////////////////////////////////////////////////////////////////////
	 // IEdoDataCallback
	 ///////////////////////////////////////////////////////////////////////////////

	 @Override
	 public void callback(int id, Object object) {
	     // Order matters here. First the change listener is registered, then the two lists are
	     // created for BindDataAsyncTask and the JS methods, then the URL is built and loaded, and
	     // only then are checkConnection and the first bind run.
	     dataService = (IEdoDataService) object;
	     dataService.listen(dataChangedListener, 2);
	     connections = new ArrayList<HashMap<String, Object>>();
	     catchAllConnections = new ArrayList<HashMap<String, Object>>();

	     File extFolder = EdoUtilities.getHTMLFolder();
	     // The external copy is used only when asset resources are off, the folder exists and it
	     // holds the page; otherwise the bundled asset page is loaded.
	     if(!EdoEnvironment.USE_ASSET_RES && null != extFolder && new File(extFolder, catchAllWebUrl).exists()){
         	url = "file://" + EdoUtilities.getHTMLFolder().getAbsolutePath() + catchAllWebUrl;
	    }else{
	    	url = "file:///android_asset/edong" + catchAllWebUrl;
	    }
	    
	     // Screen size in dp, computed as pixels divided by density; for example, 1080 px at
	     // density 3.0 gives 360.
	     int deviceWidth = (int) (EdoUtilities.getScreenWidth(this) / EdoUtilities.getScreenDip(this));
	     int deviceHeight = (int) (EdoUtilities.getScreenHeight(this) / EdoUtilities.getScreenDip(this));
	     Rect rect = new Rect();
	     getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
	     // Status bar height in dp comes from the visible frame top, with 38 used when the top is
	     // still 0. For example, 1920 px / 3.0 = 640 dp; a top of 72 px is 24 dp, so the page gets
	     // 616.
	     int top = rect.top > 0 ? (int) (rect.top / EdoUtilities.getScreenDip(this)) : 38;
	     deviceHeight = deviceHeight - top;
	     String firstName =  dataService.getUserInfo(1);
	     String lastName = dataService.getUserInfo(2);
	     
	    // Only the names are Uri.encode'd, because they can contain spaces or &. isPremium is true
	    // when getAccessType() is above 0.
	    url = String.format("%s?osType=android&screenWidth=%d&screenHeight=%d&appVersion=%s&isPremium=%s&firstName=%s&lastName=%s&cohort=%s" +
	    	"&deviceModel=%s&featureId=%d"
	    	, url
	    	, deviceWidth, deviceHeight, EdoUtilities.getAppVersionName()
	    	, dataService.getAccessType() > 0 ? true : false
	    	, Uri.encode(firstName)
	    	, Uri.encode(lastName)
	    	, dataService.getUserInfo(8)
	    	, EdoUtilities.getDeviceType()
	    	,featureId);

	     webView.loadUrl(url);
	     EdoLog.d(TAG, "Load:" + url);
	     
	     // checkConnection may put a dialog over the page, but the bind still starts so the page
	     // gets its account data.
	     checkConnection();
	     bindData(defaultAccount);
	 }

	 
	 /**
	  * With no service the activity simply finishes. If getConnectionState(30) is not 1, a prompt
	  * asks the user to connect Salesforce first.
	  */
	 private void checkConnection(){
		 if( dataService==null){
		     this.finish();
		     return;
		 }else if((dataService.getConnectionState(30) != 1)){
		     // The positive button opens AccountInfoActivity with account_id 30 and the fac flag,
		     // while negative or cancel finishes; onResume re-checks after the user returns.
		     EdoDialogHelper.confirm(this,"You must connect a Salesforce account before purchasing \"Catch All Salesforce Contacts\"", null, new SimpleFragmentDialogCallback() {

					@Override
			        public void onClick(DialogInterface dialog, int which) {
					    if (which == DialogInterface.BUTTON_POSITIVE) {
					        Intent intent = new Intent(SalesforceCatchupWebActivity.this, AccountInfoActivity.class);
					        intent.putExtra("fac", true);
					        intent.putExtra("account_id", 30);
					        startActivity(intent);
					    } else {
					    	finish();
					    }
					}
					
					@Override
					public void cancel() {
						finish();
					}
				});
		 }
	 }

	 /**
	  * Passing null leaves selectedIndex to decide the selection. After a purchase it is reset to
	  * -1, so the first connection is chosen; on a data change the old index is kept if it is
	  * still in range.
	  */
	 private void bindData(String account) {
	     EdoLog.d(TAG, "bindData  defaultAcct=" + account);
	     defaultAccount = account;
	     new BindDataAsyncTask().execute(new Void[0]);
	 }

	 /**
	  * Registered for type 2 in callback, and only type 2 changes trigger a rebind.
	  */
	 IEdoDataChanged dataChangedListener = new IEdoDataChanged() {
	     @Override
	     public void callback(int type, int subType, String action, Map<String, Object> data) {
	         EdoLog.i(TAG, "data changed. type=" + type);
	         if (type == 2) {
	             bindData(null);
	         }
	     }

	 };

	 /////////////////////////////////////////////////////////////
	 // Handle purchase
	 /////////////////////////////////////////////////////////////

	 EdoOpHelperCallback purchaseCallback = new EdoOpHelperCallback() {
	     // Runs when either store helper finishes. Helpers are disposed first so the next purchase
	     // gets new ones. resCode 0 is success, -10 shows a dialog with the message, and any other
	     // code shows a toast; success and error are both reported.
	     @Override
	     public void callback(int requstId, int resCode, String errorMessage, HashMap<String, Object> extra) {

	         disposePurchaseHelpers();
	         hideProgress();

	         if (resCode == 0) {
                 // selectedConnection and selectedSku were set for this purchase by
                 // selectConnectionForPurchase and showPaymentOptions.
                 dataService.markFlashback(selectedConnection,selectedSku);
                 
                 // Posted through AQUtility to run the reset and rebind as a separate task; with
                 // the index at -1 and no default account, the rebind selects the first
                 // purchasable connection.
                 AQUtility.post(new Runnable() {
                     @Override
                     public void run() {
                         selectedIndex = -1;
                         selectedAccountName = null;
                         bindData(null);
                     }
                 });

                 EdoPremiumCongratulationsFragment fragment = new EdoPremiumCongratulationsFragment();
                 Bundle bundle = new Bundle();
                 bundle.putInt("type", 1);
                 bundle.putString("sku", selectedSku);
                 fragment.setArguments(bundle);
                 fragment.show(getSupportFragmentManager(), "congratulations");
	         } else if (resCode == -10) {
	             EdoDialogHelper.alert(SalesforceCatchupWebActivity.this, errorMessage);
	         } else {
	             EdoDialogHelper.toast(errorMessage);
	         }

             // log stats
	         if (resCode == 0) {
	             EdoReporting.logPurchaseSuccess2(selectedSku, "menu", purchaseType);
	         } else {
	             EdoReporting.logPurchaseError2(selectedSku, "menu", purchaseType, String.valueOf(resCode));
	         }
	     }
	 };

	 /////////////////////////////////////////////////////////////
	 // Handle js calls
	 /////////////////////////////////////////////////////////////

	 int selectedIndex = -1;

	 // guards connections and catchAllConnections across threads
	 final Object connectionsLock = new Object();
	 
     @Override
    public void onBackPressed() {
        finishWithSmartList();
    }
    
     
	 @Override
	 public void onClick(View v) {
	     if( v.getId() ==  R.id.common_title_left_img ){
	         finishWithSmartList();
	     }
	 }
	 
	// called from the catch all web page
	public void JSShowEmailsPicker(){
        // Temporary accounts are sent to the login prompt, and an empty connection list goes
        // straight to the add-account picker.
        if (UserManager.getInstance().isTemporaryAccount()) {
            showLoginPrompt();
            return;
        }

        synchronized (connectionsLock) {
        if (connections.isEmpty()) {
            showAddAccountPicker();
            return;
        }

        // One extra slot holds the add entry, so its index equals connections.size(). For example,
        // two connections give three items, and a tap on index 2 opens the add picker. Names fall
        // back to the raw account.
        String[] items = new String[connections.size() + 1];
        for (int i = 0; i < connections.size(); i++) {
            Object obj = connections.get(i).get("accountDisplayName");
            if (obj == null) {
                obj = connections.get(i).get("account");
            }
            items[i] = "" + obj;
        }
        items[connections.size()] = "Add another email account";

        EdoDialogHelper.actionSheet(this, "Select an email account", items, -1, new SimpleFragmentDialogCallback() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A negative index is treated as no choice and changes nothing.
                if (which < 0) {
                    return;
                }

                // The lock is taken again because a bind may have rebuilt the list between showing
                // the sheet and the tap.
                synchronized (connectionsLock) {
                if (which == connections.size()) {
                    showAddAccountPicker();
                    return;
                }

                selectedIndex = which;
                selectedAccountName = "" + connections.get(which).get("account");
                Object obj = connections.get(which).get("accountDisplayName");
                String accountName =null== obj ? selectedAccountName : obj.toString();
                // Sends the new selection to the page together with the purchased names from the
                // last bind.
                updateAccountData(accountName, accountNames);
                }
            }
        });
        }
    }
	
	/**
	 * Opens EdoWebActivity on a fixed support page.
	 */
	public void JSFaq(){
		Intent intent = new Intent(this,EdoWebActivity.class);
		intent.putExtra("url","http://support.example/forums/23057886-Overview");
		startActivity(intent);
	}
	/**
	 * Time of the last accepted purchase tap; taps within 1000 ms of it are ignored. For example,
	 * taps at 0, 400 and 1200 ms: 400 is skipped and 1200 is accepted, since 1200 − 0 ≥ 1000.
	 */
	long lastPurchaseClickTime =0;
	public void JSPurchase(String sku){
		if(System.currentTimeMillis()-lastPurchaseClickTime<1000){
			EdoLog.d(TAG, "skip button click in 1 s");
			return;
		}else{
			lastPurchaseClickTime = System.currentTimeMillis();
			EdoLog.d(TAG, "process button click after 1 s");
		}
	    if (UserManager.getInstance().isTemporaryAccount()) {
	        showLoginPrompt();
	        return;
	    }
	    // The connection is read under the lock and used after it; the range check guards against
	    // an index left over from a list that has since shrunk.
	    Map<String, Object> connection = null;
	    synchronized (connectionsLock) {
	    if(connections != null && !connections.isEmpty() && selectedIndex>=0&&selectedIndex<connections.size()){
	    	connection = connections.get(selectedIndex);
	    }
	    }
	    
		if(connection !=null&&!connection.isEmpty()){
			final Map<String,Object> connection1 = connection;
		    Runnable purchaseRun = new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    // The price is looked up by sku in the catchall-price map of the app config
                    // and put into the message through %s.
                    Map<String,Object> filesConfig = EdoConfig2.getAppConfig();
                    Object price = ((HashMap<String, Object>) (filesConfig.get("catchall-price"))).get(sku);
                    
                    // show confirm dialog
                    String message = String.format("Catch All Salesforce contacts is %s, and if you're not completely satisfied we'll give you a full refund with no questions asked.", price);
                    EdoDialogHelper.alert(SalesforceCatchupWebActivity.this, message, null, new SimpleFragmentDialogCallback() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectConnectionForPurchase(connection1, sku);
                        }
                    });
                }
            };
		    
            // Any non-null catchAllTypeSf asks for an extra confirmation, and only the positive
            // button goes on to the price dialog.
            if(connection.get("catchAllTypeSf")!=null){
                EdoDialogHelper.confirm(SalesforceCatchupWebActivity.this, "You have purchased this account already, do you really need to purchase this account once more.",new SimpleFragmentDialogCallback() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if( which == DialogInterface.BUTTON_POSITIVE){
                            purchaseRun.run();
                        }
                    }
                });
            }else{
            	purchaseRun.run();
            }
		}else{
			EdoDialogHelper.toast("Please select an email account to purchase Catch All Salesforce Contacts on.");
		}
	}
	 /**
	  * Wraps the chosen item in a map keyed by its account name; that map goes to inappPurchase
	  * and later to markFlashback. purchaseType keeps its previous value when the item has no
	  * type.
	  */
	 private void selectConnectionForPurchase(Map<String, Object> selectedItem, String sku) {
	    if (selectedItem.containsKey("type")) {
	        purchaseType = selectedItem.get("type").toString();
	    }
	    selectedConnection = new HashMap<String, Object>();  // account --> connection
	    String account = "" + selectedItem.get("account");
	    selectedConnection.put(account, selectedItem);
	    showPaymentOptions(sku, selectedConnection);
	 }
	 
	 String selectedSku;
	 HashMap<String, Object> selectedConnection;    

	 /**
	  * Sorts one connection type's entries into the two lists. Entries with noEmail true are
	  * dropped, and a catchAllTypeSf that parses to nonzero sends the entry to catchAllConnections
	  * regardless of state. Otherwise, states -1 and 3 and a type equal to the string "27" are
	  * skipped. For example, state 2 with catchAllTypeSf "0" becomes purchasable. A non-numeric
	  * state throws NumberFormatException out of the method.
	  */
	 private static final void filterConnections(List<HashMap<String, Object>> normalConnections,
	         List<HashMap<String, Object>> catchAllConnections, HashMap<String, Object> connectionsForAccount) {
	     for (Iterator<String> iterator = connectionsForAccount.keySet().iterator(); iterator.hasNext();) {
	         String key = iterator.next();
	         HashMap<String, Object> accountConnection = (HashMap<String, Object>) connectionsForAccount.get(key);
	         int state = Integer.parseInt("" + accountConnection.get("state"));

	         boolean myCatchAll = false;
	         try {
	             Object obj = accountConnection.get("catchAllTypeSf");
	             if (obj != null) {
	                 int id = Integer.parseInt(obj.toString());
	                 if (id != 0) {
	                     myCatchAll = true;
	                 }
	             }
	         } catch (Exception ignore) {
	             ignore.printStackTrace();
	         }

	         // we don't support no email account.
	         boolean noEmail = false;
	         if (accountConnection.containsKey("noEmail")) {
	             try {
	                 noEmail = Boolean.parseBoolean(accountConnection.get("noEmail").toString());
	             } catch (Exception e) {
	                 e.printStackTrace();
	             }

	             if (noEmail) {
	                 continue;
	             }
	         }

	         if (myCatchAll) {
	             catchAllConnections.add(accountConnection);
	             continue;
	         }

	         // add to connection list 
	         if (state != -1
	                 && state != 3) {
	             Object type = accountConnection.get("type");
	             if (type != null) {
	                 if ("27".equals(type)) {
	                     continue;
	                 }
	             }
	             normalConnections.add(accountConnection);
	         }
	     }
	 }

	 

	 /**
	  * Rebuilds both lists off the main thread under connectionsLock, then picks the selection and
	  * the purchased names; onPostExecute sends them to the page.
	  */
	 public class BindDataAsyncTask extends AsyncTask<Void, Void, Integer> {

	     @Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	     }

	     @Override
	     protected Integer doInBackground(Void... params) {
	         synchronized (connectionsLock) {
	         connections.clear();
	         catchAllConnections.clear();
	         
	         @SuppressWarnings("unchecked")
             ArrayList<String> supportedEmails = (ArrayList<String>) EdoConfig2.getAppConfig().get("sf-catchall-supported-email");
	         if (supportedEmails == null) {
	             supportedEmails = new ArrayList<String>();
	             supportedEmails.add("Google");
	             supportedEmails.add("Exchange");
	         }

	         for (String s : supportedEmails) {
	             if (s.contains("Google")) {
	                 HashMap<String, Object> connectionsForGmail = dataService.getConnection(21);
	                 filterConnections(connections, catchAllConnections, connectionsForGmail);
	             } else {
	                 if (s.contains("Yahoo")) {
	                     HashMap<String, Object> connectionsForYahoo = dataService.getConnection(13);
	                     filterConnections(connections, catchAllConnections, connectionsForYahoo);
	                 } else {
	                     if (s.contains("IMAP")) {
	                         HashMap<String, Object> connectionsForImap = dataService.getConnection(26);
	                         filterConnections(connections, catchAllConnections, connectionsForImap);
	                     } else {
	                         if (s.contains("Exchange")) {
	                             HashMap<String, Object> connectionsForExchange = dataService.getConnection(24);
	                             filterConnections(connections, catchAllConnections, connectionsForExchange);
	                         } else {
	                             if (s.contains("Hotmail")) {
	                                 HashMap<String, Object> connectionsForHotmail = dataService.getConnection(37);
	                                 filterConnections(connections, catchAllConnections, connectionsForHotmail);
	                             }
	                         }
	                     }
	                 }
	             }
	         }
	         
	         // An empty list clears the selection. Otherwise defaultAccount is tried, then the
	         // previous index is kept, and -1 becomes 0. If an old index lies beyond a shorter
	         // list, selectedAccountName keeps its old value.
	         if (connections.isEmpty()) {
	             selectedIndex = -1;
	             selectedAccountName = "";
	         } else {
	             selectAccount(defaultAccount);
	             if (selectedIndex == -1) {
	                 selectedIndex = 0;
	             }
	             if (selectedIndex >= 0 && selectedIndex < connections.size()) {
	                 Map<String, Object> item = connections.get(selectedIndex);
	                 Object obj = item.get("accountDisplayName");
	                 if (obj != null) {
	                     selectedAccountName = obj.toString();
	                 } else {
	                     selectedAccountName = item.get("account").toString();
	                 }
	             }
	         }
	         
	         // Names the page shows for already-purchased connections. catchAllType 5 adds a
	         // suffix, so "Work" becomes "Work (5 years)"; other values, including unparsable
	         // ones, leave the name unchanged.
	         accountNames = new String[catchAllConnections.size()];
	         for (int i = 0; i < catchAllConnections.size(); i++) {
	             Map<String, Object> item = catchAllConnections.get(i);
	             Object obj = item.get("accountDisplayName");
	             String account;
	             if (obj != null) {
	                 account = obj.toString();
	             } else {
	                 account = item.get("account").toString();
	             }
	             
	             int type = 1;
	             obj = item.get("catchAllType");
	             if (obj != null) {
	                 try {
	                     type = Integer.parseInt("" + obj);
	                 } catch (Exception e) {
	                     e.printStackTrace();
	                 }
	                 
	                 if (type == 5) {
	                     account = account + " (5 years)";
	                 }
	             }
	             
	             accountNames[i] = account;
	         }
	         }
	         
	         return 0;
	     }

	     @Override
	     protected void onPostExecute(Integer result) {
	         // AsyncTask runs this on the main thread, where the web view can take the JavaScript
	         // call.
	         updateAccountData(selectedAccountName, accountNames);
	     }
	 }
    
    private String[] accountNames;
    /**
     * Sets selectedIndex to the first connection whose account equals the argument; nothing
     * changes on a null argument or when no entry matches.
     */
    void selectAccount(String account) {
        if (connections == null || connections.isEmpty() || account == null) {
            return;
        }
        
        for (int i = 0; i < connections.size(); i++) {
            Map<String, Object> item = connections.get(i);
            if (item.containsKey("account")) {
                if (account.equals(item.get("account"))) {
                    selectedIndex = i;
                    return;
                }
            }
        }
    }

    /**
     * Builds a call like EDO.catchall.updateData('Work','[\"Home\"]'). Both arguments are escaped
     * for a JavaScript string literal so quotes in names cannot end it, and the array travels as
     * JSON text inside a string.
     */
    private void updateAccountData(String selected, String[] accounts) {
        StringBuilder builder = new StringBuilder();
        builder.append("EDO.catchall.updateData(");
        
        selected = StringEscapeUtils.escapeEcmaScript(selected);
        builder.append("'").append(selected).append("',");
        
        String str = EdoUtilities.objToJsonString(accounts);
        str = StringEscapeUtils.escapeEcmaScript(str);
        builder.append("'").append(str).append("')");
        
        webView.sendJavascript(builder.toString());
    }
    
    /**
     * The positive button opens SignupOrLoginActivity with type 1; any other button just closes
     * the dialog and the user stays on this screen.
     */
    private void showLoginPrompt() {
        EdoDialogHelper.confirm(this, "You must create or log in to an ExampleCo account before purchasing \"Catch All Salesforce Contacts\".", null, new SimpleFragmentDialogCallback() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // login/signup
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(SalesforceCatchupWebActivity.this, SignupOrLoginActivity.class);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Uses the same config list and default as the bind task, but labels are matched exactly:
     * Google 21, Exchange 24, Yahoo! Mail 13, IMAP 26, Hotmail 37. Any other label closes the
     * sheet without opening a screen, and the number is sent as account_id.
     */
    private void showAddAccountPicker() {
        @SuppressWarnings("unchecked")
        ArrayList<String> supportedEmails = (ArrayList<String>) EdoConfig2.getAppConfig().get("sf-catchall-supported-email");
        if (supportedEmails == null) {
            supportedEmails = new ArrayList<String>();
            supportedEmails.add("Google");
            supportedEmails.add("Exchange");
        }
        final ArrayList<String> supportedList = supportedEmails;
        String[] items = supportedList.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
        EdoDialogHelper.actionSheet(SalesforceCatchupWebActivity.this, "Add Connections", items,-1, new SimpleFragmentDialogCallback() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which < 0) {
                    return;
                }
                int type;
                String accountDisplayName = supportedList.get(which);
                if ("Google".equals(accountDisplayName)) {
                    type = 21;
                } else if ("Exchange".equals(accountDisplayName)) {
                    type = 24;
                } else if ("Yahoo! Mail".equals(accountDisplayName)) {
                    type = 13;
                } else if ("IMAP".equals(accountDisplayName)) {
                    type = 26;
                } else if ("Hotmail".equals(accountDisplayName)) {
                    type = 37;
                }
                else {
                    return;
                }

                Intent intent = new Intent(SalesforceCatchupWebActivity.this, AccountInfoActivity.class);
                intent.putExtra("from", "salesforcecatchall");
                intent.putExtra("account_id", type);
                startActivity(intent);
            }
        });
    }
    
    /**
     * Logs the tap and records the sku before the user chooses. Index 0 uses the Samsung helper
     * and index 1 Google Play, both with the same callback and connection map. An exception is
     * only printed, so the progress dialog stays up until the user cancels it.
     */
    private void showPaymentOptions(final String sku, final HashMap<String, Object> connection) {
        EdoReporting.logPurchaseButtonTapped2(sku, "menu", purchaseType);
        
        selectedSku = sku;
        String[] items = new String[] {"Samsung", "Google Play"};
        EdoDialogHelper.actionSheet(SalesforceCatchupWebActivity.this, "Choose Payment Option", items, -1, new SimpleFragmentDialogCallback() {
            @Override
            public void onClick(DialogInterface arg0, int which) {
                // samsung
                if (which == 0) {
                    try {
                        showProgress();
                        String username = UserManager.getInstance().getUserName();
                        purchaseSMHelper = new EdoPurchaseSMHelper(SalesforceCatchupWebActivity.this, username);
                        purchaseSMHelper.inappPurchase(sku, 0, purchaseCallback, connection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (which == 1) {
                    // google play
                    try {
                        showProgress();
                        String username = UserManager.getInstance().getUserName();
                        purchaseHelper = new EdoPurchaseHelper(SalesforceCatchupWebActivity.this, username);
                        purchaseHelper.inappPurchase(sku, 0, purchaseCallback, connection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

	/**
	 * Nulling after dispose keeps onActivityResult and onDestroy from reaching a disposed helper.
	 */
	private void disposePurchaseHelpers() {
	    if (purchaseHelper != null) {
	        purchaseHelper.dispose();
           purchaseHelper = null;
	    }
	    
	    if (purchaseSMHelper != null) {
            purchaseSMHelper.dispose();
            purchaseSMHelper = null;
        }
	}
	
	private void showProgress() {
    	progressDialog.show();
	}
	
	private void hideProgress() {
    	progressDialog.dismiss();
	}
	
	/**
	 * Lets onResume skip the first check, because checkConnection finishes the activity when
	 * dataService has not arrived yet.
	 */
	boolean firstResume =true;
}
