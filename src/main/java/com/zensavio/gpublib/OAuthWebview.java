/*
 * Opens a URL in a Custom Tab, using the browser package that CustomTabsHelper picks. When no
 * package is found, it dispatches the event NOTFOUND_INTEGRATE_MODULE and launches nothing.
 */
package com.zensavio.gpublib;

import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import org.chromium.customtabsclient.shared.CustomTabsHelper;
import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;

public class OAuthWebview {

    static public void openWebview(String url) {
        Cocos2dxActivity act = (Cocos2dxActivity)AppActivity.getActivity();
        String packageName = CustomTabsHelper.getPackageNameToUse(act);
        if (packageName == null) {
            EventDispatcherUtil.dispatchEvent("NOTFOUND_INTEGRATE_MODULE");
        } else {
            CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
            // Setting the package makes the intent resolve only to the chosen browser.
            intent.intent.setPackage(packageName);
            intent.launchUrl(act, Uri.parse(url));
        }
    }
}
