/*
 * Opens a given URI string with ACTION_VIEW from the current game activity and lets the system
 * choose the handling app; any failure, including a URI no app handles, is printed and ignored.
 */
package com.zensavio.nadeshiko.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.cocos2dx.cpp.AppActivity;

public class LobiInterface {
    final static String TAG = "LobiInterface";
    // インスタンスを保持する
    private static LobiInterface instance = new LobiInterface();


    public static void showOfficialChat( String _uri ){
        Log.e("", "showOfficialChat");
        try {
            Uri url = Uri.parse(_uri);
            Intent intent = new Intent(Intent.ACTION_VIEW, url); // ACTION_VIEW指定
            Activity activity = (Activity)AppActivity.getActivity();
            activity.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
