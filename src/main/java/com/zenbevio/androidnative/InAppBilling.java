/*
 * Wraps one IabHelper in static state so that outside code can run in-app billing through plain
 * static calls and then poll public flags for the results. The calls go in this order: Init, then
 * clearProduct followed by one setProduct per SKU, then setPublicKey and setupBilling. Setup
 * creates the helper on the UI thread, queries inventory for the listed SKUs and consumes an owned
 * item if one is found. onBuy starts a purchase, and the activity's results must be passed in
 * through onResult. Completed purchases are consumed, and the consume callback stores the receipt
 * and signature. The flags mIsSetup, mIsPurchase, mIsConsumed and mIsPurchaseError report
 * progress.
 */
package com.zenbevio.androidnative;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.zenbevio.androidnative.util.IabHelper;
import com.zenbevio.androidnative.util.IabResult;
import com.zenbevio.androidnative.util.Inventory;
import com.zenbevio.androidnative.util.Purchase;
import com.zenbevio.androidnative.util.SkuDetails;

import java.util.ArrayList;

public class InAppBilling {
	
	// Debug tag, for logging
    private static final String    TAG = "InAppBilling";
    
    /**
     * Hosts runOnUiThread and the purchase flow. It stays null until Init runs, so dialog,
     * setupBilling and onBuy throw if they are called before Init.
     */
    private static Activity        mActivity;
    static Context mContext;
    /**
     * Passed to launchPurchaseFlow. onResult forwards only results that carry this request code.
     */
    public static final int REQUEST_CODE_PURCHASE_PREMIUM = 3346;
    static IabHelper mBillingHelper = null;
    static String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";
    private static Inventory       mInventory = null;
    private static String mProduct;
    private static String mPayload;
    /**
     * Stays null until clearProduct runs. setProduct adds to it without a null check, so
     * clearProduct must come first.
     */
    static ArrayList<String> mProductList = null;
    /**
     * Set true by setupBilling. It goes back to false only after a successful inventory query that
     * finds nothing to consume, or after a consume finishes. If setup or the query fails, it stays
     * true.
     */
    public static boolean mIsSetup = false;
    public static boolean mIsPurchase = false;
    public static boolean mIsConsumed = false;
    /**
     * Holds 0 when there is no error, the IabResult response code when the purchase fails, or -1
     * when the payload check rejects the purchase.
     */
    public static int mIsPurchaseError = 0;
    
    /**
     * Set only by a successful consume. onBuy and clearReceipt reset it to null, but onBuy leaves
     * mSignature as it is.
     */
    public static String mReceipt = null;
    public static String mSignature = null;

    /**
     * On success, stores the inventory and walks mProductList in order. It consumes the first
     * owned purchase it finds and returns, leaving mIsSetup for the consume callback to clear.
     * Only one item is consumed per query: with the list [a, b] and both owned, only a is
     * consumed.
     */
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener
    = new IabHelper.QueryInventoryFinishedListener() {
    	public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
        
        Log.d(TAG, "Query inventory finished.");
        
        // Only proceed if not disposed of and the query succeeded
        if(mBillingHelper != null && !result.isFailure()) {

                Log.d(TAG, "Query inventory was successful.");
                
                // Update the UI
                mInventory = inventory;

                // 未消費商品があれば消費
                if (mProductList != null) {
                	for (int i = 0; i < mProductList.size(); i++) {
                        Purchase purchase = inventory.getPurchase(mProductList.get(i));
                        if (purchase != null && verifyDeveloperPayload(purchase)) {
                            Log.d(TAG,"既に持っているアイテムを消費する");
                            mBillingHelper.consumeAsync(purchase,mConsumeFinishedListener);
                            return;
                        }
                    }
                }
                mIsSetup = false;
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    }};	
    
    public InAppBilling()
    {
    }
    
    /**
     * Must be called before any other static method, since they rely on these references.
     */
    public static void Init(Activity in_activity, Context in_context)
    {
    	mActivity = in_activity;
    	mContext = in_context;
    }
    
    public static String getStaticHello()
    {
      return "Hello World, Static!";
    }
    
    static String dialogMsg;
    /**
     * The runnable reads the shared dialogMsg when it runs, so it shows whichever message was set
     * last by that time.
     */
    public static void dialog(String msg)
    {
    	dialogMsg = msg;
    	final Activity a = mActivity;
    	a.runOnUiThread(new Runnable() {
    	    @Override
    	    public void run() {
    	    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    				}
    			};
    			AlertDialog.Builder builder = new AlertDialog.Builder(a );
                builder.setTitle("title");
    			builder.setMessage(dialogMsg);
    			builder.setPositiveButton("ok", listener);
    			builder.show();
    	    }
    	});
    }
    
    /**
     * Creates the list on first use, so it serves as both the initialiser and the reset for the
     * SKU list.
     */
    public static void clearProduct()
    {
    	if(mProductList == null)
    	{
    		mProductList = new ArrayList<String>();
    	}
    	mProductList.clear();
    }
    
    public static void setPublicKey(String key)
    {
    	BILLING_PUBLIC_KEY = key;
    }
    
    public static void setProduct(String product)
    {
    	mProductList.add(product);
    }
    
    // セットアップ
    public static void setupBilling() {
    	// Set before the work is posted, so a caller polling right after this call already sees
    	// setup in progress. Every call builds a new helper.
    	mIsSetup = true;
    	// セットアップはUIスレッドから行う
    	final Activity a = mActivity;
		
    	a.runOnUiThread(new Runnable() {
    	    @Override
    	    public void run() {
    			mBillingHelper = new IabHelper( mContext, BILLING_PUBLIC_KEY);
    			mBillingHelper.enableDebugLogging(true);
    			 
    			// 以下のコードでセットアップを行います
    			Log.d("debug", "startSetup");
    			mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    				public void onIabSetupFinished(IabResult result) {
    					Log.d(TAG, "Setup finished.");
    					 
    					// Returning here leaves mIsSetup true, because nothing else resets it on
    					// this path.
    					if (!result.isSuccess() || mBillingHelper == null) {
    						return;
    					}
    					if(mBillingHelper != null) {
							Log.d(TAG,"Setup successful. Querying inventory..");
							// プロダクトIDの一覧をセットする
							mBillingHelper.queryInventoryAsync(mProductList,mGotInventoryListener);
    					}
    				}
	    		});
    	    }
    	});
	}
    
    
    /**
     * ProductIDから価格の取得
     * @return 価格。インベントリ未取得や例外時は空文字、商品情報が無い場合は "null"
     */
    public static String inAppPurchaseGetPrice(String product_id )
    {
        // Returns an empty string when there is no inventory yet or an exception occurs, and the
        // literal text "null" when the inventory has no details for the SKU.
        String price = "";

        Log.d(TAG,"getSkuDetails.");
        if ( mInventory == null){
            return price;
        }

        try {
        //! Recieve price info from inventry
            SkuDetails  detail =mInventory.getSkuDetails(product_id);
            if ( detail != null) {
                Log.d(TAG, detail.getPrice());
                price = detail.getPrice();
            }
            else{
                price = "null";
            }
        }
        catch (Exception e){

        }
        return price;
    }
    // onBuyButtonClicked
    public static void onBuy(String product_id,String payload) {
    	// Resets the purchase state before posting, so pollers do not read results left over from
    	// an earlier purchase. mProduct is later compared against the SKU that was bought.
    	mProduct = product_id;
		
    	mPayload = payload;
    	mReceipt = null;
    	mIsPurchase = true;
    	mIsConsumed = false;
    	mIsPurchaseError = 0;
 
        Log.d(TAG, "Buy gas button clicked.");
  
        // REQUEST_CODE_PURCHASE_PREMIUM は onActivityResult 処理時に使用するリクエストコードです。
    	
    	final Activity a = mActivity;
    	a.runOnUiThread(new Runnable() {
    	    @Override
    	    public void run() {
		        mBillingHelper.launchPurchaseFlow(a, mProduct,REQUEST_CODE_PURCHASE_PREMIUM,mPurchaseFinishedListener,mPayload);
    	    }
    	});
    }
    
    /**
     * Clears mIsPurchase first, so that flag means the flow has finished rather than that it
     * succeeded. A successful purchase is consumed only if its SKU equals the last mProduct.
     * Otherwise nothing is consumed and mIsPurchaseError stays 0.
     */
    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result,Purchase purchase)
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            mIsPurchase = false;
			Log.d(TAG, "mIsPurchase: "+mIsPurchase);
            if(mBillingHelper != null)
            {
            	Log.d(TAG,"result"+ result.getResponse() + "mes" + result.getMessage());
                if ( result.isFailure()) {
                	mIsPurchaseError = result.getResponse();
                } else {
                	Log.d(TAG,"result");
	                if (!verifyDeveloperPayload(purchase)) {
	                	mIsPurchaseError = -1;
	                } else {
		                Log.d(TAG, "Purchase successful.");
		                if (purchase.getSku().equals(mProduct)) 
		                {
		                	Log.d(TAG,"アイテムを購入したので消費します");

							mBillingHelper.consumeAsync(purchase,mConsumeFinishedListener);
		                }
		            }
                }
            }
        }
    };
    private static boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		Log.d(TAG,"payload." + payload);
        /*
		 * ここで得られるpayload(開発者のペイロード)という文字列は、購入処理などの
		 * オペレーションを安全に作業するために利用します。
		 *
		 * ユーザのアカウント情報のように コンテキストに依存するような情報や、どのアカウントで
		 * 購入処理を行ったかなどの情報が入っていたりします。 (あまり長い文字列を設定することはできません)
		 *
		 * アプリ側からこの情報を付加することができるので、以下のような処理をするといいでしょう。
		 * 0. 購入処理をする前に payload を作成する
		 * 1. 購入処理をする。
		 * 2. onIabPurchaseFinishedのタイミングで得られたペイロードが正しいかを確認する
		 * (購入処理開始時に設定した情報とユーザ情報とを比べた場合など…。)
		 */

		return true;
	}

    /* 購入アイテムの消費完了時に呼び出されるコールバック
     * 成功時はレシートと署名を保持します。
     */
     private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener= new IabHelper.OnConsumeFinishedListener() {
        // mIsConsumed becomes true even when consumption fails, so it marks completion only. Check
        // mReceipt to confirm success.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase+ ", result: " + result);
            mIsConsumed = true;
			Log.d(TAG, "mIsConsumed: "+mIsConsumed);
            if(mBillingHelper != null){
            	if(result.isSuccess())
            	{
            		mReceipt = purchase.getOriginalJson();
            		mSignature = purchase.getSignature();
            		Log.d(TAG,"sig:"+purchase.getSignature());
            		Log.d(TAG, "Consumption successful. Provisioning.");
            	}
    	        Log.d(TAG, "End consumption flow.");

                // Clearing mIsSetup here also ends a setup that consumed an already owned item
                // from the inventory query.
                mIsSetup = false;
            }
        }
    };
    
    /* 保持しているレシートと署名の破棄 */
    public static void clearReceipt(){
        // The caller discards the stored receipt and signature here once it has used them.
        mSignature = null;
        mReceipt = null;
    }

    /**
     * Activity の onActivityResult から購入フローの結果を受け取る
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    public static void onResult(int requestCode, int resultCode, Intent intent){
    	// Must be called from the activity's onActivityResult, and only after setupBilling has
    	// created mBillingHelper; otherwise the dereference below throws for this request code.
    	Log.d("billing", "onActivityResult::"
				+ " requestCode=" + requestCode
				+ " resultCode=" + resultCode);

		if( requestCode == REQUEST_CODE_PURCHASE_PREMIUM ){
			Log.d("billing", "onActivityResult1");
			if (mBillingHelper.handleActivityResult(requestCode, resultCode, intent)) {
				Log.d("billing", "onActivityResult2");
				Log.d("billing", "onActivityResult3");
				
			}
		}
	}

}
