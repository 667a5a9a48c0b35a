package com.sytevia.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the purchases the user owns, keyed by SKU.
 */
public class Inventory
{
	Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	Inventory()
	{
	}

	/**
	 * Null when the user does not own this SKU.
	 */
	public Purchase getPurchase(String sku)
	{
		return purchaseMap.get(sku);
	}

	void addPurchase(Purchase p)
	{
		purchaseMap.put(p.getSku(), p);
	}
}
