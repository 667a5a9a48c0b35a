package com.sytevia.billing.util;

import android.app.Activity;
import android.content.Intent;

import com.sytevia.account.UserManager;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the store purchase helpers. It keeps the state of the purchase in progress (request
 * code, callback, purchase type and, for in-app items, the account map) that the store's answer
 * is reported with, and builds the texts and the in-app payload the helpers and the retry classes
 * share.
 */
public abstract class EdoPurchaseBaseHelper
{
	public static final String TAG = "EdoPurchase";

	protected Activity mActivity;
	protected String mUserName;
	protected EdoOpHelperCallback mPurchaseCallback;
	protected int mReqCode;
	// 1 = subscription, 2 = in-app purchase
	protected int mPurchaseType;
	// account id -> account, for in-app purchases
	protected Map<String, Object> mAcctMap;

	public EdoPurchaseBaseHelper(Activity activity, String userName)
	{
		mActivity = activity;
		mUserName = userName;
	}

	public abstract void onDestroy();

	public abstract void dispose();

	/**
	 * True when the result belonged to this helper's store.
	 */
	public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void getItemList(int startNum, int endNum, String itemType, EdoOpHelperCallback callback);

	public abstract void getInboxItems(int startNum, int endNum, String startDate, String endDate,
									   EdoOpHelperCallback callback);

	public abstract void installIapPackage(Activity activity, String itemGroupId, String promotionId);

	/**
	 * Records a subscription purchase; the subclass then starts it with its store.
	 */
	public void subsPurchase(String itemId, int reqCode, EdoOpHelperCallback callback)
	{
		mReqCode = reqCode;
		mPurchaseCallback = callback;
		mPurchaseType = 1;
	}

	/**
	 * Records an in-app purchase for the accounts in product (account id -> account); the
	 * subclass then starts it with its store.
	 */
	public void inappPurchase(String itemId, int reqCode, EdoOpHelperCallback callback, Map<String, Object> product)
	{
		mReqCode = reqCode;
		mPurchaseCallback = callback;
		mPurchaseType = 2;
		mAcctMap = product;
	}

	/**
	 * The same texts as EdoPurchaseHelper.getErrMsg. Codes without a text of their own get
	 * "Failed".
	 */
	public static String getErrMsg(int errCode)
	{
		switch (errCode)
		{
			case EdoPurchaseHelper.PURERR_OK:
				return "OK";
			case EdoPurchaseHelper.PURERR_FAILED:
				return "Oops! Purchase failed!";
			case EdoPurchaseHelper.PURERR_SERVICE_ERROR:
				return "Please check your google account or upgrade google play service!";
			case EdoPurchaseHelper.PURERR_SERVICE_NOT_SUPPORT:
				return "Please upgrade google play service!";
			case EdoPurchaseHelper.PURERR_USER_CANCELED:
				return "User canceled.";
			case EdoPurchaseHelper.PURERR_BILLING_ERR:
				return "Billing failed. Please check your account!";
			case EdoPurchaseHelper.PURERR_ITEM_ALREADY_OWNED:
				return "You have already owned the item.";
			case EdoPurchaseHelper.PURERR_EDO_AUTH_ERROR:
				return "Authenticity verification failed";
			case EdoPurchaseHelper.PURERR_EDO_SERVER_ERROR:
				return "Server or Network error. Please back to smart list and refresh!";
			default:
				return "Failed";
		}
	}

	/**
	 * The verifyInAppPurchase payload of a Play purchase, see inappPayload(String, String).
	 */
	public static Map<String, Object> inappPayload(Purchase purchase, String accountId)
	{
		return inappPayload(purchase.getSku(), accountId);
	}

	/**
	 * The verifyInAppPurchase payload of a Samsung purchase, see inappPayload(String, String).
	 */
	public static Map<String, Object> inappPayload(PurchaseVo purchase, String accountId)
	{
		return inappPayload(purchase.getItemId(), accountId);
	}

	/**
	 * Rebuilds the payload EdoPurchaseHelper sends for an in-app item: {emailAccounts: {accountId:
	 * account}, flashbackMonths, locale, productId}, the account being the user's email account
	 * with this id. Null when the user has no such account.
	 */
	private static Map<String, Object> inappPayload(String sku, String accountId)
	{
		Map<String, Object> account = UserManager.getInstance().getEmailAccount(accountId);
		if (account == null)
		{
			EdoLog.w(TAG, "no email account %s for in-app payload", accountId);
			return null;
		}
		Map<String, Object> emailAccounts = new HashMap<String, Object>();
		emailAccounts.put(accountId, account);

		Map<String, Object> payloadMap = new HashMap<String, Object>();
		payloadMap.put("emailAccounts", emailAccounts);
		// Months by sku, as in EdoPurchaseHelper: the _01 skus give 12, the _05 skus 60, any
		// other sku 3.
		int nFlashbackMonths;
		if (EdoPurchaseHelper.SKU_FLASHBACK.equals(sku) || EdoPurchaseHelper.SKU_SF_FLASHBACK.equals(sku))
		{
			nFlashbackMonths = 12;
		}
		else if (EdoPurchaseHelper.SKU_FLASHBACK_05.equals(sku) || EdoPurchaseHelper.SKU_SF_FLASHBACK_05.equals(sku))
		{
			nFlashbackMonths = 60;
		}
		else
		{
			EdoLog.w(TAG, "sku is not support:%s", sku);
			nFlashbackMonths = 3;
		}
		payloadMap.put("flashbackMonths", nFlashbackMonths);
		payloadMap.put("locale", EdoUtilities.getLocale());
		payloadMap.put("productId", sku);
		return payloadMap;
	}
}
