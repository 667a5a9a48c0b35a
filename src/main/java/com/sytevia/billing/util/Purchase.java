package com.sytevia.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Play purchase, read from its JSON text. The text carries the store's purchase fields plus
 * "itemType" ("subs" or "inapp") and "signature", and toString gives the same text back, so a
 * purchase kept in prefs (pendingSubscriptions, pendingConsumes1) can be parsed again.
 */
public class Purchase
{
	String itemType;
	String orderId;
	String packageName;
	String sku;
	long purchaseTime;
	int purchaseState;
	String developerPayload;
	String token;
	String signature;
	String json;

	/**
	 * purchaseTime may be a number or a numeric string. The token is read from "token", or from
	 * "purchaseToken" when "token" is missing. Malformed JSON throws JSONException.
	 */
	public Purchase(String jsonPurchaseInfo) throws JSONException
	{
		json = jsonPurchaseInfo;
		JSONObject o = new JSONObject(json);
		itemType = o.optString("itemType");
		orderId = o.optString("orderId");
		packageName = o.optString("packageName");
		sku = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
		purchaseState = o.optInt("purchaseState");
		developerPayload = o.optString("developerPayload");
		token = o.optString("token", o.optString("purchaseToken"));
		signature = o.optString("signature");
	}

	public String getOrderId()               { return orderId; }
	public String getPackageName()           { return packageName; }
	public String getSku()                   { return sku; }
	public long getPurchaseTime()            { return purchaseTime; }
	public String getDeveloperPayload()      { return developerPayload; }
	public String getToken()                 { return token; }

	@Override
	public String toString()                 { return json; }
}
