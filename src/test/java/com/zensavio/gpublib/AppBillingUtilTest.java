/*
 * Each test launches the app through NativeCalls, waits for the storeResult that launch sends, and
 * clears the record, so assertions see only the calls the test itself causes. Results are compared
 * as the recorded calls' text, such as storeResult[code, purchase JSON, signature]. The store
 * behind AppBillingUtil is reached by reflection to feed it purchase updates directly.
 */
package com.zensavio.gpublib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Collections;

import nativecalls.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The Play Store is not on this host: the store stays closed, as for an unpaid user. */
@RunWith(RobolectricTestRunner.class)
public class AppBillingUtilTest {
    /**
     * purchaseState 0; sent with the signature "sig" throughout.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_100\",\"purchaseState\":0,\"purchaseToken\":\"tok\"}";

    @Before
    public void start() throws Exception {
        NativeCalls.launch();
        NativeCalls.await("storeResult");
        NativeCalls.clear();
    }

    private static GRStoreKit store() {
        // Reads the private static field mStore, which is null once destruction has run.
        return ReflectionHelpers.getStaticField(AppBillingUtil.class, "mStore");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void buyOnAClosedStoreFails() {
        AppBillingUtil.startPurchase("gem_100");
        // A closed store answers a purchase at once with code 9 and no purchase data.
        assertEquals("[storeResult[9, null, null]]", NativeCalls.all().toString());
    }

    @Test
    public void purchaseUpdatesReachTheGame() throws Exception {
        store().onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(new Purchase(PURCHASE, "sig")));
        store().onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        store().onPurchasesUpdated(result(BillingResponseCode.ITEM_UNAVAILABLE), null);
        // OK with one purchase gives 1 with its JSON and signature, USER_CANCELED gives 3 and
        // ITEM_UNAVAILABLE gives 4, the last two without purchase data.
        assertEquals("[storeResult[1, " + PURCHASE + ", sig], storeResult[3, null, null], storeResult[4, null, null]]",
                NativeCalls.all().toString());
    }

    @Test
    public void consumeErrors() throws Exception {
        AppBillingUtil.consumeProduct(PURCHASE, "sig");
        AppBillingUtil.consumeProduct("not json", "sig");
        // The consume results are queued on the main looper; idle delivers them, and a valid and
        // an unparsable purchase both give 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[consumeResult[1], consumeResult[1]]", NativeCalls.all().toString());
    }

    @Test
    public void resumeOnAClosedStoreFindsNothingUnfinished() throws Exception {
        AppBillingUtil.resumeUnfinishedPurchase();
        assertEquals("checkUnfinishedPurchaseResult[0, null, null]", NativeCalls.await("checkUnfinished"));
    }

    @Test
    public void closeLeavesNoStore() {
        AppBillingUtil.destruction();
        assertNull(store());
        AppBillingUtil.resumeUnfinishedPurchase();
        AppBillingUtil.consumeProduct(PURCHASE, "sig");
        shadowOf(Looper.getMainLooper()).idle();
        // After destruction neither resume nor consume reaches the game, and billing no longer
        // claims its own request code, so AppActivity would pass that result to the superclass.
        assertEquals("[]", NativeCalls.all().toString());
        assertFalse(AppBillingUtil.handleActivityResult(GRStoreKit.RC_REQUEST, -1, null));
    }
}
