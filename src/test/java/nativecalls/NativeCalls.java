package nativecalls;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zensavio.gpublib.GRStoreKit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records the calls the Java side makes into the game's native side, which is not here.
 */
public class NativeCalls {
    private static final List<String> calls = new ArrayList<>();

    static synchronized void record(String name, Object... args) {
        calls.add(name + Arrays.deepToString(args));
        NativeCalls.class.notifyAll();
    }

    public static synchronized void clear() {
        calls.clear();
    }

    public static synchronized List<String> all() {
        return new ArrayList<>(calls);
    }

    /** Waits, running the main looper, until a call starting with prefix was made; returns it. */
    public static String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (NativeCalls.class) {
                for (String call : calls) {
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
                NativeCalls.class.wait(20);
            }
        }
        throw new AssertionError("no native call " + prefix + " in " + all());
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
}
