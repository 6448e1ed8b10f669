/*
 * Starts AddressViewActivity from the current game activity. The picked name and address reach
 * native code later through that activity, so this call returns before any result exists.
 */
package com.zensavio.nadeshiko.android;

import android.app.Activity;
import android.content.Intent;

import org.cocos2dx.cpp.AppActivity;

public class MailInterface {
    final static String TAG = "MailInterface";
    // インスタンスを保持する
    private static MailInterface instance = new MailInterface();



    public static void showAdressList(){
        ((Activity)AppActivity.getActivity()).startActivity(
                new Intent(((Activity)AppActivity.getActivity()).getApplicationContext(), AddressViewActivity.class)
        );
    }

}
