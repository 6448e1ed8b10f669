/*
 * Static bridge that forwards billing calls to one GRStoreKit held in mStore, running most of them
 * on the UI thread of the activity given to initialize. initialize must come first. The store is
 * created inside a posted runnable, so it exists only after that runnable runs, and storeClose or
 * destruction clears it again.
 */
package com.zensavio.gpublib;

import android.app.Activity;
import android.content.Intent;

public class AppBillingUtil {
    private static Activity mActivity = null;
    private static GRStoreKit mStore = null;

    public static void consumeProduct(String purchaseInfo, String sign) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (null != mStore) {
                    mStore.consumeProduct(purchaseInfo, sign);
                }
            }
        });
    }

    public static void destruction() {
        storeClose();
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean bFlag = false;

        if (null != mStore) {
            // Returns false when there is no store, either before the open runnable has run or
            // after storeClose.
            bFlag = mStore.activityResultFunc(requestCode, resultCode, data);
        }

        return bFlag;
    }

    public static void initialize(Activity activity) {
        mActivity = activity;
        storeOpen();
    }

    public static void resumeUnfinishedPurchase() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (null != mStore) {
                    mStore.checkUnfinishedPurchase();
                }
            }
        });
    }

    public static void startPurchase(final String productID) {
        // Checked on the caller thread, so the store created by storeOpen must already exist here.
        if (mStore.isOpened()) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Checked again because storeClose may clear mStore between posting the
                    // runnable and running it.
                    if (null != mStore) {
                        mStore.startPurchase(mActivity, productID);
                    }
                }
            });
        } else {
            // When the store is not open, STORE_STATE_FAILED is reported directly and the UI thread
            // is not used.
            GRStoreKit.storeResult(GRStoreKit.STORE_STATE_FAILED);
        }
    }

    public static void storeClose() {
        if (null != mStore) {
            mStore.storeClose();
            mStore = null;
        }
    }

    public static void storeOpen() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mStore = new GRStoreKit();
                mStore.storeOpen(mActivity);
            }
        });
    }
}
