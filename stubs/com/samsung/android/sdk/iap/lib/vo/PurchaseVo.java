// Stand-in for the Samsung IAP library's PurchaseVo: a purchase receipt read from its JSON text (keys mItemId, mPaymentId, mPurchaseId, mVerifyUrl); toString gives the JSON back.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVo {
	private final String jsonString;
	private String itemId;
	private String paymentId;
	private String purchaseId;
	private String verifyUrl;

	public PurchaseVo(String jsonString) {
		this.jsonString = jsonString;
		try {
			JSONObject json = new JSONObject(jsonString);
			itemId = json.optString("mItemId");
			paymentId = json.optString("mPaymentId");
			purchaseId = json.optString("mPurchaseId");
			verifyUrl = json.optString("mVerifyUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getItemId() {
		return itemId;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public String getPurchaseId() {
		return purchaseId;
	}

	public String getVerifyUrl() {
		return verifyUrl;
	}

	@Override
	public String toString() {
		return jsonString;
	}
}
