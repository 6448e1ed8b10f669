/*
 * Exercises WebViewManager, which shows a WebView in the activity, by reading the view's shadow.
 * show launches and clears the records, resets the static activity, displays a 300 by 400 view at
 * (10, 20), runs the main looper and then reads the private m_webView, so each test begins with a
 * view on screen. Manager calls are followed by idle before the view is checked, so work they post
 * to the main thread has run.
 */
package com.zensavio.gpublib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import nativecalls.NativeCalls;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewManagerTest {
    private Activity activity;
    private WebViewManager manager;
    private WebView webView;

    @Before
    public void show() {
        activity = NativeCalls.launch();
        NativeCalls.clear();
        manager = (WebViewManager) WebViewManager.getJavaActivity();
        // WebViewManager takes the activity once per process; each test here is a new app start.
        ReflectionHelpers.setStaticField(WebViewManager.class, "act", activity);
        manager.displayWebView(10, 20, 300, 400);
        shadowOf(Looper.getMainLooper()).idle();
        webView = ReflectionHelpers.getField(manager, "m_webView");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showLoadAndFinish() throws Exception {
        // The four arguments map to the left margin, top margin, width and height inside a
        // LinearLayout parent.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(400, params.height);
        assertTrue(webView.getParent() instanceof LinearLayout);

        manager.updateURL("https://akaseka.example.jp/news");
        idle();
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://akaseka.example.jp/news", shadow.getLastLoadedUrl());
        manager.loadHTMLString("<p>お知らせ</p>");
        idle();
        assertEquals("<p>お知らせ</p>", shadow.getLastLoadDataWithBaseURL().data);

        // Finishing a page is expected to load a javascript: URL that calls back through the
        // interface named JSI.
        shadow.getWebViewClient().onPageFinished(webView, "https://akaseka.example.jp/news");
        idle();
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:window.JSI.webViewDidFinishLoad("));
        ((WebViewManager.JavaScriptInterface) shadow.getJavascriptInterface("JSI")).webViewDidFinishLoad("<head><p>news</p></head>");
        // The interface call dispatches the event on the GLThread and stores the HTML that getHtml
        // returns, while getUrl returns the finished page's URL.
        assertEquals("dispatchEvent[webViewDidFinishLoad, GLThread]", NativeCalls.await("dispatchEvent"));
        assertEquals("https://akaseka.example.jp/news", manager.getUrl());
        assertEquals("<head><p>news</p></head>", manager.getHtml());

        // Error code -2 with a host lookup message. await gets the longer text so it matches the
        // error record and not the earlier finish record.
        shadow.getWebViewClient().onReceivedError(webView, -2, "host lookup", "https://x.example.jp/");
        assertEquals("dispatchEvent[webViewReceivedError, GLThread]", NativeCalls.await("dispatchEvent[webViewReceivedError"));
    }

    @Test
    public void moveColourScrollAndRemove() {
        manager.moveWindow(1, 2, 3, 4);
        // Channels run from 0 to 1, so (1, 0, 0, 1) is expected to give opaque red.
        manager.setBackgroundColor(1f, 0f, 0f, 1f);
        manager.setScrollEnabled(false);
        idle();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(1, params.leftMargin);
        assertEquals(2, params.topMargin);
        assertEquals(3, params.width);
        assertEquals(4, params.height);
        assertEquals(Color.RED, shadowOf(webView).getBackgroundColor());
        // Turning scrolling off clears both the scroll container flag and scrollbar fading.
        assertFalse(webView.isScrollContainer());
        assertFalse(webView.isScrollbarFadingEnabled());

        LinearLayout layout = (LinearLayout) webView.getParent();
        // The layout is taken first because removal detaches the view from it and then destroys
        // the view.
        manager.removeWebView();
        idle();
        assertEquals(-1, layout.indexOfChild(webView));
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void cookiesSetAndRemoved() {
        CookieManager cookies = CookieManager.getInstance();
        manager.setCookie("https://akaseka.example.jp", "session=abc");
        idle();
        assertEquals("session=abc", cookies.getCookie("https://akaseka.example.jp"));
        manager.removeCookie("https://akaseka.example.jp");
        idle();
        // removeCookie empties the value but keeps the name, and removeSessionCookie then drops it
        // because it has no expiry.
        assertEquals("session=", cookies.getCookie("https://akaseka.example.jp"));
        manager.removeSessionCookie();
        idle();
        assertNull(cookies.getCookie("https://akaseka.example.jp"));

        // This cookie has an expiry, so removeAllCookie is what must drop it; both calls are
        // queued and run in order on the next idle.
        manager.setCookie("https://akaseka.example.jp", "user=1; expires=Fri, 31 Dec 2100 23:59:59 GMT");
        manager.removeAllCookie();
        idle();
        assertNull(cookies.getCookie("https://akaseka.example.jp"));
    }

    @Test
    public void linkHandling() {
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // mailto links leave the page as a SENDTO intent and the load is cancelled.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@example.jp"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.jp", mail.getDataString());

        // A URL with _native=true stays in the WebView, and any other web link opens outside until
        // setOpenLinkInWebView(true) is set.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://akaseka.example.jp/game?_native=true"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://akaseka.example.jp/help"));
        assertEquals("https://akaseka.example.jp/help", shadowOf(activity).getNextStartedActivity().getDataString());

        manager.setOpenLinkInWebView(true);
        idle();
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://akaseka.example.jp/help"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // urlScheme joins the scheme and the path into one URI and starts it.
        assertTrue(WebViewManager.urlScheme("line://", "msg/text/hello"));
        assertEquals("line://msg/text/hello", shadowOf(activity).getNextStartedActivity().getDataString());

        // With no app for a link, the page and the game go on.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so
        // these calls pass only if the manager absorbs that.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@example.jp"));
        WebViewManager.launchUrl("akaseka-guide://chapter/3");
    }

    @Test
    public void backGoesBackThenToTheEngine() {
        GpubWebView view = new GpubWebView(activity);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(view).setCanGoBack(true);
        // With history, back is consumed by going back one page and the engine hears nothing.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals("[]", NativeCalls.all().toString());

        shadowOf(view).setCanGoBack(false);
        // Without history, back goes to the engine as key code 4, and the goBack count stays at 1.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals("[engineKeyDown[4]]", NativeCalls.all().toString());
        // The engine's surface view is expected to sit in the activity's content view.
        assertSame(activity.findViewById(android.R.id.content), Cocos2dxGLSurfaceView.getInstance().getParent());
    }
}
