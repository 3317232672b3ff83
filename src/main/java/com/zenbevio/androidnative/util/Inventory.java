/*
 * Holds the results of one inventory query, keyed by SKU; an unknown SKU gives null.
 */
package com.zenbevio.androidnative.util;

import java.util.HashMap;

public class Inventory {
	HashMap<String, SkuDetails> mSkuMap = new HashMap<>();
	HashMap<String, Purchase> mPurchaseMap = new HashMap<>();

	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
