package com.sytevia.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the SKU details the store gave and the purchases the user owns,
 * each keyed by SKU.
 */
public class Inventory
{
	Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	Inventory()
	{
	}

	/**
	 * Null when the store gave no details for this SKU.
	 */
	public SkuDetails getSkuDetails(String sku)
	{
		return skuMap.get(sku);
	}

	/**
	 * Null when the user does not own this SKU.
	 */
	public Purchase getPurchase(String sku)
	{
		return purchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails d)
	{
		skuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p)
	{
		purchaseMap.put(p.getSku(), p);
	}
}
