/*
 * Replaces the game's native entry points with Robolectric shadows that record each call as a
 * "name[args]" string in one shared list. Tests start the app with launch or start, then wait with
 * until or await: these drain the main looper and poll the list under the class lock. Every access
 * to the list is synchronized on NativeCalls.class. When a shadow records a call, record's
 * notifyAll wakes a waiting until early instead of leaving it to sit out its 20 ms wait.
 */
package nativecalls;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import android.view.KeyEvent;

import com.zensavio.gpublib.EventDispatcherUtil;
import com.zensavio.gpublib.GRStoreKit;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.zensavio.gpublib.MailNativeListener;
import com.zensavio.nadeshiko.android.AddressViewActivity;
import com.zensavio.nadeshiko.android.AppLovinInterface;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.cocos2dx.OmotenashiCocos2dx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Records the calls the Java side makes into the game's native side, which is not here.
 */
public class NativeCalls {
    /**
     * Guarded by the NativeCalls.class lock, since the shadows record from the main, GL and
     * background threads.
     */
    private static final List<String> calls = new ArrayList<>();

    static synchronized void record(String name, Object... args) {
        // deepToString prints array arguments element by element; for example,
        // record("consumeResult", 0) stores "consumeResult[0]", and an AdInfo[] shows each
        // element.
        calls.add(name + Arrays.deepToString(args));
        // Wakes any until() sleeping in wait(20), so it re-checks its condition at once.
        NativeCalls.class.notifyAll();
    }

    public static synchronized void clear() {
        calls.clear();
    }

    public static synchronized List<String> all() {
        // Returns a copy, so callers never iterate the list while a shadow on another thread
        // appends to it.
        return new ArrayList<>(calls);
    }

    /** Starts the app as Android does: its launcher activity. */
    public static AppActivity launch() {
        return start().get();
    }

    /** Starts the app as launch() does and hands back its controller. */
    public static ActivityController<AppActivity> start() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the package's own launch intent, so AppActivity receives the same intent as from
        // the launcher; setup() then runs create, start, resume and visible.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(AppActivity.class, intent).setup();
    }

    /** Waits, running the main looper, until condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline of 15 s for the whole wait.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs outside the lock, so main-looper work that records calls can take the lock
            // itself.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (NativeCalls.class) {
                if (condition.getAsBoolean()) {
                    return;
                }
                // wait releases the lock so record() can append and notify; it returns after a
                // notify or at most 20 ms.
                NativeCalls.class.wait(20);
            }
        }
        // The failure message lists every recorded call, to show what did happen.
        throw new AssertionError("condition not met; native calls: " + all());
    }

    /** Waits until a native call starting with prefix was made; returns it. */
    public static String await(String prefix) throws InterruptedException {
        // find returns the first match in recording order, so callers clear the list first if an
        // older match could exist.
        until(() -> find(prefix) != null);
        return find(prefix);
    }

    private static synchronized String find(String prefix) {
        for (String call : calls) {
            if (call.startsWith(prefix)) {
                return call;
            }
        }
        return null;
    }

    @Implements(GRStoreKit.class)
    public static class ShadowGRStoreKit {
        @Implementation
        protected static void storeResult(int state, String info, String signature) {
            record("storeResult", state, info, signature);
        }

        @Implementation
        protected static void consumeResult(int state) {
            record("consumeResult", state);
        }

        @Implementation
        protected static void checkUnfinishedPurchaseResult(int state, String info, String signature) {
            record("checkUnfinishedPurchaseResult", state, info, signature);
        }
    }

    @Implements(OmotenashiCocos2dx.class)
    public static class ShadowOmotenashiCocos2dx {
        @Implementation
        protected static void nativeAdApiCallback(AdInfo[] adArrayInfo, long privatePtr) {
            // The thread name is recorded so tests can check which thread delivered the callback.
            record("nativeAdApiCallback", adArrayInfo, privatePtr, Thread.currentThread().getName());
        }
    }

    @Implements(MailNativeListener.class)
    public static class ShadowMailNativeListener {
        @Implementation
        protected void pressedSend(String text) {
            record("pressedSend", text);
        }

        @Implementation
        protected void pressedCancel() {
            record("pressedCancel");
        }
    }

    @Implements(EventDispatcherUtil.class)
    public static class ShadowEventDispatcherUtil {
        @Implementation
        protected static void dispatchEvent(String event) {
            // The thread name is recorded here for the same check as in the ad callback.
            record("dispatchEvent", event, Thread.currentThread().getName());
        }
    }

    /** The engine's key handling, where the game hears the key. */
    @Implements(Cocos2dxGLSurfaceView.class)
    public static class ShadowCocos2dxGLSurfaceView extends ShadowGLSurfaceView {
        @Implementation
        protected boolean onKeyDown(int keyCode, KeyEvent event) {
            record("engineKeyDown", keyCode);
            // Returning true reports the key as handled, as the engine view would.
            return true;
        }
    }

    @Implements(AddressViewActivity.class)
    public static class ShadowAddressViewActivity extends ShadowActivity {
        @Implementation
        protected static void updateAdressList(String name, String mailaddress) {
            record("updateAdressList", name, mailaddress);
        }
    }

    @Implements(AppLovinInterface.class)
    public static class ShadowAppLovinInterface {
        @Implementation
        protected static void hideCallback() {
            record("hideCallback");
        }

        @Implementation
        protected static void userRewardCallback() {
            record("userRewardCallback");
        }
    }

    /** The ad service is not here: a load is recorded and goes nowhere. */
    @Implements(MaxRewardedAd.class)
    public static class ShadowMaxRewardedAd {
        @Implementation
        protected void loadAd() {
            // Only recorded: no load result or callback follows.
            record("loadAd");
        }
    }
}
