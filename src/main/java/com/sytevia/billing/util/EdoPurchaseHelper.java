/*
 * Drives a Play billing purchase of either a subscription or a one-time in-app item, reports the
 * purchase to the backend, and hands the caller one result code with a message. subsPurchase or
 * inappPurchase stores the sku, request code, callback and mode in fields, runs billing setup on
 * the first call only, and then starts the purchase flow. The activity must forward its result
 * through onActivityResult so that purchaseListener fires. Subscriptions are posted to
 * upgradeUser; in-app items are posted to verifyInAppPurchase and are consumed only after the
 * server answers 200. Pending data is written to preferences before each server call and cleared
 * on success, and a new request overwrites the fields of one still running.
 */
package com.sytevia.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class EdoPurchaseHelper {

	public static final String TAG = "EdoPurchaseHelper";

	final static public String SKU_ANNUALLY = "edo_premium_annual_01";

	final static public String SKU_MONTHLY = "edo_premium_monthly";

	final static public String SKU_ANNUAL_NEWUSER = "edo_premium_annual_newuser";

	final static public String SKU_ANNUAL_FT90 = "edo_premium_annual_3month_free";

	final static public String SKU_ANNUAL_BUSINESS = "edo_business_annual";

	final static public String SKU_BUSINESS_MONTHLY_PROMO = "edo_business_monthly_promo";

	final static public String SKU_BUSINESS_MONTHLY_STD = "edo_business_monthly_standard";

	final static public String SKU_BUSINESS_ANNUAL_PROMO = "edo_business_annual_promo";

	final static public String SKU_BUSINESS_ANNUAL_STD = "edo_business_annual_standard";

	final static public String SKU_ANNUALLY_FT = "edo_premium_annually_s5";

	final static public String SKU_ANNUALLY_TEST = "edo_premium_annually_test";

	final static public String SKU_MONTHLY_TEST = "edo_premium_monthly_test";

	final static public String SKU_MONTHLY_FT = "edo_premium_monthly_s5";

	final static public String SKU_MONTHLY_FT30 = "edo_premium_monthly_ft30";

	final static public String SKU_FLASHBACK = "flashback_01";

	final static public String SKU_SF_FLASHBACK = "sf_flashback_01";

	final static public String SKU_FLASHBACK_05 = "flashback_05";

	final static public String SKU_SF_FLASHBACK_05 = "sf_flashback_05";

	/**
	 * Set only by setupListener after a successful setup; once it is true, later purchases skip
	 * startSetup.
	 */
	private boolean setupComplete = false;
	
	private int requestCode;
	
	private EdoOpHelperCallback purchaseCallback;
	
	// 1 = subscription, 2 = in-app purchase
	private int purchaseMode;
	
	private String userName;
	
	private Activity activity;
	
	/**
	 * Compared with the sku of the returned purchase, and used as the preference key for in-app
	 * purchase data.
	 */
	private String productSku;

	private String prefValue;
	
	/**
	 * When true, consumeListener launches a fresh purchase instead of reporting success. Set when
	 * an in-app item is found already owned.
	 */
	private boolean consumePending = false;
	
	/**
	 * The purchase that verifyCallback consumes on a 200. It is assigned just before the verify
	 * request is sent.
	 */
	private Purchase pendingPurchase;
	
	/**
	 * Sent as emailAccounts, and its first key is saved as the pending account, so an in-app
	 * purchase needs a non-null, non-empty map.
	 */
	private Map<String, Object> extras;
	
	/**
	 * Zero means success and every failure is negative; getErrMsg turns each code into user text.
	 */
	public static final int PURERR_OK = 0;
    public static final int PURERR_FAILED = -1;
    public static final int PURERR_SERVICE_ERROR = -2;
    public static final int PURERR_SERVICE_NOT_SUPPORT = -3;
    public static final int PURERR_SERVICE_DISPOSED = -4;
    public static final int PURERR_USER_CANCELED = -5;
    public static final int PURERR_BILLING_ERR = -6;
    public static final int PURERR_ITEM_UNAVAILABLE = -7;
    public static final int PURERR_ITEM_ALREADY_OWNED = -8;
    public static final int PURERR_EDO_AUTH_ERROR = -9;
    public static final int PURERR_EDO_SERVER_ERROR = -10;
    public static final int PURERR_EDO_PAYMENT_REQUIRED = -11;
    
	/**
	 * Null after onDestroy or dispose; every listener checks for this and reports
	 * PURERR_SERVICE_DISPOSED.
	 */
	private IabHelper billingHelper;
	
	/**
	 * On success it marks setup done and goes straight to startPurchase, so the first purchase
	 * request continues without another call.
	 */
	private IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {

		@Override
		public void onIabSetupFinished(IabResult result) {
			if (null == billingHelper) {
				purchaseCallback.callback(requestCode, PURERR_SERVICE_DISPOSED, getErrMsg(PURERR_SERVICE_DISPOSED), null);
				return;
			}
			if (!result.isSuccess()) {
				purchaseCallback.callback(requestCode, PURERR_SERVICE_ERROR, getErrMsg(PURERR_SERVICE_ERROR), null);
				return;
			}
			setupComplete = true;
			startPurchase();
		}
		
		
	};
	
	/**
	 * For an owned subscription whose payload matches the user, the purchase is re-sent to the
	 * server; a mismatched payload gives ALREADY_OWNED. An owned in-app item is re-verified, then
	 * consumed and bought again. If nothing is owned, a new purchase starts.
	 */
	private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (null == billingHelper) {
				purchaseCallback.callback(requestCode, PURERR_SERVICE_DISPOSED, getErrMsg(PURERR_SERVICE_DISPOSED), null);
				return;
			}
			if (result.isFailure()) {
				purchaseCallback.callback(requestCode, PURERR_FAILED, getErrMsg(PURERR_FAILED), null);
				return;
			} else {
				// A null inventory is handled the same way as an item that is not owned.
				Purchase purchase = inv == null ? null : inv.getPurchase(productSku);
				if (null != purchase) {
					if (purchaseMode == 1) {
						if (checkDeveloperPayload(purchase)) {
							upgradeUserOnServer(purchase);
						} else
							purchaseCallback.callback(requestCode, PURERR_ITEM_ALREADY_OWNED, getErrMsg(PURERR_ITEM_ALREADY_OWNED), null);
					} else {
						// Set before verification so that, once the server accepts and the item is
						// consumed, consumeListener starts the purchase that was asked for.
						consumePending = true;
						verifyInAppPurchaseOnServer(purchase);
					}
				} else {
					startPurchase();
				}
			}
		}
		
	};
	
	/**
	 * Reached through billingHelper.handleActivityResult. Billing failures go through
	 * mapResponseCode; the payload must equal userName, which startPurchase passed as the
	 * developer payload.
	 */
	IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (null == billingHelper) {
				purchaseCallback.callback(requestCode, PURERR_SERVICE_DISPOSED, getErrMsg(PURERR_SERVICE_DISPOSED), null);
				return;
			}
			if (result.isFailure()) {
				int errCode = mapResponseCode(result.getResponse());
				purchaseCallback.callback(requestCode, errCode, getErrMsg(errCode), null);
				return;
			}
			if (!checkDeveloperPayload(info)) {
				purchaseCallback.callback(requestCode, PURERR_EDO_AUTH_ERROR, getErrMsg(PURERR_EDO_AUTH_ERROR), null);
				return;
			}
			// A purchase for any sku other than the one requested is reported as FAILED and never
			// sent to the server.
			if (info.getSku().equals(productSku)) {
				if (purchaseMode == 1) {
					upgradeUserOnServer(info);
				} else {
                    // Stored before the server call; consumeListener removes this key after the
                    // consume finishes.
                    EdoUtilities.setPref(productSku, prefValue);
					verifyInAppPurchaseOnServer(info);
				}
			}
			else
				purchaseCallback.callback(requestCode, PURERR_FAILED, getErrMsg(PURERR_FAILED), null);
		}
	};
	
	/**
	 * A 200 clears the pending subscription preferences that upgradeUserOnServer wrote. Any other
	 * status looks for errorMessage in the error body, falls back to the generic text, and sets
	 * the purchaseError preference.
	 */
	EdoAjaxCallback upgradeCallback = new EdoAjaxCallback() {
		
		public void callback(String url, Object json, AjaxStatus status) {
			handleResponse(url, (String)json, status);
		}
		
		public void handleResponse(String url, String json, AjaxStatus status){
			if(status.getCode() == 200){
				EdoUtilities.removePref("pendingSubscriptions");
				EdoUtilities.removePref("pendingSubsDate1");
				purchaseCallback.callback(requestCode, PURERR_OK, getErrMsg(PURERR_OK), null);
			} else {
				String errMsg = null;
				try {
					// If the error body is null or not JSON, the parse throws and errMsg stays
					// null, so the generic message is used.
					JSONObject jObj = new JSONObject(status.getError());
					errMsg = jObj.getString("errorMessage");						
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getErrMsg(PURERR_FAILED);
				}
                EdoUtilities.setPref("purchaseError", "1");
				purchaseCallback.callback(requestCode, PURERR_FAILED, errMsg, null);
			}

		}
	};

	/**
	 * The consume result is not checked; the productSku preference is removed either way.
	 * Afterwards it either restarts the pending purchase or reports success.
	 */
	IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			EdoUtilities.removePref(productSku);
			if (consumePending) {
				consumePending = false;
				startPurchase();
			} else
				purchaseCallback.callback(requestCode, PURERR_OK, getErrMsg(PURERR_OK), null);				
		}
	};

	/**
	 * Builds the billing helper from the application context and the key from Security. Setup does
	 * not start here; it starts on the first purchase request.
	 */
	public EdoPurchaseHelper(Activity activity, String userName) {
		this.activity = activity;
		this.userName = userName;
        Context context = activity.getApplicationContext();
		String base64EncodedPublicKey = Security.getPubKey(context);
		billingHelper = new IabHelper(context, base64EncodedPublicKey);
		billingHelper.enableDebugLogging(false);

	}

	/**
	 * Same effect as dispose. Afterwards subsPurchase and inappPurchase would dereference a null
	 * billingHelper, so call them only before this.
	 */
	public void onDestroy() {
		if (null != billingHelper) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	public void dispose() {
		if (null != billingHelper) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	/**
	 * Must be called from the activity's own onActivityResult. Returns true when the billing
	 * helper handled the result. When disposed, it reports using the stored request code rather
	 * than the incoming one, so a callback must already be set.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (null == billingHelper) {
			purchaseCallback.callback(this.requestCode, PURERR_SERVICE_DISPOSED, getErrMsg(PURERR_SERVICE_DISPOSED), null);
			return false;
		}
		return billingHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Mode 1 means subscription. Setup runs only when it has not yet succeeded, and setupListener
	 * then calls startPurchase.
	 */
	public void subsPurchase(String sku, int requestCode, EdoOpHelperCallback callback) {
		this.productSku = sku;
		this.requestCode = requestCode;
		this.purchaseCallback = callback;
		this.purchaseMode = 1;
		if (setupComplete) {
			startPurchase();
		} else {
			billingHelper.startSetup(setupListener);
		}
	}

	/**
	 * Mode 2 means in-app item; extras are kept for the verify request that follows a successful
	 * purchase.
	 */
	public void inappPurchase(String sku, int requestCode, EdoOpHelperCallback callback, Map<String, Object> extras) {
		this.productSku = sku;
		this.requestCode = requestCode;
		this.purchaseCallback = callback;
		this.purchaseMode = 2;
		this.extras = extras;
		if (setupComplete) {
			startPurchase();
		} else {
			billingHelper.startSetup(setupListener);
		}
	}

	/**
	 * A null payload never matches, because equals returns false for null.
	 */
	private boolean checkDeveloperPayload(Purchase purchase) {
		String playLoad = purchase.getDeveloperPayload();
		if (userName.equals(playLoad)) {
			return true;
		}
		return false;
	}

	/**
	 * Only subscriptions need subscriptionsSupported. The type string comes from the mode, e.g.
	 * mode 2 gives "inapp", and userName is passed as the developer payload that
	 * checkDeveloperPayload later checks.
	 */
	private void startPurchase() {
		if (!billingHelper.subscriptionsSupported() && purchaseMode == 1) {
			purchaseCallback.callback(requestCode, PURERR_SERVICE_NOT_SUPPORT, getErrMsg(PURERR_SERVICE_NOT_SUPPORT), null);
		} else {
			String type = "";
			if (purchaseMode == 1) {
				type = "subs";
			} else if (purchaseMode == 2) {
				type = "inapp";
			}
			try {
				billingHelper.launchPurchaseFlow(activity, productSku, type, requestCode, purchaseListener, userName);
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Folds billing response codes into the PURERR set. For example, 1 and -1005 become
	 * USER_CANCELED, 5, 6 and 7 become ALREADY_OWNED, and any code not listed becomes FAILED. A
	 * response of 7 therefore yields -8 and the text "You have already owned the item."
	 */
	private static int mapResponseCode(int code) {
		switch (code) {
			case -1005:
			case 1:
				return PURERR_USER_CANCELED;
			case -1010:
			case -1008:
			case -1007:
			case -1006:
			case -1004:
			case -1003:
			case -1002:
			case -1001:
			case -1000:
				return PURERR_FAILED;
			case 3:
				return PURERR_BILLING_ERR;
			case 4:
			case 8:
				return PURERR_ITEM_UNAVAILABLE;
			case 5:
			case 6:
			case 7:
				return PURERR_ITEM_ALREADY_OWNED;
			case -1009:
				return PURERR_SERVICE_NOT_SUPPORT;
			case 0:
				return PURERR_OK;
			default:
				return PURERR_FAILED;
		}

	}

	/**
	 * Posts the subscription to upgradeUser with storeId "1". The request's userName field carries
	 * the access token from UserManager.
	 */
	private void upgradeUserOnServer(Purchase purchase) {
		String url = EdoEnvironment.getServerUrl() + "/persistence/upgradeUser";
		HashMap<String, Object> kvPairs = new HashMap<String, Object>();
		kvPairs.put("userName", UserManager.getInstance().getEdoAccessToken());
		kvPairs.put("receiptId", purchase.getToken());
		kvPairs.put("storeId", "1");
		kvPairs.put("productId", purchase.getSku());
		String orderId = purchase.getOrderId();
		// A missing or empty order id is built as userName-sku-purchaseTime, e.g.
		// "u1-edo_premium_monthly-" followed by the getPurchaseTime value.
		if (null == orderId || orderId.length() == 0) {
			kvPairs.put("orderId", userName + "-" + purchase.getSku() + "-" + purchase.getPurchaseTime());
		} else {
			kvPairs.put("orderId", orderId);
		}
		kvPairs.put("packageName", purchase.getPackageName());
		// The pending subscription and a seconds timestamp are saved before sending;
		// upgradeCallback removes both only on a 200.
		EdoUtilities.setPref("pendingSubscriptions", purchase.toString());
		EdoUtilities.setPrefLong("pendingSubsDate1", System.currentTimeMillis()/1000);

		StringEntity reqEntity = null;
		try {
            String jsonString = EdoUtilities.objToJsonString(kvPairs);
            reqEntity = new StringEntity(jsonString, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            purchaseCallback.callback(requestCode, PURERR_FAILED, getErrMsg(PURERR_FAILED), null);
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // AQuery treats a %entity param as the raw request body, so the JSON string is posted as
        // it is.
        params.put("%entity", reqEntity);

		((AjaxCallback) ((AjaxCallback) ((AjaxCallback) upgradeCallback.url(url)).type(String.class)).uiCallback(true)).params(params);
		((AjaxCallback) upgradeCallback.memCache(false).fileCache(false)).expire(1000);
		// uiCallback(true) makes AQuery deliver the response on the UI thread, where the listeners
		// update the shared fields.
		upgradeCallback.async(AQUtility.getContext());
	}


	/**
	 * Returns 1 for SKU_FLASHBACK, 5 for SKU_FLASHBACK_05, and 0 for any other value, including
	 * null.
	 */
	public static int getCatchallType(String sku) {
		if (EdoPurchaseHelper.SKU_FLASHBACK.equals(sku)) {
			return 1;
		} else if(EdoPurchaseHelper.SKU_FLASHBACK_05.equals(sku)) {
			return 5;
		}
		return 0;
	}

    /**
     * Same mapping for the sf skus: 1, 5, or 0 otherwise.
     */
    public static int getCatchallTypeSf(String sku) {
        if (EdoPurchaseHelper.SKU_SF_FLASHBACK.equals(sku)) {
            return 1;
        } else if(EdoPurchaseHelper.SKU_SF_FLASHBACK_05.equals(sku)) {
            return 5;
        }
        return 0;
    }
    
    /**
     * On a 200 it starts consuming pendingPurchase and clears the pending preferences at once; the
     * final result comes from consumeListener. Other statuses give EDO_SERVER_ERROR and set
     * purchaseError.
     */
    EdoAjaxCallback verifyCallback = new EdoAjaxCallback() {
		
		public void callback(String url, Object json, AjaxStatus status) {
			handleResponse(url, (String)json, status);
		}
		
		public void handleResponse(String url, String json, AjaxStatus status){
			if(status.getCode() == 200){
				billingHelper.consumeAsync(pendingPurchase, consumeListener);
                EdoUtilities.removePref("pendingConsumes1");
                EdoUtilities.removePref("pendingFlashBackAcct1");
                EdoUtilities.removePref("pendingFlackBackDate1");
			} else {
                EdoUtilities.setPref("purchaseError", "1");
				purchaseCallback.callback(requestCode, PURERR_EDO_SERVER_ERROR, getErrMsg(PURERR_EDO_SERVER_ERROR), null);
            }
		}
	};
	
	/**
	 * Posts the in-app purchase to verifyInAppPurchase with a payload naming the accounts, the
	 * flashback months and the locale.
	 */
	private void verifyInAppPurchaseOnServer(Purchase purchase) {
		String url = EdoEnvironment.getServerUrl() + "/payment/verifyInAppPurchase";
		
		HashMap<String, Object> kvPairs = new HashMap<String, Object>();
        kvPairs.put("userName", UserManager.getInstance().getEdoAccessToken());
		kvPairs.put("receiptId", purchase.getToken());
		String sku = purchase.getSku();
		kvPairs.put("productId", sku);
		kvPairs.put("orderId", purchase.getOrderId());
		kvPairs.put("storeId", "1");
		kvPairs.put("packageName", purchase.getPackageName());
		
        Map<String, Object> payloadMap = new HashMap<String, Object>();
		payloadMap.put("emailAccounts", extras);
		int nFlashbackMonths;
		// Either flashback_01 sku gives 12 months and either _05 sku gives 60; any other sku logs
		// a warning and gets 3.
		if (EdoPurchaseHelper.SKU_FLASHBACK.equals(sku) || EdoPurchaseHelper.SKU_SF_FLASHBACK.equals(sku)) {
			nFlashbackMonths = 12;
		} else if (EdoPurchaseHelper.SKU_FLASHBACK_05.equals(sku) || EdoPurchaseHelper.SKU_SF_FLASHBACK_05.equals(sku)) {
			nFlashbackMonths = 60; 
		} else {
			EdoLog.w(TAG, "sku is not support:"+sku);
			nFlashbackMonths = 3;
        }
        payloadMap.put("flashbackMonths", nFlashbackMonths);
        payloadMap.put("locale", EdoUtilities.getLocale());
        payloadMap.put("productId", sku);

        kvPairs.put("payload", payloadMap);
        // The payload JSON is saved under the sku key, which consumeListener removes after the
        // consume.
        EdoUtilities.setPref(sku, EdoUtilities.objToJsonString(payloadMap));

        EdoUtilities.setPref("pendingConsumes1", purchase.toString());
        // An empty extras map makes iterator().next() throw NoSuchElementException here.
        EdoUtilities.setPref("pendingFlashBackAcct1", extras.keySet().iterator().next());
        EdoUtilities.setPrefLong("pendingFlackBackDate1", System.currentTimeMillis() / 1000);

        StringEntity reqEntity = null;
        try {
            String jsonString = EdoUtilities.objToJsonString(kvPairs);
            reqEntity = new StringEntity(jsonString, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            purchaseCallback.callback(requestCode, PURERR_FAILED, getErrMsg(PURERR_FAILED), null);
            return;
        }

        // Assigned only after the body is built, so if the build fails, the earlier
        // pendingPurchase is left in place.
        pendingPurchase = purchase;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("%entity", reqEntity);

		((AjaxCallback) ((AjaxCallback) ((AjaxCallback) verifyCallback.url(url)).type(String.class)).uiCallback(true)).params(params);
		((AjaxCallback) verifyCallback.memCache(false).fileCache(false)).expire(1000);
		verifyCallback.async(AQUtility.getContext());
	}
	
    /**
     * 402 gets its own message about the trial being usable once per device; statuses other than
     * 200 and 402 give FAILED.
     */
    EdoAjaxCallback freeTrialCallback = new EdoAjaxCallback() {
		
		public void callback(String url, Object json, AjaxStatus status) {
			handleResponse(url, (String)json, status);
		}
        
        public void handleResponse(String url, String json, AjaxStatus status){
            int responseCode = status.getCode();
            if(responseCode == 200){
                purchaseCallback.callback(requestCode, PURERR_OK, getErrMsg(PURERR_OK), null);
            } else if(responseCode == 402) {
                purchaseCallback.callback(requestCode, PURERR_EDO_SERVER_ERROR, "This free trial is only available for use once on this device.", null);
            } else {
                purchaseCallback.callback(requestCode, PURERR_FAILED, getErrMsg(PURERR_FAILED), null);
            }

        }
    };

    /**
     * Upgrades through a receipt id with storeId "2" and a fixed product id. It sets only the
     * request code and callback, leaving sku and mode as they were.
     */
    public void upgradeUser(String receiptId, int requestCode, EdoOpHelperCallback purchaseCallback) {
        this.requestCode = requestCode;
        this.purchaseCallback = purchaseCallback;
        String url = EdoEnvironment.getServerUrl()+"/persistence/upgradeUser";

        HashMap<String, Object> kvPairs = new HashMap<>();
        kvPairs.put("userName", UserManager.getInstance().getEdoAccessToken());
        kvPairs.put("receiptId", receiptId);
        kvPairs.put("storeId", "2");
        kvPairs.put("productId", "edo_premium_internal_promo");
        kvPairs.put("packageName", "com.sytevia");

        StringEntity reqEntity = null;
        try {
            String jsonString = EdoUtilities.objToJsonString(kvPairs);
            reqEntity = new StringEntity(jsonString, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            this.purchaseCallback.callback(requestCode, PURERR_FAILED, getErrMsg(PURERR_FAILED), null);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("%entity", reqEntity);

        ((AjaxCallback) ((AjaxCallback) ((AjaxCallback) freeTrialCallback.url(url)).type(String.class)).uiCallback(true)).params(params);
        ((AjaxCallback) freeTrialCallback.memCache(false).fileCache(false)).expire(1000);
        freeTrialCallback.async(AQUtility.getContext());
    }

	/**
	 * Codes without a case of their own, such as SERVICE_DISPOSED, ITEM_UNAVAILABLE and
	 * EDO_PAYMENT_REQUIRED, fall through to "Failed".
	 */
	public String getErrMsg(int errCode) {
		switch (errCode) {
			case PURERR_OK:
				return "OK";
			case PURERR_FAILED:
				return "Oops! Purchase failed!";
			case PURERR_SERVICE_ERROR:
				return "Please check your google account or upgrade google play service!";
			case PURERR_SERVICE_NOT_SUPPORT:
				return "Please upgrade google play service!";
			case PURERR_USER_CANCELED:
				return "User canceled.";
			case PURERR_BILLING_ERR:
				return "Billing failed. Please check your account!";
			case PURERR_ITEM_ALREADY_OWNED:
				return "You have already owned the item.";
			case PURERR_EDO_AUTH_ERROR:
				return "Authenticity verification failed";
			case PURERR_EDO_SERVER_ERROR:
				return "Server or Network error. Please back to smart list and refresh!";
			default:
				return "Failed";
		}
	}

    /**
     * Re-sends an existing purchase to upgradeUser using the request code already stored. userName
     * is still used for the fallback order id.
     */
    public void validateInAppPurchaseReceipt(Purchase purchase, EdoOpHelperCallback purchaseCallback) {
        this.purchaseCallback = purchaseCallback;
        upgradeUserOnServer(purchase);
    }

}
