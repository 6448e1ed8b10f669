/*
 * Manages one in-app WebView laid over the Cocos2d-x activity, along with the calls that steer it.
 * Loading the class creates the singleton, and init attaches a full-screen LinearLayout to the
 * activity. displayWebView must run before any method that uses m_webView, because it creates that
 * view inside the layout. View work is posted to the UI thread. Load-finish and error notices
 * return to the game through EventDispatcherUtil on the GL thread. After each page load, the page
 * HTML comes back through the JSI JavaScript bridge into m_htmlSource.
 */
package com.zensavio.gpublib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.net.URL;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class WebViewManager {
    static final String TAG = "WebViewUtil";

    /**
     * Created before the static block below calls init on it.
     */
    private static WebViewManager instance = new WebViewManager();
    public static Object getJavaActivity() {
        return instance;
    }

    /**
     * Static, so the static launchUrl and urlScheme share it with the instance methods.
     */
    private static Activity act;
    private WebView m_webView;
    private LinearLayout m_webLayout;
    /**
     * When false, shouldOverrideUrlLoading sends ordinary links to external apps. displayWebView
     * resets it to false.
     */
    private boolean m_openLinkInWebView;
    private boolean m_enableSubmit = true;
    /**
     * Written by the JavaScript bridge after each finished load. It stays empty until the first
     * page completes.
     */
    private String m_htmlSource = "";
    private String m_Url = "";

    static {
        instance.init();
    }

    /**
     * The layout is built here but attached on the UI thread. Any exception is only logged, which
     * can leave act set while the layout is never added.
     */
    private void init(){
        try {
            act = (Activity) AppActivity.getActivity();
            m_webLayout = new LinearLayout(act);

            act.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    act.addContentView(m_webLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }
            });

            // The cookie methods below call CookieSyncManager.getInstance(), which relies on this
            // instance having been created first.
            CookieSyncManager.createInstance(act);

        } catch (Exception e){
            Log.e(TAG, "", e);
        }
    }


    // OpenLink
    public static void launchUrl(String url){
        // If no app can handle the URL, the failure is logged and nothing else happens.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        try {
            act.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "", e);
        }
    }

    public static boolean urlScheme(String protocol, String uri) {
        Intent appIntent = new Intent();
        appIntent.setAction(Intent.ACTION_VIEW);
        appIntent.setData(Uri.parse(protocol + uri));
        try {
            Log.e("", "LINE");
            act.startActivity(appIntent);
            return true;
        } catch (Exception e) {
            Log.e("", "ERROR");
            return false;
        }
    }

    // Init
    public void displayWebView(final int x, final int y, final int width, final int height) {

        Activity act = WebViewManager.act;
        Runnable action = new Runnable() {
            public void run() {
                m_webView = new WebView(act);

                m_webLayout.addView(m_webView);
                m_webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                // The layout params exist only after addView, so this must follow the addView call
                // above.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) m_webView.getLayoutParams();
                // Margins place the view at x, y in pixels inside the full-screen layout, and
                // width and height size it.
                layoutParams.leftMargin = x;
                layoutParams.topMargin = y;
                layoutParams.width = width;
                layoutParams.height = height;
                m_webView.setLayoutParams(layoutParams);

                m_webView.setBackgroundColor(Color.TRANSPARENT);
                m_webView.setFocusable(true);
                m_webView.setFocusableInTouchMode(true);
                m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                m_webView.getSettings().setLoadWithOverviewMode(true);
                m_webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                m_webView.getSettings().setDefaultTextEncodingName("UTF-8");
                m_webView.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
                m_webView.getSettings().setJavaScriptEnabled(true);
                // The name "JSI" must match window.JSI in the script that onPageFinished runs.
                m_webView.addJavascriptInterface(new JavaScriptInterface(), "JSI");
                m_webView.setBackgroundColor(0x0000FFFF);
                m_webView.getSettings().setBuiltInZoomControls(false);

                m_webView.getSettings().setJavaScriptEnabled(true);
                m_webView.getSettings().setSupportZoom(false);
                m_webView.getSettings().setDomStorageEnabled(false);
                m_webView.getSettings().setDatabaseEnabled(false);
                // Every display call resets link handling, so setOpenLinkInWebView must be called
                // after it.
                m_openLinkInWebView = false;

                // Both arms of each conditional call the same method, so every key-up and key-down
                // goes to the GL surface view. Any other action returns false.
                m_webView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        switch(keyEvent.getAction()){
                            case KeyEvent.ACTION_UP:

                                return (keyCode == KeyEvent.KEYCODE_BACK)?
                                        Cocos2dxGLSurfaceView.getInstance().onKeyUp(keyCode, keyEvent)
                                        : Cocos2dxGLSurfaceView.getInstance().onKeyUp(keyCode, keyEvent);

                            case KeyEvent.ACTION_DOWN:
                                return (keyCode == KeyEvent.KEYCODE_BACK)?
                                        Cocos2dxGLSurfaceView.getInstance().onKeyDown(keyCode, keyEvent)
                                        : Cocos2dxGLSurfaceView.getInstance().onKeyDown(keyCode, keyEvent);
                        }

                        return false;
                    }
                });

                m_webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        // Records the URL of the last page that finished loading, for getUrl.
                        m_Url = url;
                        act.runOnUiThread(new Runnable() {
                            /** インターフェイス経由でHTMLを取得します **/
                            public void run() {
                                // Passes the page's html innerHTML, wrapped in '<head>' tags, to
                                // JavaScriptInterface.webViewDidFinishLoad. That method stores it
                                // and fires the game event.
                                m_webView.loadUrl("javascript:window.JSI.webViewDidFinishLoad('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                            }
                        });

                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);

                        // The event is dispatched on the GL thread, so game listeners run on their
                        // own thread.
                        final Cocos2dxActivity act = (Cocos2dxActivity) WebViewManager.act;
                        act.runOnGLThread(
                            new Runnable() {
                                public void run() {
                                    EventDispatcherUtil.dispatchEvent("webViewReceivedError");
                                }
                            }
                        );
                    }

                    /** 外部アプリの起動する場合 **/
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        Log.d("GpubWebView", "OpenInWebView:" + m_openLinkInWebView + ":" + url);
                        if (url.startsWith("mailto:")) {
                            view.stopLoading();

                            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                            try {
                                act.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, "", e);
                            }

                            return true;

                        } else if (url.endsWith("_native=true")) {
                            return super.shouldOverrideUrlLoading(view, url);

                        }

                        if (m_openLinkInWebView) {
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                        //同一ドメインなら内部リンクだが全て外部リンクとする
                        launchUrl(url);
                        return true;
                    }
                });
            }
        };

        act.runOnUiThread(action);
    }

    /**
     * Returns the HTML captured by the bridge after the last load, or an empty string before any
     * load.
     */
    public String getHtml(){
        return m_htmlSource;
    }

    public String getUrl(){
        return m_Url;
    }

    /**
     * A null base URL means relative links in the HTML have nothing to resolve against.
     */
    public void loadHTMLString(final String html) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                m_webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        });
    }


    /** WebViewの位置、サイズを更新します **/
    public void moveWindow(final int x, final int y, final int w, final int h){
        // Uses the same margin scheme as displayWebView; x and y are pixel offsets inside the
        // full-screen layout.
        act.runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout.LayoutParams aLayoutParams = (LinearLayout.LayoutParams) m_webView.getLayoutParams();
                aLayoutParams.leftMargin = x;
                aLayoutParams.topMargin = y;
                aLayoutParams.width = w;
                aLayoutParams.height = h;
                m_webView.setLayoutParams(aLayoutParams);
            }
        });
    }

    public void removeAllCookie(){
        act.runOnUiThread(new Runnable() {
            public void run() {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                CookieSyncManager.getInstance().sync();
            }
        });
    }

    /**
     * Blanks each cookie that is visible for url by setting its name to an empty value on the
     * URL's host. For example, "a=1; b=2" becomes "a=;" and "b=;". A malformed URL is silently
     * skipped, and the sync still runs.
     */
    public void removeCookie(final String url){
        act.runOnUiThread(new Runnable() {
            public void run() {
                CookieManager cookieManager = CookieManager.getInstance();
                String cookieString = cookieManager.getCookie(url);
                try {
                    URL _url = new URL(url);
                    String host = _url.getHost();
                    if (cookieString != null) {
                        String[] cookies = cookieString.split(";");
                        for (int i = 0; i < cookies.length; i++) {
                            String[] cookieParts = cookies[i].split("=");
                            cookieManager.setCookie(host, cookieParts[0].trim() + "=;");
                        }
                    }
                }catch(Exception e){
                    // nop
                }

                CookieSyncManager.getInstance().sync();
            }
        });
    }

    public void removeSessionCookie(){
        act.runOnUiThread(new Runnable() {
            public void run() {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeSessionCookie();
                CookieSyncManager.getInstance().sync();
            }
        });
    }

    public void setEnableSubmit(final boolean value) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                m_enableSubmit = value;
            }
        });
    }

    /**
     * Each component is expected in 0..1 and is truncated when scaled; for example, 0.5 gives 127.
     */
    public void setBackgroundColor(final float r, final float g, final float b, final float a) {
        act.runOnUiThread(new Runnable() {
            public void run() {

                //0-255にする
                int a0255 = (int)(a * 255.0f);
                int r0255 = (int)(r * 255.0f);
                int g0255 = (int)(g * 255.0f);
                int b0255 = (int)(b * 255.0f);

                int color = Color.argb(a0255, r0255, g0255, b0255);

                m_webView.setBackgroundColor(color);
            }
        });
    }

    public void removeWebView() {
        act.runOnUiThread(new Runnable() {
            public void run() {
                // The view is detached before destroy. m_webView keeps pointing at the destroyed
                // view until displayWebView replaces it.
                m_webLayout.removeView(m_webView);

                m_webView.destroy();
            }
        });
    }

    public void setCookie(final String url,final  String cookie) {
        act.runOnUiThread(new Runnable() {
            public void run() {

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie(url, cookie);
                CookieSyncManager.getInstance().sync();
            }
        });
    }
    /** WebViewでリンク先を開く **/
    public void setOpenLinkInWebView(final boolean value) {
        // Posting to the UI thread queues this after a pending displayWebView, which would
        // otherwise reset the flag to false afterwards.
        act.runOnUiThread(new Runnable() {
            public void run() {
                m_openLinkInWebView = value;
            }
        });
    }

    public void setScrollEnabled(final boolean isEnabled){

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView.setScrollContainer(isEnabled);
                m_webView.setScrollbarFadingEnabled(isEnabled);
            }
        });
    }


    /**
     * Loads the given url in the current WebView; the page-finish handling set up in
     * displayWebView then updates m_Url and the captured HTML.
     */
    public void updateURL(final String url){

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView.loadUrl(url);
            }
        });
    }


    /**
     * An inner class so that it can write the manager's m_htmlSource. Bridge methods are called on
     * a WebView background thread, not the UI thread.
     */
    class JavaScriptInterface {
        @JavascriptInterface
        public void webViewDidFinishLoad(String html)
        {
            m_htmlSource = html;

            final Cocos2dxActivity act = (Cocos2dxActivity) WebViewManager.act;
            // Hands the event to the GL thread, so game code hears it there after m_htmlSource is
            // already set.
            act.runOnGLThread(
                    new Runnable() {
                        public void run() {
                            EventDispatcherUtil.dispatchEvent("webViewDidFinishLoad");
                        }
                    }
            );
        }
    }
}
