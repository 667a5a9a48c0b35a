// Stand-in for the Samsung IAP library's SamsungIapHelper: a store that sells nothing; a payment is answered unpaid (item unavailable) unless a test sets a purchase through setTestPurchase.
package com.samsung.android.sdk.iap.lib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnGetInboxListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetItemListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.InboxVo;
import com.samsung.android.sdk.iap.lib.vo.ItemVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

public class SamsungIapHelper {
	/**
	 * Store error code of the unpaid answer: the item is not available.
	 */
	private static final int ERROR_ITEM_UNAVAILABLE = -1005;

	private static String testPurchaseJson = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	public SamsungIapHelper(Context context, int mode) {
	}

	/**
	 * Test hook of this stand-in (not an SDK member): while set, every startPayment is answered
	 * paid with a PurchaseVo made from this JSON (keys mItemId, mPaymentId, mPurchaseId,
	 * mVerifyUrl). Null, the default, restores the unpaid answer. Only tests call this.
	 */
	public static void setTestPurchase(String purchaseJson) {
		testPurchaseJson = purchaseJson;
	}

	public void enableDebugLogging(boolean enable, String tag) {
	}

	/**
	 * Answers on the main thread: unpaid (ERROR_ITEM_UNAVAILABLE and no purchase), or paid with the
	 * purchase a test set.
	 */
	public void startPayment(String itemId, int purchaseType, final OnPaymentListener listener) {
		final String purchaseJson = testPurchaseJson;
		answer(new Runnable() {
			@Override
			public void run() {
				if (purchaseJson != null) {
					listener.onPayment(new ErrorVo(0, ""), new PurchaseVo(purchaseJson));
				} else {
					listener.onPayment(new ErrorVo(ERROR_ITEM_UNAVAILABLE, "The item is not available."), null);
				}
			}
		});
	}

	/**
	 * The store offers no items: answers success with an empty list.
	 */
	public void getItemList(int startNum, int endNum, String itemType, final OnGetItemListener listener) {
		answer(new Runnable() {
			@Override
			public void run() {
				listener.onGetItem(new ErrorVo(0, ""), new ArrayList<ItemVo>());
			}
		});
	}

	/**
	 * Nothing was bought: answers success with an empty inbox.
	 */
	public void getItemInboxList(int startNum, int endNum, String startDate, String endDate,
			final OnGetInboxListener listener) {
		answer(new Runnable() {
			@Override
			public void run() {
				listener.onGetItemInbox(new ErrorVo(0, ""), new ArrayList<InboxVo>());
			}
		});
	}

	/**
	 * The stand-in starts no store activity, so no result is its own.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * There is no store package to install.
	 */
	public void installIapPackage(Activity activity, String itemGroupId, String promotionId) {
	}

	/**
	 * After dispose, answers not yet delivered are dropped.
	 */
	public void dispose() {
		disposed = true;
	}

	private void answer(final Runnable runnable) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					runnable.run();
				}
			}
		});
	}
}
