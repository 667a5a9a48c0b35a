// Stand-in for the Google Play in-app billing service helper (IabHelper, billing API v3): no Play billing service is reached. It answers unpaid: setup succeeds, the inventory holds no purchases and a purchase flow ends as cancelled by the user, unless a test sets a purchase through setTestPurchase; that purchase must still pass the signature check against the key given to the constructor.
package com.sytevia.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sytevia.utils.EdoLog;

import org.json.JSONObject;

public class IabHelper
{
	private static final String TAG = "EdoPurchase";

	// Store response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// Helper result codes
	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	public static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener
	{
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// The purchase a test handed in: the store's purchase JSON, its signature and the item type
	// of the flow that delivered it. The user owns it until it is consumed.
	private static String testPurchaseJson = null;
	private static String testPurchaseSignature = null;
	private static String testPurchaseType = ITEM_TYPE_INAPP;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String signatureBase64;
	private boolean debugLog = false;
	private boolean setupDone = false;
	private boolean disposed = false;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		signatureBase64 = base64PublicKey;
	}

	/**
	 * Test hook of this stand-in (not a member of the Play helper): from now on the store holds
	 * this purchase (the store's purchase JSON with productId, purchaseToken, developerPayload,
	 * and its Base64 SHA1withRSA signature). A purchase flow for its productId answers paid with
	 * it, and inventory queries list it until it is consumed. The signature is checked against the
	 * key given to the constructor (Security.getPubKey), so a test signs with its own key pair and
	 * sets that public key. Null restores the unpaid answer. Only tests call this.
	 */
	public static void setTestPurchase(String json, String signature)
	{
		testPurchaseJson = json;
		testPurchaseSignature = signature;
		testPurchaseType = ITEM_TYPE_INAPP;
	}

	public void enableDebugLogging(boolean enable)
	{
		debugLog = enable;
	}

	/**
	 * Setup always succeeds; the answer comes on the main thread.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Setting up billing.");
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				setupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Billing set up."));
			}
		});
	}

	public boolean subscriptionsSupported()
	{
		return true;
	}

	/**
	 * Answers on the main thread, without starting a store screen: paid with the test purchase
	 * when its productId is this sku and its signature checks out, IABHELPER_VERIFICATION_FAILED
	 * when the signature does not, otherwise IABHELPER_USER_CANCELLED (the user left the store).
	 * Throws IllegalStateException before setup or after dispose.
	 */
	public void launchPurchaseFlow(Activity act, final String sku, final String itemType, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData)
	{
		checkSetupDone("launchPurchaseFlow");
		logDebug("Purchase of " + sku + " (" + itemType + ")");
		final String json = testPurchaseJson;
		final String signature = testPurchaseSignature;
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				Purchase owned = parse(json);
				if (owned == null || !sku.equals(owned.getSku()))
				{
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "The purchase was not completed."), null);
					return;
				}
				if (!Security.verifyPurchase(signatureBase64, json, signature))
				{
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
							"Bad signature on the purchase of " + sku), null);
					return;
				}
				Purchase purchase = toPurchase(itemType, json, signature);
				if (purchase == null)
				{
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Unreadable purchase of " + sku), null);
					return;
				}
				testPurchaseType = itemType;
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchased " + sku), purchase);
			}
		});
	}

	/**
	 * No store screen is ever started by this stand-in, so no activity result is its own.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(true, listener);
	}

	/**
	 * Answers on the main thread. The store offers no SKU details, so querySkuDetails adds nothing.
	 * The inventory is empty unless a test purchase is owned; that one is listed only when its
	 * signature checks out, otherwise the query fails with IABHELPER_VERIFICATION_FAILED.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener)
	{
		checkSetupDone("queryInventory");
		final String json = testPurchaseJson;
		final String signature = testPurchaseSignature;
		final String itemType = testPurchaseType;
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				Inventory inv = new Inventory();
				if (json != null)
				{
					if (!Security.verifyPurchase(signatureBase64, json, signature))
					{
						listener.onQueryInventoryFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
								"Owned purchases could not be listed."), null);
						return;
					}
					Purchase purchase = toPurchase(itemType, json, signature);
					if (purchase == null)
					{
						listener.onQueryInventoryFinished(new IabResult(IABHELPER_BAD_RESPONSE,
								"Owned purchases could not be listed."), null);
						return;
					}
					inv.addPurchase(purchase);
				}
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Owned purchases listed."), inv);
			}
		});
	}

	/**
	 * Answers on the main thread. Only the owned test purchase can be consumed (matched by token);
	 * it is then no longer owned. A purchase without token fails with IABHELPER_MISSING_TOKEN, any
	 * other with BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		checkSetupDone("consume");
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				String token = purchase == null ? null : purchase.getToken();
				if (TextUtils.isEmpty(token))
				{
					listener.onConsumeFinished(purchase, new IabResult(IABHELPER_MISSING_TOKEN, "The purchase has no token."));
					return;
				}
				Purchase owned = parse(testPurchaseJson);
				if (owned != null && token.equals(owned.getToken()))
				{
					setTestPurchase(null, null);
					logDebug("Consumed " + purchase.getSku());
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku()));
				}
				else
				{
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
							"Not owned: " + purchase.getSku()));
				}
			}
		});
	}

	/**
	 * After dispose, answers not yet delivered are dropped and further calls throw.
	 */
	public void dispose()
	{
		logDebug("Disposed.");
		setupDone = false;
		disposed = true;
	}

	/**
	 * A short text for a store response code (0..8) or a helper result code (-1000..-1010).
	 */
	public static String getResponseDesc(int code)
	{
		switch (code)
		{
			case BILLING_RESPONSE_RESULT_OK: return "0: success";
			case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1: the user cancelled";
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3: billing is not available";
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4: the item is not for sale";
			case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5: invalid request";
			case BILLING_RESPONSE_RESULT_ERROR: return "6: store error";
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7: the item is owned already";
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8: the item is not owned";
			case IABHELPER_ERROR_BASE: return "-1000: billing helper error";
			case IABHELPER_REMOTE_EXCEPTION: return "-1001: billing service call failed";
			case IABHELPER_BAD_RESPONSE: return "-1002: unreadable answer from the store";
			case IABHELPER_VERIFICATION_FAILED: return "-1003: the purchase signature does not check out";
			case IABHELPER_SEND_INTENT_FAILED: return "-1004: the store screen could not be opened";
			case IABHELPER_USER_CANCELLED: return "-1005: the user cancelled";
			case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006: unexpected purchase answer";
			case IABHELPER_MISSING_TOKEN: return "-1007: the purchase has no token";
			case IABHELPER_UNKNOWN_ERROR: return "-1008: unknown error";
			case IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE: return "-1009: subscriptions are not available";
			case IABHELPER_INVALID_CONSUMPTION: return "-1010: this item cannot be consumed";
			default: return code + ": unknown code";
		}
	}

	private void checkSetupDone(String operation)
	{
		if (!setupDone)
		{
			EdoLog.e(TAG, "%s called before setup or after dispose.", operation);
			throw new IllegalStateException(operation + " needs a set-up billing helper");
		}
	}

	/**
	 * The stored form callers keep and parse again: the store's JSON plus itemType and signature.
	 * Null when the JSON cannot be read.
	 */
	private static Purchase toPurchase(String itemType, String json, String signature)
	{
		try
		{
			JSONObject o = new JSONObject(json);
			o.put("itemType", itemType);
			o.put("signature", signature);
			return new Purchase(o.toString());
		}
		catch (Exception e)
		{
			EdoLog.e(TAG, "Bad purchase data: %s", e.toString());
			return null;
		}
	}

	/**
	 * The store's purchase JSON read as a Purchase; null when there is none or it cannot be read.
	 */
	private static Purchase parse(String json)
	{
		try
		{
			return json == null ? null : new Purchase(json);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private void logDebug(String msg)
	{
		if (debugLog)
			EdoLog.d(TAG, "%s", msg);
	}

	private void answer(final Runnable runnable)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!disposed)
				{
					runnable.run();
				}
			}
		});
	}
}
