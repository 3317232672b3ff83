/*
 * Parses one purchase JSON from the store, keeping productId, developerPayload and purchaseToken
 * along with the raw JSON and signature as received. optString does not throw for a missing key,
 * so only unparsable JSON makes the constructor throw.
 */
package com.zenbevio.androidnative.util;

import org.json.*;

public class Purchase {
	String mSku, mDeveloperPayload, mToken, mOriginalJson, mSignature;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = json;
		mSignature = signature;
	}

	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
