/*
 * Resends, in the background, a purchase that the Samsung purchase helper stored in preferences
 * after its server verification failed. retry() looks first at the stored subscription record and,
 * only if that starts no request, at the stored consumable record with its account id. A record
 * older than the retry window is deleted instead of resent. Each resend posts a JSON body
 * asynchronously, and a nested callback reports to the caller's EdoOpHelperCallback, clearing the
 * stored record on HTTP 200 and keeping it otherwise. requestCode and purchaseCallback are set by
 * retry() and read by the request methods and both callbacks.
 */
package com.sytevia.billing.util;

import android.content.Context;
import android.text.TextUtils;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.utils.EdoUtilities;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Retries payment transactions whose server verification did not finish.
 */
public class EdoPurchaseRetrySm
{
	public static final String TAG = "EdoPurchase";
	/**
	 * 86400 × 3 = 259200 seconds, compared with timestamps stored in seconds; a record stored at
	 * 1000 is still resent at now = 260200 (difference 259200) but deleted at now = 260201.
	 */
	public static final long RETRY_DURATION = 86400l * 3;//3 days

	/**
	 * Only read for getPackageName() when the request bodies are built.
	 */
	private Context context = null;

	private String userName = null;
	/**
	 * Set on each retry() call; validateSubsPurchaseReceipt is public, but it reports through this
	 * callback, so retry() has to have run first.
	 */
	private EdoOpHelperCallback purchaseCallback = null;
	private int requestCode;

	/**
	 * Each new request replaces the reference held here.
	 */
	private EdoAjaxCallback subsRequest = null;
	private EdoAjaxCallback inappRequest = null;

	private int accessType;

	public EdoPurchaseRetrySm(Context activity, String username, int acctype)
	{
		this.context = activity;
		this.userName = username;
		this.accessType = acctype;
	}

	/**
	 * check any unfinished payment transactions
	 * @param reqCode, the request code
	 * @param callback, callback
	 * @return true : retry started , false: no retry started
	 */
	public boolean retry(int reqCode, EdoOpHelperCallback callback)
	{
		boolean ret = false;

		requestCode = reqCode;
		purchaseCallback = callback;
		// Seconds, to match the currentTimeMillis()/1000 timestamps that the helper writes with
		// setPrefLong.
		long now = System.currentTimeMillis() / 1000;

		/** check pending subscription */
		String sbscKeyStr = "pendingSubscriptions2";
		// Written by the helper's SubsCallback when the upgradeUser call returns anything but 200.
		String subsJsonString = EdoUtilities.getPref(sbscKeyStr);
		if(subsJsonString != null && subsJsonString.length() > 0)
		{
			long validFrom = EdoUtilities.getPrefLong("pendingSubsDate2");
			// Nothing here refreshes the stored timestamp, so the window counts from the helper's
			// last failed attempt and not from the last retry.
			if(now - validFrom > RETRY_DURATION )
			{
				//stop retry if it exceeds max retry duration
				EdoUtilities.removePref(sbscKeyStr);
				EdoUtilities.removePref("pendingSubsDate2");
			}
			else
			{
				PurchaseVo purchaseData = new PurchaseVo(subsJsonString);
				validateSubsPurchaseReceipt(purchaseData);
				// true means a request was sent, not that it succeeded; the outcome arrives later
				// through purchaseCallback.
				ret = true;
			}
		}

		/** check pending inapp purchase */
		if(!ret)
		{
			// Only reached when no subscription request started, which includes the case where an
			// expired subscription record was just deleted, so one call can drop that record and
			// still resend a consumable.
			String consumeKeyStr = "pendingConsumes2";
			String inappJsonString = EdoUtilities.getPref(consumeKeyStr);
			String accountId = EdoUtilities.getPref("pendingFlashBackAcct2");
			// The account id is needed with the purchase because the payload for
			// verifyInAppPurchase is built from both.
			if( (inappJsonString != null && inappJsonString.length() > 0)
					&&
				(accountId != null && accountId.length() > 0))
			{
				long validFrom = EdoUtilities.getPrefLong("pendingFlackBackDate2");
				if(now - validFrom > RETRY_DURATION )
				{
					//stop retry if it exceeds max retry duration
					EdoUtilities.removePref(consumeKeyStr);
					EdoUtilities.removePref("pendingFlashBackAcct2");
					EdoUtilities.removePref("pendingFlackBackDate2");
				}
				else
				{
					PurchaseVo purchaseData = new PurchaseVo(inappJsonString);
					verifyInappPurchase(purchaseData, accountId);
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Builds the same upgradeUser body as the helper's first attempt, from the stored purchase and
	 * this object's userName. If serialisation fails, it reports -1 and sends nothing, and the
	 * stored record stays for the next retry().
	 */
	public void validateSubsPurchaseReceipt(PurchaseVo purchaseData)
	{
		String url = EdoEnvironment.getServerUrl() + "/persistence/upgradeUser";
		HashMap<String, Object> params = new HashMap<String, Object>();

		String paymentId = purchaseData.getPaymentId();
		String purchaseId = purchaseData.getPurchaseId();
		String verifyUrl = purchaseData.getVerifyUrl();
		String itemId = purchaseData.getItemId();
		String packageName = context.getPackageName();

		StringEntity entity = null;

		params.put("storeId","2");
		params.put("productId", itemId);
		params.put("paymentId", paymentId);
		params.put("receiptId", purchaseId);
		params.put("verifyUrl", verifyUrl);
		params.put("packageName", packageName);
		params.put("userName", userName);

		try
		{
			String paramsStr = EdoUtilities.objToJsonString(params);
			entity = new StringEntity(paramsStr, "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			purchaseCallback.callback(requestCode,
									  -1,
									  EdoPurchaseBaseHelper.getErrMsg(-1),
									  null);
			return;
		}

		Map<String, Object> entityMap = new HashMap<String, Object>();
		// Under the "%entity" key, AQuery posts the StringEntity as the raw request body rather
		// than as form parameters.
		entityMap.put("%entity", entity);

		subsRequest = new RetrySubsCallback(purchaseData);
		subsRequest.url(url).type(String.class).uiCallback(true).params(entityMap);
		// Caching is switched off so that each retry reaches the server.
		subsRequest.memCache(false).fileCache(false).expire(1000);
		subsRequest.async(AQUtility.getContext());
	}

	/**
	 * verify the in-app purchase data
	 * @param purchaseData
	 * @param accountId
	 */
	private void verifyInappPurchase(PurchaseVo purchaseData, String accountId)
	{
		String url = EdoEnvironment.getServerUrl() + "/payment/verifyInAppPurchase";
		String itemId = purchaseData.getItemId();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userName", UserManager.getInstance().getEdoAccessToken()); //the access token goes in as userName
		params.put("receiptId", purchaseData.getPurchaseId());
		params.put("productId", itemId);
		params.put("storeId", "2");
		params.put("packageName", context.getPackageName());

		// A null payload ends the attempt with -1 and leaves the stored record for a later
		// retry().
		Map<String, Object> payloadMap = EdoPurchaseBaseHelper.inappPayload(purchaseData, accountId);

		if(payloadMap == null)
		{
			purchaseCallback.callback(requestCode,
									  -1,
									  EdoPurchaseBaseHelper.getErrMsg(-1),
									  null);
			return;
		}
		else
		{
			params.put("payload", payloadMap);
		}

		StringEntity entity = null;
		try
		{
			String paramsStr = EdoUtilities.objToJsonString(params);
			entity = new StringEntity(paramsStr, "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			purchaseCallback.callback(requestCode,
									  -1,
									  EdoPurchaseBaseHelper.getErrMsg(-1),
									  null);
			return;
		}

		Map<String, Object> entityMap = new HashMap<String, Object>();
		entityMap.put("%entity", entity);
		String acctId = accountId;
		inappRequest = new RetryConsumeCallback(purchaseData, acctId);
		inappRequest.url(url).type(String.class).uiCallback(true).params(entityMap);
		inappRequest.memCache(false).fileCache(false).expire(1000);
		inappRequest.async(AQUtility.getContext());
	}

	/**
	 * Runs on the UI thread because of uiCallback(true), and keeps the purchase so that the item
	 * id can be returned on success.
	 */
	class RetrySubsCallback extends EdoAjaxCallback
	{
		PurchaseVo purchase = null;

		@Override
		public void callback(String url, Object object, AjaxStatus status)
		{
			handleSubsResult(url, (String)object, status);
		}

		public RetrySubsCallback(PurchaseVo purchaseData)
		{
			purchase = purchaseData;
		}

		public void handleSubsResult(String url, String object, AjaxStatus status)
		{
			int code = status.getCode();
			if(code == 200)
			{
				//clean up pending transaction
				EdoUtilities.removePref("pendingSubscriptions2");
				EdoUtilities.removePref("pendingSubsDate2");

				HashMap<String, Object> subsRetMap = new HashMap<String, Object>();
				subsRetMap.put("subs", purchase.getItemId());
				purchaseCallback.callback(requestCode, 0, "", subsRetMap);
			}
			else
			{
				//pending transaction is kept for a later retry
				int errCode = -1;
				String errorMessage = null;

				// Codes -101, -102 and -103 report -14 with a network message. Any other failure
				// uses the server's errorMessage JSON field, falling back to getErrMsg(-1) when
				// the error body is missing, is not JSON or has no such field.
				if(code == -101
					|| code == -102
					|| code == -103)
				{
					errCode = -14;
					errorMessage = "Network not available, system will retry later!";
				}
				else
				{
					//parse json to get detail error message
					String errorStr = status.getError();
					try
					{
						JSONObject errorObject = new JSONObject(errorStr);
						errorMessage = errorObject.getString("errorMessage");
					}
					catch (Exception e)
					{
						e.printStackTrace();
						errorMessage = null;
					}

					if(TextUtils.isEmpty(errorMessage))
						errorMessage = EdoPurchaseBaseHelper.getErrMsg(-1);
				}

				// The stored record and date are left as they are, so later retry() calls keep
				// sending until the window passes.
				purchaseCallback.callback(requestCode, errCode, errorMessage, null);
			}
		}
	}

	class RetryConsumeCallback extends EdoAjaxCallback
	{
		private PurchaseVo purchase = null;
		private String accountId = null;

		@Override
		public void callback(String url, Object object, AjaxStatus status)
		{
			handleConsumeResult(url, (String)object, status);
		}

		public RetryConsumeCallback(PurchaseVo purchaseData, String acctId)
		{
			purchase = purchaseData;
			accountId = acctId;
		}

		public void handleConsumeResult(String url, String object, AjaxStatus status)
		{
			int code = status.getCode();
			if(code == 200)
			{
				//clean out pending transaction
				EdoUtilities.removePref("pendingConsumes2");
				EdoUtilities.removePref("pendingFlashBackAcct2");

				HashMap<String, Object> inAppRetMap = new HashMap<String, Object>();
				String itemId = purchase.getItemId();
				inAppRetMap.put("accountId", accountId);
				inAppRetMap.put("productId", itemId);
				purchaseCallback.callback(requestCode, 0, "", inAppRetMap);
			}
			else
			{
				//pending transaction is kept for a later retry
				EdoUtilities.setPref("purchaseError", "1");

				purchaseCallback.callback(requestCode, -10,
										  EdoPurchaseBaseHelper.getErrMsg(-10), null);
			}
		}
	}
}
