/*
 * Parses one product-details JSON, keeping only productId and price; a missing key does not throw,
 * but unparsable JSON does.
 */
package com.zenbevio.androidnative.util;

import org.json.*;

public class SkuDetails {
	String mSku, mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
}
