/*
 * Robolectric tests of the InAppBilling plugin and ExActivity, with BillingServiceStandIn bound as
 * Google Play's billing service. setUp makes a fresh RSA key pair and sets the listener before
 * building the activity. It then registers the products coin and gem, of which only coin is in the
 * catalogue. Purchases become owned only through test code, signed with the test key or an
 * unrelated one, so that verification and consumption can be checked. The plugin's static flags
 * are polled through await, which runs the main looper between polls.
 */
package com.zenbevio;

import static org.junit.Assert.*;
import static com.zenbevio.androidnative.InAppBilling.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.zenbevio.exactivity.*;

import java.security.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	/**
	 * sign signs exactly these bytes, so a stored signature matches only this JSON for product
	 * coin with token t1.
	 */
	static final String JSON = "{\"productId\":\"coin\",\"purchaseToken\":\"t1\"}";
	GameListener listener = new GameListener();
	ActivityController<ExActivity> controller;
	BillingServiceStandIn store;
	KeyPair keys;

	// the game's listener: notes calls, hands on results
	public static class GameListener implements ExActivityListener {
		String mCalls = "";
		public void onCreate(String msg1, String msg2) { mCalls += msg1 + " " + msg2; }
		public void onStart() { mCalls += ",start"; }
		public void onResume() { mCalls += ",resume"; }
		public void onPause() { mCalls += ",pause"; }
		public void onStop() { mCalls += ",stop"; }
		public void onRestart() { mCalls += ",restart"; }
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			mCalls += "," + requestCode + " " + resultCode + " " + data;
			// Passes the result on to the plugin's onResult, which is how callOnActivityResult
			// reaches billing in these tests.
			onResult(requestCode, resultCode, data);
		}
	}

	// the game polls a flag each frame
	public static void await(BooleanSupplier busy) throws InterruptedException {
		// At most 500 polls of 10 ms, about 5 seconds, then it returns without failing, leaving
		// timeouts to the caller's asserts. Idling runs tasks posted to the main looper, such as
		// IabHelper's mHandler.post callbacks, which is how worker-thread results arrive.
		for (int i = 0; i < 500 && busy.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static String sign(KeyPair keys) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(JSON.getBytes());
		return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
	}

	@Before
	public void setUp() throws Exception {
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		ExActivity.setListener(listener);
		controller = Robolectric.buildActivity(ExActivity.class, new Intent("OPEN", Uri.parse("game://stage/1"))).setup();
		store = new BillingServiceStandIn(controller.get());
		store.mCatalogue.put("coin", "¥120");
		// Binding the com.android.vending component returns this in-process object, so
		// queryLocalInterface finds it.
		shadowOf(controller.get().getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
		Init(controller.get(), controller.get());
		setPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		clearProduct();
		setProduct("coin");
		setProduct("gem");
	}

	void setup() throws Exception {
		setupBilling();
		assertTrue(mIsSetup);
		await(() -> mIsSetup);
		assertFalse(mIsSetup);
	}

	@Test
	public void helloAndDialog() {
		assertEquals("Hello World, Static!", getStaticHello());
		dialog("msg");
		assertEquals("msg", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void setupQueriesPricesAndConsumesOwnedPurchase() throws Exception {
		// Statics survive between tests, so mInventory is cleared by reflection before the price
		// is read without any setup.
		java.lang.reflect.Field inventory = com.zenbevio.androidnative.InAppBilling.class.getDeclaredField("mInventory");
		inventory.setAccessible(true);
		inventory.set(null, null); // as before any setup
		assertEquals("", inAppPurchaseGetPrice("coin"));
		store.mOwned.put("t1", new String[] {JSON, sign(keys)}); // bought, never consumed
		setup();
		assertEquals("¥120", inAppPurchaseGetPrice("coin"));
		assertEquals("null", inAppPurchaseGetPrice("gem"));
		assertEquals(JSON, mReceipt);
		assertEquals(sign(keys), mSignature);
		assertTrue(store.mOwned.isEmpty());
		clearReceipt();
		assertNull(mReceipt);
		assertNull(mSignature);
	}

	/**
	 * Makes t1 owned before buying, since BillingServiceStandIn never records a sale. It then
	 * feeds back a paid result carrying the same JSON and waits until the plugin has consumed it
	 * or reported an error.
	 */
	void buyPaid(String signature) throws Exception {
		store.mOwned.put("t1", new String[] {JSON, signature}); // paid: only test code makes a purchase owned
		onBuy("coin", "p");
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", JSON).putExtra("INAPP_DATA_SIGNATURE", signature);
		shadowOf(controller.get()).callOnActivityResult(REQUEST_CODE_PURCHASE_PREMIUM, Activity.RESULT_OK, data);
		await(() -> !mIsConsumed && mIsPurchaseError == 0);
	}

	@Test
	public void buyFailsUnpaidAndConsumesVerifiedPurchase() throws Exception {
		setup();
		onBuy("coin", "p");
		assertTrue(mIsPurchase);
		assertEquals(REQUEST_CODE_PURCHASE_PREMIUM, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
		// Null data with RESULT_CANCELED is reported as USER_CANCELED, 1.
		shadowOf(controller.get()).callOnActivityResult(REQUEST_CODE_PURCHASE_PREMIUM, Activity.RESULT_CANCELED, null);
		assertFalse(mIsPurchase);
		assertEquals(1, mIsPurchaseError);
		onBuy("gem", "p");
		// gem is not in the catalogue, so getBuyIntent answers 4 and the code is passed on
		// unchanged.
		assertEquals(4, mIsPurchaseError);
		// A signature from a fresh key pair fails verification, giving -1003 with nothing
		// consumed, so t1 stays owned.
		buyPaid(sign(KeyPairGenerator.getInstance("RSA").generateKeyPair()));
		assertEquals(-1003, mIsPurchaseError);
		assertEquals(1, store.mOwned.size());
		// The valid signature replaces t1's entry in mOwned, which is keyed by token, and the
		// verified purchase is then consumed.
		buyPaid(sign(keys));
		assertEquals(JSON, mReceipt);
		assertTrue(store.mOwned.isEmpty());
	}

	@Test
	public void exActivityTellsListener() {
		Intent data = new Intent();
		// setUp's setup() already ran create, start and resume. restart is followed by start, and
		// the data Intent appears through its toString.
		shadowOf(controller.pause().stop().restart().get()).callOnActivityResult(7, 3, data);
		assertEquals("OPEN game://stage/1,start,resume,pause,stop,restart,start,7 3 " + data, listener.mCalls);
	}
}
