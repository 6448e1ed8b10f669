/*
 * Reports whether any music stream is playing on the device, from this app or another, through the
 * app activity's AudioManager.
 */
package com.zensavio.gpublib;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import org.cocos2dx.cpp.AppActivity;

public class Audio {
    public static boolean isOtherAudioPlaying() {
        Activity act = (Activity) AppActivity.getActivity();

        // システムサウンドサービスのAudioManagerを取得
        AudioManager manager = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);

        // オーディオが再生中かどうかを返す
        return manager.isMusicActive();
    }
}
