/*
 * Wraps Google Play's in-app billing service (API 3, "inapp" items only). startSetup binds the
 * service, and the other calls then use the bound mService. Inventory queries and consumption each
 * run on a new thread and post their result to the main looper. A purchase starts the store's
 * screen and ends only when the activity passes its result to handleActivityResult. Purchases from
 * the store are kept only if their SHA1withRSA signature verifies against the public key given to
 * the constructor.
 */
package com.zenbevio.androidnative.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.*;
import android.os.*;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;

public class IabHelper {
	/**
	 * Zero means success everywhere here. Positive codes are passed on from the store; the
	 * negative ones are made by this class when a remote call throws, a reply cannot be read or a
	 * signature fails.
	 */
	static final int USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, REMOTE_EXCEPTION = -1001, BAD_RESPONSE = -1002, VERIFICATION_FAILED = -1003;

	Context mContext;
	String mPackage, mSignatureBase64;
	boolean mDebugLog;
	/**
	 * Set when the service connects and cleared when it disconnects; while it is null, the query
	 * and purchase calls fail inside their try blocks and report an error code.
	 */
	IInAppBillingService mService;
	/**
	 * Saved by launchPurchaseFlow and read by handleActivityResult, so only one purchase can be in
	 * flight: a second launch replaces the first one's code and listener.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;
	Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mPackage = mContext.getPackageName();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	IabResult result(int response, String step) {
		if (mDebugLog) Log.d("IabHelper", step + ": " + response);
		return new IabResult(response, step);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When bindService returns false, the listener hears BILLING_UNAVAILABLE at once;
		// otherwise it hears the support check later, from onServiceConnected.
		if (!mContext.bindService(intent, new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// asInterface gives null for a null binder, and then the response stays
				// BILLING_UNAVAILABLE.
				int response = BILLING_UNAVAILABLE;
				try {
					if (mService != null) response = mService.isBillingSupported(3, mPackage, "inapp");
				} catch (RemoteException e) {
					response = REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(result(response, "Setup"));
			}
		}, Context.BIND_AUTO_CREATE)) listener.onIabSetupFinished(result(BILLING_UNAVAILABLE, "Setup"));
	}

	/**
	 * Reads owned purchases first and then, only if that returned 0 and skus is not null, the
	 * details for the given SKUs. Each list stops at the first nonzero RESPONSE_CODE. Any
	 * exception, such as a null list or unparsable JSON, turns the code into BAD_RESPONSE, but the
	 * listener still gets whatever inv holds by then.
	 */
	public void queryInventoryAsync(List<String> skus, QueryInventoryFinishedListener listener) {
		new Thread(() -> {
			Inventory inv = new Inventory();
			int response;
			try {
				Bundle owned = mService.getPurchases(3, mPackage, "inapp", null);
				response = owned.getInt("RESPONSE_CODE");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"), sigs = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; response == 0 && i < data.size(); i++) {
					Purchase p = verifiedPurchase(data.get(i), sigs.get(i));
					// Purchases whose signature fails are dropped without an error code. The map
					// is keyed by SKU, so a later purchase of the same SKU replaces an earlier
					// one.
					if (p != null) inv.mPurchaseMap.put(p.getSku(), p);
				}
				if (response == 0 && skus != null) {
					Bundle query = new Bundle();
					query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
					Bundle details = mService.getSkuDetails(3, mPackage, "inapp", query);
					response = details.getInt("RESPONSE_CODE");
					data = details.getStringArrayList("DETAILS_LIST");
					for (int i = 0; response == 0 && i < data.size(); i++) {
						SkuDetails d = new SkuDetails(data.get(i));
						inv.mSkuMap.put(d.getSku(), d);
					}
				}
			} catch (Exception e) {
				response = BAD_RESPONSE;
			}
			IabResult result = result(response, "Inventory");
			mHandler.post(() -> listener.onQueryInventoryFinished(result, inv));
		}).start();
	}

	/**
	 * Runs on the caller's thread. With RESPONSE_CODE 0 it starts the store's screen and returns,
	 * leaving the listener to handleActivityResult. Any other code, for example 4 from
	 * BillingServiceStandIn for an unknown SKU, goes to the listener at once with a null purchase.
	 * An exception, from a null service to a missing BUY_INTENT, is reported as REMOTE_EXCEPTION.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		int response;
		try {
			Bundle buy = mService.getBuyIntent(3, mPackage, sku, "inapp", extraData);
			response = buy.getInt("RESPONSE_CODE");
			if (response == 0) {
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(((PendingIntent) buy.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			response = REMOTE_EXCEPTION;
		}
		listener.onIabPurchaseFinished(result(response, "Buy"), null);
	}

	/**
	 * Returns false for other request codes, so the activity can handle those itself.
	 * RESULT_CANCELED with null data reads code 0 and reports USER_CANCELED (1). A nonzero code
	 * from the store is passed on unchanged. RESULT_OK with code 0 reports 0 only if the returned
	 * purchase verifies; otherwise it reports VERIFICATION_FAILED (-1003).
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;
		int response = data == null ? 0 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		if (data == null || resultCode != Activity.RESULT_OK || response != 0) {
			response = response != 0 ? response : USER_CANCELED;
		} else {
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			response = purchase != null ? 0 : VERIFICATION_FAILED;
		}
		mPurchaseListener.onIabPurchaseFinished(result(response, "Purchase"), purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		new Thread(() -> {
			int response;
			try {
				response = mService.consumePurchase(3, mPackage, purchase.getToken());
			} catch (RemoteException e) {
				response = REMOTE_EXCEPTION;
			}
			IabResult result = result(response, "Consume");
			mHandler.post(() -> listener.onConsumeFinished(purchase, result));
		}).start();
	}

	// the purchase if its signature verifies, else null
	Purchase verifiedPurchase(String json, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded from Base64 X.509 form on every call; a key that fails to decode
			// lands in the catch, so every purchase is rejected.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(json.getBytes());
			// Purchase is built only after the signature checks out. Its JSONException, like null
			// json or signature, also ends in the catch, so unusable data yields null just as a
			// bad signature does.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(json, signature) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
