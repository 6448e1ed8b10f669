package com.zensavio.gpublib;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import org.cocos2dx.cpp.AppActivity;

public class Audio {
    /**
     * True while any app plays music-stream audio, this one included, not only other apps.
     */
    public static boolean isOtherAudioPlaying() {
        Activity act = (Activity) AppActivity.getActivity();

        boolean bFlag = false;

        // システムサウンドサービスのAudioManagerを取得
        AudioManager manager = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);

        // オーディオが再生中かどうかを返す
        bFlag = manager.isMusicActive();

        return bFlag;
    }
}
