package com.zensavio.gpublib;

import android.app.Activity;

import org.cocos2dx.cpp.AppActivity;

public class AppTask {

    public static boolean moveTaskToBack() {

        boolean bFlag;

        Activity act = (Activity) AppActivity.getActivity();

        // With true, the task moves back whichever activity is at its root.
        bFlag = act.moveTaskToBack(true);

        return bFlag;
    }

}
