/*
 * Runs the plugin the way a game's scripts would, as a printed walkthrough with no asserts. The
 * system property products lists comma-separated entries of either id or id=price. Priced entries
 * go into the catalogue; unpriced ones are registered with the plugin but never sold. The system
 * property buy picks what to buy, and that store screen is then closed unpaid, so the printed
 * error comes from a cancelled purchase.
 */
package com.zenbevio;

import static com.zenbevio.androidnative.InAppBilling.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;

import com.android.vending.billing.BillingServiceStandIn;
import com.zenbevio.exactivity.ExActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

// What the game's scripts do, Google Play's stand-in bound
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		// Set before the activity is built so onCreate is heard; GameListener also routes activity
		// results to the plugin.
		ExActivity.setListener(new PluginsTest.GameListener());
		ExActivity activity = Robolectric.buildActivity(ExActivity.class).setup().get();
		BillingServiceStandIn store = new BillingServiceStandIn(activity);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);

		Init(activity, activity);
		System.out.println(getStaticHello());
		dialog("Welcome!");
		System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		clearProduct();
		// With the default, coin100 is sold at ¥120, while gem10 is registered but missing from
		// the catalogue, so its price is not the store's.
		String[] products = System.getProperty("products", "coin100=¥120,gem10").split(",");
		for (String p : products) {
			setProduct(p.split("=")[0]);
			if (p.contains("=")) store.mCatalogue.put(p.split("=")[0], p.split("=")[1]);
		}
		setupBilling();
		// Waits while the plugin's setup flag stays raised.
		PluginsTest.await(() -> mIsSetup);
		for (String p : products) System.out.println(p.split("=")[0] + ": " + inAppPurchaseGetPrice(p.split("=")[0]));

		onBuy(System.getProperty("buy", "coin100"), "payload");
		// the store's purchase screen is closed unpaid
		shadowOf(activity).callOnActivityResult(REQUEST_CODE_PURCHASE_PREMIUM, Activity.RESULT_CANCELED, null);
		PluginsTest.await(() -> mIsPurchase);
		System.out.println("error: " + mIsPurchaseError + ", receipt: " + mReceipt + ", signature: " + mSignature);
	}
}
