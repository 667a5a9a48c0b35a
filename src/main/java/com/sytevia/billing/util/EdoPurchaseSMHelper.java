/*
 * Drives Samsung in-app payments through SamsungIapHelper and sends each successful payment to the
 * server for verification. paymentListener uses the inherited mPurchaseType to choose the path: 1
 * posts to upgradeUser through SubsCallback, and 2 posts to verifyInAppPurchase through
 * ConsumeCallback. When verification returns anything but 200, or no in-app payload can be built,
 * the purchase JSON and a seconds timestamp are stored under the pending keys that
 * EdoPurchaseRetrySm reads later. Results go to mPurchaseCallback with mReqCode: SDK listener
 * results are posted through checkCallback, and the HTTP callbacks call it directly. onDestroy and
 * dispose release the SDK helper, after which only onActivityResult checks for it.
 */
package com.sytevia.billing.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.utils.EdoUtilities;
import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetInboxListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetItemListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.InboxVo;
import com.samsung.android.sdk.iap.lib.vo.ItemVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class EdoPurchaseSMHelper extends EdoPurchaseBaseHelper
{
	/**
	 * Set to null by both onDestroy and dispose; onActivityResult is the only method here that
	 * checks for that.
	 */
	private SamsungIapHelper iapHelper = null;

	/**
	 * constructor
	 * @param activity
	 */
	public EdoPurchaseSMHelper(Activity activity, String userName)
	{
		super(activity, userName);
		mUserName = userName;

		iapHelper = new SamsungIapHelper(activity, 0);
		iapHelper.enableDebugLogging(false, "EdoPurchaseSm");
	}

	@Override
	public void onDestroy()
	{
		if(iapHelper != null)
		{
			iapHelper.dispose();
			iapHelper=null;
		}
	}

	@Override
	public void dispose()
	{
		if(iapHelper != null)
		{
			iapHelper.dispose();
			iapHelper=null;
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean ret = false;

		if(iapHelper == null)
		{
			checkCallback(mReqCode, -4, getErrMsg(-4), null);
			return ret;
		}

		// The SDK handles the result of its payment screen and then fires paymentListener; the
		// returned flag says whether the result belonged to it.
		ret = iapHelper.handleActivityResult(requestCode, resultCode, data);

		return ret;
	}

	@Override
	public void subsPurchase(String itemId, int reqCode, EdoOpHelperCallback callback)
	{
		// The base call runs before startPayment, and paymentListener later reads mPurchaseType to
		// choose the verification request.
		super.subsPurchase(itemId, reqCode, callback);
		iapHelper.startPayment(itemId, mPurchaseType, paymentListener);
	}

	@Override
	public void inappPurchase(String itemId, int reqCode, EdoOpHelperCallback callback, Map<String, Object> product)
	{
		super.inappPurchase(itemId, reqCode, callback, product);
		iapHelper.startPayment(itemId, mPurchaseType, paymentListener);
	}

	@Override
	public void getItemList(int startNum, int endNum, String itemType, EdoOpHelperCallback callback)
	{
		Log.d("EdoPurchase", "getItemList");
		// Only the callback is replaced here; the listener reports with whatever mReqCode was last
		// set.
		this.mPurchaseCallback = callback;
		iapHelper.getItemList(startNum, endNum, itemType, itemListener);
	}
	
	@Override
	public void getInboxItems(int startNum, int endNum, String startDate, String endDate,
							  EdoOpHelperCallback callback)
	{
		Log.d("EdoPurchase", "getInboxItems");
		mPurchaseCallback = callback;
		iapHelper.getItemInboxList(startNum, endNum, startDate, endDate, inboxListener);
	}

	@Override
	public void installIapPackage(Activity activity, String itemGroupId, String promotionId)
	{
		iapHelper.installIapPackage(activity, itemGroupId, promotionId);
	}

	/**
	 * payment callback
	 */
	private OnPaymentListener paymentListener = new OnPaymentListener()
	{			
		@Override
		public void onPayment(ErrorVo errorVo, PurchaseVo publicPurchaseData)
		{
			// Success needs a null or zero error and non-null purchase data. Purchase type 1 is
			// verified as a subscription and 2 as an in-app purchase; any other type sends nothing
			// and reports nothing.
			if( (errorVo == null || errorVo.getErrorCode() == 0)
					&& publicPurchaseData != null)
			{
				if(mPurchaseType == 1)
				{
					validateSubsPurchaseReceipt(publicPurchaseData);
				}
				else if(mPurchaseType == 2)
				{
					verifyInappPurchase(publicPurchaseData, mAcctMap);
				}
			}
			else
			{
				// The SDK code is mapped to this helper's result codes, and the SDK's own error
				// string is passed on as the message.
				int errCode = convertErrorCode(errorVo.getErrorCode());
				String errMsg = errorVo.getErrorString();
				checkCallback(mReqCode, errCode, errMsg, null);
			}
		}
	};

	private OnGetItemListener itemListener = new OnGetItemListener()
	{			
		@Override
		public void onGetItem(ErrorVo errorVo, ArrayList<ItemVo> publicItemVoList)
		{
			if(errorVo == null || errorVo.getErrorCode() == 0)
			{
					// The item list itself is not passed on; the caller only gets 0 or the mapped
					// error.
					checkCallback(mReqCode, 0, null, null);
			}
			else
			{
				int errCode = convertErrorCode(errorVo.getErrorCode());
				String errMsg = errorVo.getErrorString();
				checkCallback(mReqCode, errCode, errMsg, null);
			}
		}
	};
	
	private OnGetInboxListener inboxListener = new OnGetInboxListener()
	{
		@Override
		public void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> inboxList)
		{
			if(errorVo == null || errorVo.getErrorCode() == 0)
			{
					// As with the item list, the inbox entries are not passed on, only the status.
					checkCallback(mReqCode, 0, null, null);
			}
			else
			{
				int errCode = convertErrorCode(errorVo.getErrorCode());
				String errMsg = errorVo.getErrorString();
				checkCallback(mReqCode, errCode, errMsg, null);
			}
		}
	};

	/**
	 * posts the callback to the main thread
	 * @param request
	 * @param result
	 * @param resultObject
	 * @param retMap
	 */
	public void checkCallback(final int request, final int result, final String resultObject, final HashMap<String, Object> retMap)
	{
		// A null callback drops the result. Otherwise the call is posted through AQUtility.post,
		// using the final copies of the arguments.
		if (mPurchaseCallback != null)
		{
			AQUtility.post(new Runnable()
			{
				@Override
				public void run()
				{
					mPurchaseCallback.callback(request, result, resultObject, retMap);
				}
			});
		}
	}

	/**
	 * maps a Samsung IAP error code to the purchase helper's result code
	 */
	private int convertErrorCode(int errorCode)
	{
		int ret;

		// For example, -1010 becomes -14, the same code that SubsCallback uses for the HTTP
		// network failures -101 to -103; 0 stays 0, and any code not listed becomes -1.
		switch (errorCode)
		{
			case -1014:
				ret = -13;
				break;

			case -1013:
				ret = -6;
				break;

			case -1012:
			case -1007:
			case -1005:
				ret = -7;
				break;

			case -1011:
			case -1010:
			case -1008:
				ret = -14;
				break;

			case -1003:
				ret = -8;
				break;

			case -1001:
				ret = -12;
				break;

			case -1000:
				ret = -2;
				break;

			case 0:
				ret = 0;
				break;

			default:
				ret = -1;
				break;
		}

		return ret;
	}

	/**
	 * async verify subscription purchase receipt with the server
	 * @param purchaseData
	 */
	private EdoAjaxCallback subsRequest = null;
	/**
	 * Posts the store receipt fields and mUserName as a JSON body under the "%entity" key, which
	 * AQuery sends as the raw request body, with caching off. If serialisation fails it reports -1
	 * and stores no retry record.
	 */
	public void validateSubsPurchaseReceipt(PurchaseVo purchaseData)
	{
		String url = EdoEnvironment.getServerUrl() + "/persistence/upgradeUser";
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		String paymentId = purchaseData.getPaymentId();
		String purchaseId = purchaseData.getPurchaseId();
		String verifyUrl = purchaseData.getVerifyUrl();
		String itemId = purchaseData.getItemId();
		String packageName = mActivity.getPackageName();
		
		StringEntity entity = null;
		
		params.put("storeId","2");
		params.put("productId", itemId);
		params.put("paymentId", paymentId);
		params.put("receiptId", purchaseId);
		params.put("verifyUrl", verifyUrl);
		params.put("packageName", packageName);
		params.put("userName", mUserName);
		
		try
		{
			String paramsStr = EdoUtilities.objToJsonString(params);	
			entity = new StringEntity(paramsStr, "UTF-8");		
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mPurchaseCallback.callback(mReqCode, -1, getErrMsg(-1), null);
			return;
		}
		
		Map<String, Object> entityMap = new HashMap<String, Object>();
		entityMap.put("%entity", entity);
		
		// The request object is kept in a field and is replaced by each new verification.
		subsRequest = new SubsCallback(purchaseData);
		subsRequest.url(url).type(String.class).uiCallback(true).params(entityMap);
		subsRequest.memCache(false).fileCache(false).expire(1000);
		subsRequest.async(AQUtility.getContext());
	}
	
	/**
	 * Handles the upgradeUser response on the UI thread. On 200 it returns the item id under
	 * "subs"; otherwise it maps the error and stores the purchase for EdoPurchaseRetrySm.
	 */
	class SubsCallback extends EdoAjaxCallback
	{
		PurchaseVo purchase = null;
		
		@Override
		public void callback(String url, Object object, AjaxStatus status)
		{
			handleSubsResult(url, (String)object, status);
		}
		
		public SubsCallback(PurchaseVo purchaseData)
		{
			purchase = purchaseData;
		}		
		
		public void handleSubsResult(String url, String object, AjaxStatus status)
		{
			int code = status.getCode();
			if(code == 200)
			{
				HashMap<String, Object> subsRetMap = new HashMap<String, Object>();
				subsRetMap.put("subs", purchase.getItemId());
				mPurchaseCallback.callback(mReqCode, 0, "", subsRetMap);
			}
			else
			{
				int errCode = -1;
				String errorMessage = null;
				
				// The network codes report -14; other failures read errorMessage from the JSON
				// error body, falling back to getErrMsg(-1).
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
						errorMessage = getErrMsg(-1);
				}				
				
				// retry() rebuilds this record with new PurchaseVo(String), so what is stored has
				// to be the purchase's JSON form. Each failure overwrites both the record and its
				// timestamp, which restarts the three-day window.
				EdoUtilities.setPref("pendingSubscriptions2", purchase.toString());                                 // subscription upgrade retry
				long valid_from = System.currentTimeMillis() / 1000;   // start of the retry window
				EdoUtilities.setPrefLong("pendingSubsDate2", valid_from);
				mPurchaseCallback.callback(mReqCode, errCode, errorMessage, null);
			}
		}
	}
	
	/**
	 * verify inapp purchase data
	 * @param purchaseData
	 * @param accountMap
	 */
	private EdoAjaxCallback inappRequest = null;
	/**
	 * Verifies a consumable: the access token goes in as userName, and a payload is built from the
	 * purchase and the account id. With no payload, it stores the retry record and reports -1
	 * without sending anything.
	 */
	private void verifyInappPurchase(PurchaseVo purchaseData, Map<String, Object> accountMap)
	{
		String url = EdoEnvironment.getServerUrl() + "/payment/verifyInAppPurchase";
		String itemId = purchaseData.getItemId();
				
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userName", UserManager.getInstance().getEdoAccessToken());
		params.put("receiptId", purchaseData.getPurchaseId());
		params.put("productId", itemId);
		params.put("storeId", "2");
		params.put("packageName", mActivity.getPackageName());		
		
		// Takes the first key that the map's iterator yields; an empty map throws
		// NoSuchElementException here.
		String accountId = accountMap.keySet().iterator().next();
		Map<String, Object> payloadMap = EdoPurchaseBaseHelper.inappPayload(purchaseData, accountId);
		
		if(payloadMap == null)
		{
			// Written together with the account id and the timestamp, because retry() needs both
			// the purchase and the account to resend.
			EdoUtilities.setPref("purchaseError", "1");
			EdoUtilities.setPref("pendingConsumes2", purchaseData.toString());                                 // consumable retry
			EdoUtilities.setPref("pendingFlashBackAcct2", accountId);
			long valid_from = System.currentTimeMillis() / 1000;   // start of the retry window
			EdoUtilities.setPrefLong("pendingFlackBackDate2", valid_from);
			
			mPurchaseCallback.callback(mReqCode, -1, getErrMsg(-1), null);
			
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
			mPurchaseCallback.callback(mReqCode, -1, getErrMsg(-1), null);
			return;
		}
		
		Map<String, Object> entityMap = new HashMap<String, Object>();
		entityMap.put("%entity", entity);
		
		// The same first key is read again for the callback, so the account that is reported
		// matches the one in the payload.
		String acctId = accountMap.keySet().iterator().next();
		inappRequest = new ConsumeCallback(purchaseData, acctId);
		inappRequest.url(url).type(String.class).uiCallback(true).params(entityMap);
		inappRequest.memCache(false).fileCache(false).expire(1000);
		inappRequest.async(AQUtility.getContext());	
	}
	
	/**
	 * On 200 it returns the account id and product id. Any other code sets the error flag, stores
	 * the purchase, account and timestamp for EdoPurchaseRetrySm, and reports -10.
	 */
	class ConsumeCallback extends EdoAjaxCallback
	{
		private PurchaseVo purchase = null;
		private String accountId = null;
		
		@Override
		public void callback(String url, Object object, AjaxStatus status)
		{
			handleConsumeResult(url, (String)object, status);		
		}
		
		public ConsumeCallback(PurchaseVo purchaseData, String acctId)
		{
			purchase = purchaseData;
			accountId = acctId;
		}
		
		public void handleConsumeResult(String url, String object, AjaxStatus status)
		{
			int code = status.getCode();
			if(code == 200)
			{
				HashMap<String, Object> inAppRetMap = new HashMap<String, Object>();
				String itemId = purchase.getItemId();
				inAppRetMap.put("accountId", accountId);
				inAppRetMap.put("productId", itemId);
				mPurchaseCallback.callback(mReqCode, 0, getErrMsg(0), inAppRetMap);
			}
			else
			{
				EdoUtilities.setPref("purchaseError", "1");
				EdoUtilities.setPref("pendingConsumes2", purchase.toString());                                 // consumable retry
				EdoUtilities.setPref("pendingFlashBackAcct2", accountId);
				long valid_from = System.currentTimeMillis() / 1000;   // start of the retry window
				EdoUtilities.setPrefLong("pendingFlackBackDate2", valid_from);
				mPurchaseCallback.callback(mReqCode, -10, getErrMsg(-10), null);
			}
		}
	}

	/**
	 * Entry point for a purchase held as a JSON string. The callback is set before the request
	 * starts so that its result reaches it; mReqCode is not changed, so the result carries the
	 * last request code.
	 */
	public void validateSubsPurchaseReceipt(String subsPurchaseData, EdoOpHelperCallback callback)
	{
		PurchaseVo purchaseData = new PurchaseVo(subsPurchaseData);
		this.mPurchaseCallback = callback;
		validateSubsPurchaseReceipt(purchaseData);
	}
}
