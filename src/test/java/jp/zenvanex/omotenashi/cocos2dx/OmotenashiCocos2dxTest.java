/*
 * Drives the OmotenashiCocos2dx bridge end to end against a local HTTP server that is started once
 * for the class and answers from files in stubs/stubserver/data. Each test relaunches the app and
 * wipes the install id and viewer id, so the first conversion call has to go to /Install. Requests
 * leave on background threads. Tests therefore note a path's request count first, then poll with
 * received() until the expected count arrives, indexing from the noted count because the server
 * keeps requests from earlier tests. assertNothingSent proves that a call sent nothing by
 * comparing the AsyncTask pool's task count.
 */
package jp.zenvanex.omotenashi.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import jp.zenvanex.omotenashi.common.RetryQueue;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.conf.DefaultConfig;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.id.SharedPreferencesInstallIdManager;

import nativecalls.NativeCalls;

import org.cocos2dx.cpp.AppActivity;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubserver.OmotenashiApiServer;
import stubserver.StubServer.Request;

@RunWith(RobolectricTestRunner.class)
public class OmotenashiCocos2dxTest {
    /**
     * Relative path, resolved against the test run's working directory; the ad test compares
     * cached images against files here.
     */
    private static final File DATA = new File("stubs/stubserver/data");
    private static OmotenashiApiServer server;
    /**
     * AsyncTask's shared executor; assertNothingSent treats an unchanged task count on it as no
     * request having been queued.
     */
    private static final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    private AppActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for the whole class; the timeout test replaces it on the same port.
        server = new OmotenashiApiServer(OmotenashiApiServer.DEFAULT_PORT, DATA);
    }

    @AfterClass
    public static void stopServer() {
        // Stops whatever instance the field holds last, including the one the timeout test
        // rebuilt.
        server.stop();
    }

    /** Each test starts as a new install, no install id, no viewer id, in an app that targets a current Android. */
    @Before
    public void startApp() {
        activity = NativeCalls.launch();
        // Set on the live ApplicationInfo after launch, so code that reads targetSdkVersion at
        // call time sees 34.
        activity.getApplicationInfo().targetSdkVersion = 34;
        // A fixed ANDROID_ID, so the /Install request's ANDROID_ID field can be checked against
        // it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        new SharedPreferencesInstallIdManager(activity).delete();
        // Together with the line above this clears both stored ids, so the next conversion starts
        // from scratch.
        OmotenashiCocos2dx.deleteAppViewerId();
    }

    /**
     * Waits up to NativeCalls.until's 15 s, draining the main looper, until at least count
     * requests for path have arrived, then returns the whole list; callers index from their
     * earlier count.
     */
    private static List<Request> received(String path, int count) throws Exception {
        NativeCalls.until(() -> server.received(path).size() >= count);
        return server.received(path);
    }

    /**
     * Waits until the install id manager reports getStatus() true, which the callers take to mean
     * the conversion finished, and then returns the install id the bridge reports.
     */
    private String convert(String viewerId) throws Exception {
        OmotenashiCocos2dx.omoteSendConversion(viewerId);
        NativeCalls.until(() -> new SharedPreferencesInstallIdManager(activity).getStatus());
        return OmotenashiCocos2dx.omoteGetInstallId();
    }

    /**
     * Draining the main looper lets any work the call posted there reach the pool before the
     * second count; an equal count then means no task was queued.
     */
    private void assertNothingSent(Runnable call) {
        long tasks = pool.getTaskCount();
        call.run();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(tasks, pool.getTaskCount());
    }

    @Test
    public void conversionGetsTheInstallIdOnce() throws Exception {
        int before = server.received("/Install").size();
        String installId = convert("viewer-1");

        Request install = received("/Install", before + 1).get(before);
        assertEquals("viewer-1", install.form.get("APP_VIEWER_ID"));
        // The viewer id must travel both in the form body and in the query string.
        assertEquals("viewer-1", install.query.get("APP_VIEWER_ID"));
        assertEquals("9774d56d682e549c", install.form.get("ANDROID_ID"));
        assertTrue(installId, installId.matches("install-\\d{6}"));

        // A second conversion with the same viewer id must queue no request and leave the install
        // id unchanged.
        assertNothingSent(() -> OmotenashiCocos2dx.omoteSendConversion("viewer-1"));
        assertEquals(installId, OmotenashiCocos2dx.omoteGetInstallId());
    }

    @Test
    public void sessionWaitsForConversionThenCarriesTheIds() throws Exception {
        int before = server.received("/Session").size();
        // The session is requested before any conversion; its request must still carry the install
        // id that the later conversion produced, so the session waits for it.
        OmotenashiCocos2dx.omoteSendSession();
        String installId = convert("viewer-2");

        Request session = received("/Session", before + 1).get(before);
        assertEquals(installId, session.headers.get("Install-id"));
        assertEquals("viewer-2", session.headers.get("App-viewer-id"));
        assertEquals("1001", session.headers.get("App-id"));
        assertEquals("production", session.headers.get("Environment-mode"));
        assertEquals("2.47.0", session.headers.get("App-version"));
        assertEquals(installId, session.query.get("INSTALL_ID"));
        assertEquals("YOUR_AUTH_VALUE", session.form.get("ID"));
    }

    @Test
    public void ltvSendsItsParameters() throws Exception {
        int before = server.received("/MeasurementLTV").size();
        OmotenashiCocos2dx.omoteAddParameter("item", "gem_pack");
        // Each LTV call must carry only the parameter added just before it, giving "12 gem_pack"
        // and "13 stamina"; a Set is used because the two requests may arrive in either order.
        OmotenashiCocos2dx.omoteSendLtv(12);
        OmotenashiCocos2dx.omoteAddParameter("item", "stamina");
        OmotenashiCocos2dx.omoteSendLtv(13);
        // Both LTV calls are made before conversion and only reach the server after it.
        convert("viewer-3");

        Set<String> sent = new HashSet<>();
        for (Request ltv : received("/MeasurementLTV", before + 2).subList(before, before + 2)) {
            sent.add(ltv.form.get("LTV_PARAM_ID") + " " + ltv.form.get("item"));
        }
        assertEquals(new HashSet<>(Arrays.asList("12 gem_pack", "13 stamina")), sent);
    }

    @Test
    public void missingIdsAndMetaDataFallBack() throws Exception {
        // With a null ANDROID_ID and a null viewer id, both fields arrive as empty strings.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        int before = server.received("/Install").size();
        convert(null);
        Request install = received("/Install", before + 1).get(before);
        assertEquals("", install.form.get("APP_VIEWER_ID"));
        assertEquals("", install.form.get("ANDROID_ID"));

        // An app without meta-data gets the fallback values.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        // DefaultConfig caches what it read; clearing the cache forces a re-read of the now-null
        // meta-data, and the finally clears it again so later tests re-read the real meta-data.
        ReflectionHelpers.setStaticField(DefaultConfig.class, "cachedInfo", null);
        try {
            assertEquals("1000", ConfigManager.getDefaultConfig(activity).get("HTTP_SO_TIMEOUT"));
        } finally {
            ReflectionHelpers.setStaticField(DefaultConfig.class, "cachedInfo", null);
        }
    }

    @Test
    public void eventsAndPushEvents() throws Exception {
        convert("viewer-4");
        int before = server.received("/MeasurementEvent").size();
        // Arguments map in order to EVENT_ID, ACTION, LABEL, ORDER_ID, SKU, ITEM_NAME, PRICE and
        // QUANTITY; the price 120 is sent as "120.0", and with the last argument null the CURRENCY
        // field is JPY.
        OmotenashiCocos2dx.omoteSendEvent(7, "battle", "home", "device", "win", "stage-3", 120, 3, null);
        Request event = received("/MeasurementEvent", before + 1).get(before);
        assertEquals("7", event.form.get("EVENT_ID"));
        assertEquals("battle", event.form.get("ACTION"));
        assertEquals("home", event.form.get("LABEL"));
        assertEquals("device", event.form.get("ORDER_ID"));
        assertEquals("win", event.form.get("SKU"));
        assertEquals("stage-3", event.form.get("ITEM_NAME"));
        assertEquals("120.0", event.form.get("PRICE"));
        assertEquals("3", event.form.get("QUANTITY"));
        assertEquals("JPY", event.form.get("CURRENCY"));

        // A launch from a notification is sent as event 10001, with the push id as LABEL and the
        // message as ITEM_NAME.
        OmotenashiCocos2dx.sendLaunchFromNotification("push-1", "hello", null);
        event = received("/MeasurementEvent", before + 2).get(before + 1);
        assertEquals("10001", event.form.get("EVENT_ID"));
        assertEquals("push-1", event.form.get("LABEL"));
        assertEquals("hello", event.form.get("ITEM_NAME"));

        // No push user id stored yet: neither sends anything.
        assertNothingSent(() -> OmotenashiCocos2dx.sendUidAndToken("token-1"));
        assertNothingSent(() -> OmotenashiCocos2dx.sendIsEnablePush(true));

        // The push user id is looked up under "userId" in this preferences file; commit() writes
        // synchronously, so the next call already sees it.
        activity.getSharedPreferences("com_unicon_ltd_konect_sdk_push", 0).edit().putString("userId", "user-9").commit();
        OmotenashiCocos2dx.sendUidAndToken("token-1");
        event = received("/MeasurementEvent", before + 3).get(before + 2);
        assertEquals("10002", event.form.get("EVENT_ID"));
        assertEquals("user-9", event.form.get("LABEL"));
        assertEquals("token-1", event.form.get("ITEM_NAME"));
        // false is sent as "OFF" in event 10003.
        OmotenashiCocos2dx.sendIsEnablePush(false);
        event = received("/MeasurementEvent", before + 4).get(before + 3);
        assertEquals("10003", event.form.get("EVENT_ID"));
        assertEquals("OFF", event.form.get("ITEM_NAME"));
    }

    @Test
    public void showAdCachesTheImagesAndCallsTheGameOnItsThread() throws Exception {
        // Clears earlier records so that await returns this ad's callback rather than one from an
        // earlier call.
        NativeCalls.clear();
        OmotenashiCocos2dx.omoteShowAd("BANNER", "TOP_CENTER", 3, 42L);

        String callback = NativeCalls.await("nativeAdApiCallback");
        // The record is deepToString of [ads, pointer, thread name]: ads 101 and 102 must be in it
        // and 201 must not, while the ending shows the pointer 42 came back unchanged and the
        // callback ran on the engine's GL thread.
        assertTrue(callback, callback.contains("ID = 101") && callback.contains("ID = 102") && !callback.contains("ID = 201"));
        assertTrue(callback, callback.endsWith(", 42, GLThread]"));
        // Takes the newest /Ad request, since the list keeps earlier tests' requests.
        Request ad = server.received("/Ad").get(server.received("/Ad").size() - 1);
        assertEquals("BANNER", ad.form.get("AD_TYPE"));
        assertEquals("TOP_CENTER", ad.form.get("POSITION"));
        assertEquals("3", ad.form.get("SHOW_ID"));
        for (String image : new String[] {"banner-101.png", "banner-102.png"}) {
            // omoteGetFileFullPath maps an image URL to its cache file; equal byte lengths show
            // each image was downloaded in full.
            File cached = new File(OmotenashiCocos2dx.omoteGetFileFullPath(server.baseUrl() + "/images/" + image));
            assertEquals(new File(DATA, image).length(), cached.length());
        }
    }

    @Test
    public void measurementAdOpensTheRedirect() throws Exception {
        OmotenashiCocos2dx.omoteMeasurementAd(201);

        // The redirect opens asynchronously, so the test waits until an activity start has been
        // recorded.
        NativeCalls.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://akaseka.example.jp/campaign/201", intent.getDataString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void viewerIdDeleteAndAdHeight() throws Exception {
        convert("viewer-7");
        assertEquals("viewer-7", AppViewerIdManager.getInstance(activity).getAppViewerId());
        OmotenashiCocos2dx.deleteAppViewerId();
        assertEquals("", AppViewerIdManager.getInstance(activity).getAppViewerId());

        // The expected 200 holds for the xhdpi density this test is configured with.
        assertEquals(200, OmotenashiCocos2dx.omoteGetAdHeight());
    }

    @Test
    public void timedOutRequestIsRetriedAfterTheNextSuccess() throws Exception {
        convert("viewer-8");
        RetryQueue queue = RetryQueue.getInstance(activity);
        server.stop();
        // A bare socket on the server's port accepts connections (backlog 50) but never answers,
        // so the session request times out and lands in RetryQueue.
        try (ServerSocket silent = new ServerSocket(OmotenashiApiServer.DEFAULT_PORT, 50, InetAddress.getLoopbackAddress())) {
            OmotenashiCocos2dx.omoteSendSession();
            NativeCalls.until(() -> queue.count() == 1);
        } finally {
            // Rebuilt in finally so later tests have a server even if the wait fails; reassigning
            // the static field also lets stopServer stop this new instance.
            server = new OmotenashiApiServer(OmotenashiApiServer.DEFAULT_PORT, DATA);
        }

        // This session succeeds, and the queued one is resent after it: the new request carries
        // Retry-count 0, the resend carries 1, and the queue ends up empty.
        OmotenashiCocos2dx.omoteSendSession();
        List<Request> sessions = received("/Session", 2);
        assertEquals("0", sessions.get(0).headers.get("Retry-count"));
        assertEquals("1", sessions.get(1).headers.get("Retry-count"));
        assertEquals("1", sessions.get(1).query.get("RETRY_COUNT"));
        assertEquals(0, queue.count());
    }
}
