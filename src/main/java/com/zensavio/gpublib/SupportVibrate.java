/*
 * Vibrates once with the pattern {100, 1000}, meaning wait 100 ms and then vibrate for 1000 ms.
 * The repeat index -1 stops the pattern from looping. The context is captured when the class
 * loads.
 */
package com.zensavio.gpublib;

import android.content.Context;
import android.os.Vibrator;

import org.cocos2dx.cpp.AppActivity;

public class SupportVibrate {
    static final String TAG = "SupportVibrate";
    private static Context sContext = AppActivity.getContext();

    static public void vibrate(){
        Vibrator vibrator = (Vibrator)sContext.getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {100, 1000};
        vibrator.vibrate(pattern, -1);
    }
}
