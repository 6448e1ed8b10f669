/*
 * Tests VastAd parsing and error codes, its macro, ad type and offset helpers, error-event sending
 * through VastErrorHandler, and NetUtils and BitmapCache. Documents are built from string pieces:
 * vast wraps a linear creative and COMPANION in one InLine ad of a given version, and LINEAR
 * carries a <MEDIA> marker that each case replaces with MEDIA, with another MediaFiles block, or
 * with nothing.
 */
package app.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import app.image.BitmapCache;
import app.util.NetUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VastAdTest {
    /**
     * Its timed values feed the offset assertions: skipOffset 00:00:05 reads as 5 seconds and the
     * progress offset 00:01:30 as 90. <MEDIA> is not a VAST element, only the marker the tests
     * replace.
     */
    private static final String LINEAR = "<Linear skipOffset=\"00:00:05\"><Duration>00:00:30</Duration>"
            + "<TrackingEvents><Tracking event=\"pause\">https://t.example.jp/pause</Tracking>"
            + "<Tracking event=\"skip\">https://t.example.jp/skip</Tracking>"
            + "<Tracking event=\"complete\">https://t.example.jp/complete</Tracking>"
            + "<Tracking event=\"progress\" offset=\"00:01:30\">https://t.example.jp/progress</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>https://ad.example.jp/lp</ClickThrough>"
            + "<ClickTracking>https://t.example.jp/click</ClickTracking></VideoClicks>"
            + "<MEDIA><Icons><Icon><IconClicks><IconClickThrough>https://ad.example.jp/icon</IconClickThrough></IconClicks></Icon></Icons>"
            + "</Linear>";
    private static final String MEDIA = "<MediaFiles><MediaFile type=\"video/mp4\">https://cdn.example.jp/ad.mp4</MediaFile></MediaFiles>";
    /**
     * The second creative supplies iframeResource, companionTracking, companionClickThrough and
     * companionClickTracking.
     */
    private static final String COMPANION = "<Creative sequence=\"2\"><CompanionAds><Companion width=\"300\" height=\"250\">"
            + "<IFrameResource>https://ad.example.jp/iframe</IFrameResource>"
            + "<TrackingEvents><Tracking event=\"creativeView\">https://t.example.jp/companion</Tracking></TrackingEvents>"
            + "<CompanionClickThrough>https://ad.example.jp/companion</CompanionClickThrough>"
            + "<CompanionClickTracking>https://t.example.jp/companion-click</CompanionClickTracking>"
            + "</Companion></CompanionAds></Creative>";

    /**
     * The Error URL keeps its [ERRORCODE] macro, and VastAd stores it unreplaced.
     */
    private static String vast(String version, String linear) {
        return "<VAST version=\"" + version + "\"><Ad id=\"1\"><InLine><AdSystem>akaseka</AdSystem>"
                + "<AdTitle>茜さす</AdTitle><Advertiser>Zensavio</Advertiser><Description>新章</Description>"
                + "<Error>https://t.example.jp/error?code=[ERRORCODE]</Error><Impression>https://t.example.jp/imp</Impression>"
                + "<Creatives><Creative sequence=\"1\">" + linear + "</Creative>" + COMPANION + "</Creatives></InLine></Ad></VAST>";
    }

    /**
     * Building the VastAd runs the checks; its error handler then holds the code of the outcome.
     */
    private static VastErrorCode error(String xml) {
        return new VastAd(xml).errorHandler.getErrorCode();
    }

    @Test
    public void fullInlineAdGivesEveryField() {
        VastAd ad = new VastAd(vast("3.0", LINEAR.replace("<MEDIA>", MEDIA)));
        assertEquals(VastErrorCode.NONE, ad.errorHandler.getErrorCode());
        assertEquals("https://cdn.example.jp/ad.mp4", ad.mediaFileUrl);
        assertEquals("https://ad.example.jp/lp", ad.clickThrough);
        assertEquals("https://ad.example.jp/icon", ad.iconClickThrough);
        assertEquals("https://ad.example.jp/companion", ad.companionClickThrough);
        assertEquals("https://ad.example.jp/iframe", ad.iframeResource);
        // 00:01:30 is 1*60 + 30 = 90 seconds.
        assertEquals(90, ad.progressOffset);
        assertEquals(5, ad.skipOffset);
        assertEquals("茜さす", ad.adTitle);
        assertEquals("Zensavio", ad.advertiser);
        assertEquals("新章", ad.description);
        assertEquals("https://t.example.jp/error?code=[ERRORCODE]", ad.error);
        assertEquals("https://t.example.jp/imp", ad.impression);
        assertEquals("https://t.example.jp/pause", ad.pauseTracking);
        assertEquals("https://t.example.jp/skip", ad.skipTracking);
        assertEquals("https://t.example.jp/complete", ad.completeTracking);
        assertEquals("https://t.example.jp/progress", ad.progressTracking);
        assertEquals("https://t.example.jp/click", ad.clickTracking);
        assertEquals("https://t.example.jp/companion-click", ad.companionClickTracking);
        assertEquals("https://t.example.jp/companion", ad.companionTracking);

        // Ad servers indent their documents: values come without the layout around them.
        ad = new VastAd(vast("3.0", LINEAR.replace("<MEDIA>", "<MediaFiles>\n  <MediaFile type=\"video/mp4\">\n"
                + "    <![CDATA[http://cdn.yz.test/matsuri.mp4]]>\n  </MediaFile>\n</MediaFiles>"))
                .replace("<AdTitle>茜さす</AdTitle>", "<AdTitle>\n  Natsu Matsuri\n </AdTitle>"));
        assertEquals(VastErrorCode.NONE, ad.errorHandler.getErrorCode());
        assertEquals("Natsu Matsuri", ad.adTitle);
        // The CDATA wrapper and the newlines and spaces around it are gone from the value.
        assertEquals("http://cdn.yz.test/matsuri.mp4", ad.mediaFileUrl);

        // Icons are optional, and a skip offset given as a percentage reads as none.
        ad = new VastAd(vast("3.0", LINEAR.replace("<MEDIA>", MEDIA).replaceAll("<Icons>.*</Icons>", "")
                .replace("00:00:05", "25%")));
        assertEquals(VastErrorCode.NONE, ad.errorHandler.getErrorCode());
        // An absent icon gives an empty string, not null; -1 below marks no skip offset.
        assertEquals("", ad.iconClickThrough);
        assertEquals(-1, ad.skipOffset);
    }

    @Test
    public void errorCodesOfTheFirstFailingCheck() {
        String linear = LINEAR.replace("<MEDIA>", MEDIA);
        // An unclosed document reports VAST_SCHEMA_VALIDATION_ERROR, not XML_PARSING_ERROR.
        assertEquals(VastErrorCode.VAST_SCHEMA_VALIDATION_ERROR, error("<VAST version=\"3.0\"><Ad>"));
        // Only the version differs from the document that parses cleanly, and 2.0 is refused with
        // its own code.
        assertEquals(VastErrorCode.VAST_VERSION_OF_RESPONSE_NOT_SUPPORTED, error(vast("2.0", linear)));
        // A root other than VAST gives UNDEFINED_ERROR.
        assertEquals(VastErrorCode.UNDEFINED_ERROR, error("<VMAP version=\"3.0\"/>"));
        // A VAST root with no Ad at all gives the no-ads code.
        assertEquals(VastErrorCode.NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS, error("<VAST version=\"3.0\"></VAST>"));
        // The first creative holds NonLinearAds instead of Linear.
        assertEquals(VastErrorCode.GENERAL_LINEAR_ERROR, error(vast("3.0", "<NonLinearAds/>")));
        // Removing the marker leaves a Linear without MediaFiles.
        assertEquals(VastErrorCode.FILE_NOT_FOUND, error(vast("3.0", LINEAR.replace("<MEDIA>", ""))));
        assertEquals(401, VastErrorCode.FILE_NOT_FOUND.getCode());
    }

    @Test
    public void macrosAdTypesAndOffsets() {
        // The named macro takes the value and [TIMESTAMP] is emptied.
        assertEquals("https://t.example.jp/e?c=303&t=", VastAd.replaceMacro(VastAd.VastMacro.ERRORCODE,
                "https://t.example.jp/e?c=[ERRORCODE]&t=[TIMESTAMP]", "303"));
        // With an empty value and no [ERRORCODE] present, the URL comes back unchanged,
        // [TIMESTAMP] included.
        assertEquals("u?[TIMESTAMP]", VastAd.replaceMacro(VastAd.VastMacro.ERRORCODE, "u?[TIMESTAMP]", ""));
        // [X] and [CACHEBUSTING] are dropped while [ERRORCODE] is kept:
        // a[X][ERRORCODE][CACHEBUSTING]b[X] becomes a[ERRORCODE]b.
        assertEquals("a[ERRORCODE]b", VastAd.stripUnknownMacros("a[X][ERRORCODE][CACHEBUSTING]b[X]"));
        assertSame(VastAd.AdType.MRAID, VastAd.parseAdType("MRAID"));
        try {
            // Lower-case "vast" is rejected with a JSONException.
            VastAd.parseAdType("vast");
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof JSONException);
        }
        // 1*3600 + 2*60 + 3 = 3723 seconds; an empty offset gives -1.
        assertEquals(3723, VastAd.parseOffsetSeconds("01:02:03"));
        assertEquals(-1, VastAd.parseOffsetSeconds(""));
    }

    @Test
    public void errorEventReachesTheTracker() throws Exception {
        // Hands the request line from the server thread to the test.
        BlockingQueue<String> tracked = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free loopback port, read back when the URL is built.
        HttpServer tracker = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tracker.createContext("/", exchange -> {
            tracked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // 204 with length -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        tracker.start();
        try {
            String url = "http://127.0.0.1:" + tracker.getAddress().getPort() + "/vast/error?code=[ERRORCODE]&ts=[TIMESTAMP]";
            VastErrorHandler.sendErrorEvent(RuntimeEnvironment.getApplication(), url, VastErrorCode.GENERAL_LINEAR_ERROR);
            // poll waits up to 10 seconds because the request arrives on another thread;
            // [ERRORCODE] becomes 400 and [TIMESTAMP] is emptied.
            assertEquals("GET /vast/error?code=400&ts=", tracked.poll(10, TimeUnit.SECONDS));
        } finally {
            tracker.stop(0);
        }
    }

    @Test
    public void netUtilsAndBitmapCache() {
        // The lower-case hex MD5 digest of "hello".
        assertEquals("5d41402abc4b2a76b9719d911017c592", NetUtils.md5("hello"));
        HashMap<String, String> query = new HashMap<>();
        query.put("spot", "1 2");
        // The new pair follows the existing query after &, and the space is encoded as %20.
        assertEquals("https://a.example.jp/x?k=1&spot=1%202", NetUtils.appendQueryParams("https://a.example.jp/x?k=1", query));
        assertEquals("UTF-8", NetUtils.utf8Charset().name());

        Bitmap first = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        BitmapCache.putBitmap("https://a.example.jp/1.png", first);
        // A second put for the same URL leaves the first bitmap in place.
        BitmapCache.putBitmap("https://a.example.jp/1.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertSame(first, BitmapCache.getBitmap("https://a.example.jp/1.png"));
        first.recycle();
        // Once recycled, the cached bitmap is no longer returned.
        assertNull(BitmapCache.getBitmap("https://a.example.jp/1.png"));
    }
}
