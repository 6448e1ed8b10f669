/*
 * Wraps the Play Billing client for one-time in-app products. Every outcome goes to the native
 * side through the native callbacks storeResult, consumeResult and checkUnfinishedPurchaseResult,
 * as the integer codes declared below, and never as a return value. storeOpen must run first. It
 * builds the client with this object as the purchase listener, and only a successful setup sets
 * the shared static isOpened flag that startPurchase and checkUnfinishedPurchase check. A purchase
 * goes from startPurchase to a SKU details query, then launchBillingFlow, then onPurchasesUpdated,
 * and finally storeResult with the purchase JSON and signature. consumeProduct takes that same
 * pair to rebuild the Purchase and consume it.
 */
package com.zensavio.gpublib;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GRStoreKit implements PurchasesUpdatedListener {
    /**
     * Codes for storeResult. This class only ever sends FINISH, CANCEL, ERROR and FAILED; the
     * native receiver reads the other values as given.
     */
    static final int STORE_STATE_NONE = 0;
    static final int STORE_STATE_FINISH = 1;
    static final int STORE_STATE_RESTORED = 2;
    static final int STORE_STATE_CANCEL = 3;
    static final int STORE_STATE_ERROR = 4;
    static final int STORE_STATE_MULTIPLE = 5;
    static final int STORE_STATE_DEFERRED = 6;
    static final int STORE_STATE_REFRESHED = 7;
    static final int STORE_STATE_MAX = 8;
    static final int STORE_STATE_FAILED = 9;

    /**
     * Sent through consumeResult exactly once per consumeProduct call: either from the consume
     * listener or from one of the catch blocks.
     */
    static final int CONSUME_STATE_SUCCESS = 0;
    static final int CONSUME_STATE_ERROR = 1;

    /**
     * Codes for checkUnfinishedPurchaseResult. CONSUMED also covers "store not open" and "no
     * PURCHASED entry found", not only a completed consumption.
     */
    static final int PURCHASE_STATE_CONSUMED = 0;
    static final int PURCHASE_STATE_UNCONSUMED = 1;

    static final int RC_REQUEST = 10000;

    private BillingClient billingClient;
    /**
     * Static, so every instance shares it. It becomes true only in the setup callback of storeOpen
     * and is cleared by the constructor, storeOpen and storeClose.
     */
    static boolean isOpened = false;

    public GRStoreKit() {
        // Creating any new instance marks the store closed until that instance's storeOpen setup
        // succeeds.
        isOpened = false;
    }

    /**
     * Always returns false. Billing results arrive through onPurchasesUpdated, not through
     * activity results.
     */
    public boolean activityResultFunc(int requestCode,
                    int resultCode, Intent data) {
        return false;
    }

    /**
     * Overload for outcomes that carry no purchase; the info and signature are sent as null.
     */
    public static void storeResult(int state) { storeResult(state, null, null); }
    public static native void storeResult(int state, String info, String signature);

    public static native void consumeResult(int state);

    /**
     * Same null-payload overload, used for the CONSUMED results.
     */
    public static void checkUnfinishedPurchaseResult(int state) { checkUnfinishedPurchaseResult(state, null, null); }
    public static native void checkUnfinishedPurchaseResult(int state, String info, String signature);


    public boolean isOpened() {
        return isOpened;
    }

    /**
     * isOpened is cleared before connecting, so callers see the store as closed until
     * onBillingSetupFinished reports OK. A failed setup is sent as STORE_STATE_ERROR through
     * storeResult, even though no purchase is in progress.
     */
    public void storeOpen(Activity activity) {
        Log.d("GRStoreKit", "storeOpen");
        isOpened = false;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("GRStoreKit", "setup success");
                    isOpened = true;
                } else {
                    storeResult(STORE_STATE_ERROR);
                    Log.d("GRStoreKit", "setup failure");
                }
            }
        });
    }


    /**
     * Does nothing unless a setup has succeeded. The connection is ended only if the client
     * reports ready, but the flag is cleared in either case.
     */
    public void storeClose() {
        Log.d("GRStoreKit", "store Close");
        if(!isOpened)
            return;
        if(billingClient.isReady()) {
            Log.d("GRStoreKit", "BillingClient closing connection");
            billingClient.endConnection();
        }
        isOpened = false;
    }

    /**
     * Rebuilds a Purchase from the JSON and signature that storeResult or
     * checkUnfinishedPurchaseResult sent, then consumes it by its purchase token. It does not
     * check isOpened. If storeOpen never ran, billingClient is null and the resulting exception
     * lands in the last catch, which reports CONSUME_STATE_ERROR synchronously.
     */
    public void consumeProduct(String info, String signature) {
        Log.d("GRStoreKit", "consumeProduct");
        Log.d("GRStoreKit", "purchaseInfo:" + info);
        Log.d("GRStoreKit", "signature:" + signature);

        final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    consumeResult(CONSUME_STATE_SUCCESS);
                } else {
                    consumeResult(CONSUME_STATE_ERROR);
                }
            }
        };

        try {
            // The Purchase constructor throws JSONException when info is not valid JSON; that case
            // is caught below.
            Purchase p = new Purchase(info, signature);

            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(p.getPurchaseToken())
                    .build();
            billingClient.consumeAsync(consumeParams, consumeListener);

        } catch (JSONException e) {
            consumeResult(CONSUME_STATE_ERROR);
            Log.d("GRStoreKit", e.toString());
        } catch (IllegalStateException e) {
            consumeResult(CONSUME_STATE_ERROR);
            Log.d("GRStoreKit", e.toString());
        } catch (Exception e) {
            consumeResult(CONSUME_STATE_ERROR);
            Log.d("GRStoreKit", e.toString());
        }
    }

    /**
     * When the store is not open, this reports CONSUMED at once without querying. Otherwise it
     * queries the owned INAPP purchases, and only the returned list decides the result; the
     * response code is never read.
     */
    public void checkUnfinishedPurchase() {
        if(!isOpened) {
            checkUnfinishedPurchaseResult(PURCHASE_STATE_CONSUMED);
            return ;
        }

        final PurchasesResponseListener listener =new PurchasesResponseListener(){

            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                if(list!=null && list.size()>0){

                    // Only the first PURCHASED entry is reported, so each call surfaces at most
                    // one unconsumed purchase. Entries in the PENDING state are skipped.
                    for (Purchase p:list) {
                        //PURCHASED
                        if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                            checkUnfinishedPurchaseResult(PURCHASE_STATE_UNCONSUMED, p.getOriginalJson(),p.getSignature());
                            return;
                        }
                    }

                    checkUnfinishedPurchaseResult(PURCHASE_STATE_CONSUMED);

                } else {
                    checkUnfinishedPurchaseResult(PURCHASE_STATE_CONSUMED);
                }
            }
        };

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(),
                listener);
    }

    /**
     * Reports STORE_STATE_FAILED when the store is not open. Otherwise it looks up the details for
     * the single productID and starts the purchase UI. Nothing is reported when the launch
     * succeeds, because the outcome comes later through onPurchasesUpdated.
     */
    public void startPurchase(final Activity activity, final String productID) {
        if(!isOpened) {
            storeResult(STORE_STATE_FAILED);
            return ;
        }

        List<String> skuList = new ArrayList<>();
        skuList.add(productID);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        final SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {
                if(null == billingResult) {
                    Log.d("GRStoreKit", "onSkuDetailsResponse: null BillingResult");
                    storeResult(STORE_STATE_ERROR);
                    return;
                }

                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                // Every branch other than OK logs the code and reports STORE_STATE_ERROR. A
                // USER_CANCELED at this lookup stage therefore also counts as an error, not as
                // STORE_STATE_CANCEL.
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                    {
                        Log.d("GRStoreKit", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);

                        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                            storeResult(STORE_STATE_ERROR);
                            return;
                        }
                        // アイテムが見つかった場合は実際にアイテムを購入するフローを開始
                        SkuDetails skuDetails = skuDetailsList.get(0);
                        // Only the first details entry is used. The query asked for exactly one
                        // product ID.
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();

                        // 購入フロー開始
                        billingClient.launchBillingFlow(activity, flowParams);
                    }
                    break;
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    case BillingClient.BillingResponseCode.ERROR:
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    {
                        Log.d("GRStoreKit", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        storeResult(STORE_STATE_ERROR);
                    }
                    break;
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    {
                        Log.d("GRStoreKit", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        storeResult(STORE_STATE_ERROR);
                    }
                    break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                    {
                        Log.d("GRStoreKit", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        storeResult(STORE_STATE_ERROR);
                    }
                    break;
                    default:
                    {
                        Log.d("GRStoreKit", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        storeResult(STORE_STATE_ERROR);
                    }
                    break;
                }
            }
        };

        billingClient.querySkuDetailsAsync(params.build(), listener);
    }

    /**
     * Called by the client because storeOpen registered this object as its listener.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchasesList)
    {
        // On OK, the first PURCHASED entry is sent as STORE_STATE_FINISH with its JSON and
        // signature. A list holding only PENDING purchases reports STORE_STATE_ERROR instead.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList != null) {

            for (Purchase purchase : purchasesList) {
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    storeResult(STORE_STATE_FINISH, purchase.getOriginalJson(), purchase.getSignature());
                    return;
                }
            }

            storeResult(STORE_STATE_ERROR);

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // ユーザーキャンセルの場合
            storeResult(STORE_STATE_CANCEL);
        } else {
            // エラー
            storeResult(STORE_STATE_ERROR);
        }
    }
}
