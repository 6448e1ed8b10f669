/*
 * Sets or clears the keep-screen-on window flag of the app activity. The change is posted to the
 * main looper, so it runs on the UI thread whichever thread calls keepScreen, and it takes effect
 * after the call returns.
 */
package com.zensavio.gpublib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import org.cocos2dx.cpp.AppActivity;

public class Screen {
    static public void keepScreen(boolean on){
        Handler handler = new Handler(Looper.getMainLooper());
        if (on) {
            Log.d("Screen::keepScreen", "ON");
            handler.post(new Runnable(){
                public void run() {
                    Activity act = (Activity) AppActivity.getActivity();
                    act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        } else {
            Log.d("Screen::keepScreen", "OFF");
            handler.post(new Runnable(){
                public void run() {
                    Activity act = (Activity) AppActivity.getActivity();
                    act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }
}
