/*
 * Sends the app activity's task to the back and reports whether it moved.
 */
package com.zensavio.gpublib;

import android.app.Activity;

import org.cocos2dx.cpp.AppActivity;

public class AppTask {

    public static boolean moveTaskToBack() {

        Activity act = (Activity) AppActivity.getActivity();

        return act.moveTaskToBack(true);
    }

}
