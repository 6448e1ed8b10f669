/*
 * Launches the app once and checks that AppActivity's startup wires up its bridges: the static
 * activity accessor, the notification channel, OmotenashiCocos2dx's static context and GL-thread
 * handler, and a store start-up reported through a recorded storeResult call. It then shows a web
 * view through WebViewManager and rotates the device, checking that the same activity instance and
 * web view survive the configuration change.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.zensavio.gpublib.WebViewManager;

import jp.zenvanex.omotenashi.cocos2dx.OmotenashiCocos2dx;

import nativecalls.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startJoinsTheBridges() throws Exception {
        // Clears earlier records so await finds the storeResult from this start.
        NativeCalls.clear();
        ActivityController<AppActivity> controller = NativeCalls.start();
        AppActivity activity = controller.get();

        assertSame(activity, AppActivity.getActivity());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("akaseka_channel"));
        // Read by reflection because the bridge keeps its context in a private static field.
        assertSame(activity, ReflectionHelpers.getStaticField(OmotenashiCocos2dx.class, "sharedContext"));
        OmotenashiCocos2dx.Cocos2dxThreadHandler handler =
                ReflectionHelpers.getStaticField(OmotenashiCocos2dx.class, "cocosHander");
        assertSame(activity, handler.getBehindActivity());
        // The store was opened: with no Play Store here, billing is unavailable and the game hears so.
        String store = NativeCalls.await("storeResult");
        assertEquals("storeResult[4, null, null]", store);
        System.out.println("Started " + activity + ": notification channel akaseka_channel, omotenashi context "
                + activity.getPackageName() + " with the GL-thread handler, store opened (" + store + ")");

        // Turning the device keeps the game's activity and the web view it shows.
        WebViewManager manager = (WebViewManager) WebViewManager.getJavaActivity();
        // WebViewManager takes the activity once per process; each test here is a new app start.
        ReflectionHelpers.setStaticField(WebViewManager.class, "act", activity);
        // The main looper is drained right after, so any view work this call posted there runs
        // before the rotation.
        manager.displayWebView(10, 20, 300, 200);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric recreates the activity unless its manifest declares that it handles the
        // change; the same instance afterwards shows AppActivity handles orientation changes
        // itself.
        controller.configurationChange(landscape);

        assertSame(activity, controller.get());
        assertFalse(activity.isDestroyed());
        // The web view is a private field, read by reflection; its context and visibility show it
        // was kept across the rotation.
        WebView webView = ReflectionHelpers.getField(manager, "m_webView");
        assertSame(activity, webView.getContext());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
