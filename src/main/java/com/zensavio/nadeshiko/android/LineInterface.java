package com.zensavio.nadeshiko.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.cocos2dx.cpp.AppActivity;

public class LineInterface {
    final static String TAG = "LineInterface";
    // インスタンスを保持する
    private static LineInterface instance = new LineInterface();
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * becomes false.
     */
    public static boolean appInstalled(final Context context, final String app) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(app, PackageManager.GET_ACTIVITIES);
            return true;
        } catch(final PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    public static void postMsg( String _txt ) throws URISyntaxException {
        Log.e("", "postMsg");
        String lineIntentBase = "line://msg/text/";

        // Stays false unless the LINE intent started, and that is what sends control to the store
        // fallback below.
        boolean openLine = false;
        Activity activity = (Activity)AppActivity.getActivity();
        boolean appInstalled = appInstalled(activity, "jp.naver.line.android");
        Intent intent;

        // LINE が入っていれば
        if (appInstalled) {
            // LINE に投稿する文字列をエンコード
            String encoded = "";
            try {
                // URLEncoder turns spaces into '+', which a URI path keeps, so they go as "%20"; a
                // '+' in the text is already "%2B". If encoding failed, an empty message would be sent.
                encoded = URLEncoder.encode(_txt, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 なのでおそらく例外は発生しない
                e.printStackTrace();
            }

            // A URISyntaxException from parsing is not caught here and leaves postMsg, as its
            // throws clause declares.
            intent = Intent.parseUri(lineIntentBase + encoded, Intent.URI_INTENT_SCHEME);
            try {
                activity.startActivity(intent);
                openLine = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (!openLine) {
            //Googleplayを開く
            String googlePlayUrl = "https://play.google.com/store/apps/details?id=";
            String packageName = "jp.naver.line.android";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl + packageName));
            try {
                activity.startActivity(intent);
            } catch (Exception ex) {
                // A failure here is only printed, so the call ends with nothing opened.
                ex.printStackTrace();
            }
        }
    }
}
