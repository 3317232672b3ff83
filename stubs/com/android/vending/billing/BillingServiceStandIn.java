// Stand-in for Google Play's billing service: sells a catalogue, takes no payment, signs nothing.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.*;
import android.os.Bundle;

import java.util.*;

import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	public final Map<String, String> mCatalogue = new LinkedHashMap<>(); // product id -> price
	public final Map<String, String[]> mOwned = new LinkedHashMap<>(); // purchase token -> {purchase JSON, signature}
	Context mContext;

	public BillingServiceStandIn(Context context) {
		mContext = context;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" passes here; Google Play also accepts "subs".
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (mCatalogue.containsKey(sku)) details.add(new JSONObject(Map.of("productId", sku, "price", mCatalogue.get(sku))).toString());
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mCatalogue.containsKey(sku)) return response(4); // ITEM_UNAVAILABLE
		Bundle b = response(0);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	/**
	 * Returns all owned items at once, ignoring type and continuation token; Google Play pages
	 * long lists through INAPP_CONTINUATION_TOKEN.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
		for (String[] p : mOwned.values()) {
			data.add(p[0]);
			signatures.add(p[1]);
		}
		Bundle b = response(0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? 0 : 8; // ITEM_NOT_OWNED
	}

	static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
