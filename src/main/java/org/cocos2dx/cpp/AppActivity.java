/*
 * onCreate records the activity in a static field, creates the notification channel, and gives the
 * Omotenashi bridge this activity plus a handler that runs its work on the Cocos2d-x GL thread,
 * then starts billing. Billing gets first claim on activity results and is torn down before the
 * superclass's onDestroy runs.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zensavio.gpublib.AppBillingUtil;
import com.zensavio.nadeshiko.android.NotificationUtil;

import jp.zenvanex.omotenashi.cocos2dx.OmotenashiCocos2dx;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: joins the bridges that need the running activity when it starts.
 */
public class AppActivity extends Cocos2dxActivity {
    private static AppActivity sActivity = null;

    /**
     * Null until the first onCreate; after that it is the most recently created activity.
     */
    public static Object getActivity() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;

        NotificationUtil.createNotificationChannel(this);
        OmotenashiCocos2dx.setSharedContext(this);
        OmotenashiCocos2dx.setCocos2dxThreadHandler(new OmotenashiCocos2dx.Cocos2dxThreadHandler() {
            @Override
            public void post(Runnable r) {
                // Runs r on the game's GL thread rather than on the caller's thread.
                runOnGLThread(r);
            }

            @Override
            public Activity getBehindActivity() {
                return AppActivity.this;
            }
        });
        AppBillingUtil.initialize(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that billing did not take reach the superclass.
        if (!AppBillingUtil.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        AppBillingUtil.destruction();
        super.onDestroy();
    }
}
