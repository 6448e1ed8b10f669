/*
 * Runs VideoAdLoader against a local stub server that serves the files under DATA: a load stores
 * the served video byte for byte, a wrong key fails with 401, a cancelled load calls back nothing,
 * and deleteCacheFor removes only the directory of the ad it is given. The server lives for the
 * whole class, while each test makes a new loader.
 */
package app.nativevideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.api.ApiException;
import app.callback.AdLoadCallback;
import app.model.AdResponse;

import java.io.File;
import java.nio.file.Files;

import nativecalls.NativeCalls;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.VideoAdServer;

@RunWith(RobolectricTestRunner.class)
public class VideoAdLoaderTest {
    /**
     * The key the stub server accepts; "wrong-key" is refused with 401.
     */
    private static final String API_KEY = "3be1677cbd267ee268cfb874e5b0f67d";
    /**
     * Relative, so it resolves against the directory the tests run in.
     */
    private static final File DATA = new File("stubs/stubserver/data");
    private static VideoAdServer server;
    private VideoAdLoader loader;

    /** Keeps what the loader hands back, and on which thread. */
    static class Result implements AdLoadCallback<AdResponse> {
        /**
         * Volatile so the waiting loop in load sees what the callback thread wrote.
         */
        volatile AdResponse ad;
        volatile Throwable failure;
        volatile boolean onMain;

        @Override
        public void onSuccess(AdResponse ad) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            this.ad = ad;
        }

        @Override
        public void onFailure(Throwable e) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            failure = e;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new VideoAdServer(VideoAdServer.DEFAULT_PORT, DATA);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void start() {
        loader = new VideoAdLoader(NativeCalls.launch());
    }

    /**
     * Starts a load for spot 485500, waits until either callback has fired, and checks that it
     * fired on the main thread.
     */
    private Result load(String apiKey) throws Exception {
        Result result = new Result();
        loader.loadAd(485500, apiKey, result);
        NativeCalls.until(() -> result.ad != null || result.failure != null);
        assertTrue(result.onMain);
        return result;
    }

    @Test
    public void loadPutsTheVideoInTheCache() throws Exception {
        AdResponse ad = load(API_KEY).ad;
        assertEquals(server.baseUrl() + "/videos/sample-video.mp4", ad.getVideoUrl());
        // handleVideo names the cached file after the URL's last path segment.
        File video = new File(ad.getCacheDirectoryPath(), "sample-video.mp4");
        assertArrayEquals(Files.readAllBytes(new File(DATA, "sample-video.mp4").toPath()), Files.readAllBytes(video.toPath()));
        // Once the callback has run, the loader no longer reports a load in progress.
        assertFalse(loader.isLoading(false));
    }

    @Test
    public void wrongApiKeyFails() throws Exception {
        Result result = load("wrong-key");
        assertNull(result.ad);
        assertEquals(401, ((ApiException) result.failure).getStatusCode());
    }

    @Test
    public void cancelStopsTheLoad() throws Exception {
        Result result = new Result();
        loader.loadAd(485500, API_KEY, result);
        // Right after loadAd the load is in progress; after cancelLoad, isLoading(false) turns
        // false while isLoading(true) stays true.
        assertTrue(loader.isLoading(false));
        loader.cancelLoad();
        assertFalse(loader.isLoading(false));
        assertTrue(loader.isLoading(true));
        // Runs anything queued on the main looper, so a callback that was still pending would have
        // fired before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result.ad);
        assertNull(result.failure);
    }

    @Test
    public void deleteCacheFor() throws Exception {
        AdResponse ad = load(API_KEY).ad;
        File dir = new File(ad.getCacheDirectoryPath());
        // An ad built from empty JSON has no cache path, so this deletes nothing; only the loaded
        // ad's own path removes the directory.
        loader.deleteCacheFor(new AdResponse(new JSONObject()));
        assertTrue(dir.isDirectory());
        loader.deleteCacheFor(ad);
        assertFalse(dir.exists());
    }
}
