/*
 * A WebView whose back key steps back through page history when it can. Otherwise the back key,
 * and every other key, is passed to the Cocos2d-x GL surface view singleton, and that view's
 * return value decides whether the key counts as handled.
 */
package com.zensavio.gpublib;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GpubWebView extends WebView {

    public GpubWebView(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canGoBack()) {
                goBack();
            } else {
                return Cocos2dxGLSurfaceView.getInstance().onKeyDown(keyCode, event);
            }
            return true;
        }
        return Cocos2dxGLSurfaceView.getInstance().onKeyDown(keyCode, event);
    }
}
