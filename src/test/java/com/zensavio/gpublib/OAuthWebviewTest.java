/*
 * Checks that OAuthWebview.openWebview opens the URL in a browser that offers a custom tabs
 * service, and tells the game through NativeCalls when no such browser exists. The first test
 * registers one package holding both a view activity for http and https and a custom tabs
 * connection service. The second registers nothing.
 */
package com.zensavio.gpublib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.browser.customtabs.CustomTabsService;

import nativecalls.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class OAuthWebviewTest {
    private static final String URL = "https://auth.example.jp/oauth/authorize?client_id=akaseka";

    @Test
    public void opensTheCustomTabOfABrowserThatOffersIt() throws Exception {
        Activity activity = NativeCalls.launch();
        NativeCalls.clear();
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        // The view filter and the tabs service sit in one package, and that package is what the
        // started intent is expected to name.
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));

        OAuthWebview.openWebview(URL);

        // The started intent is pinned to the browser package and carries the URL unchanged, and
        // nothing goes to the game.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.browser", intent.getPackage());
        assertEquals(URL, intent.getDataString());
        assertEquals("[]", NativeCalls.all().toString());
    }

    @Test
    public void withoutSuchABrowserTellsTheGame() throws Exception {
        Activity activity = NativeCalls.launch();
        NativeCalls.clear();

        OAuthWebview.openWebview(URL);

        assertNull(shadowOf(activity).getNextStartedActivity());
        // Only the event name is checked; the rest of the dispatched arguments is left open.
        assertTrue(NativeCalls.all().toString().startsWith("[dispatchEvent[NOTFOUND_INTEGRATE_MODULE, "));
    }
}
