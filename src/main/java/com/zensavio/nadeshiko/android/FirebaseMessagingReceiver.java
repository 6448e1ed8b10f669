/*
 * Receives Firebase Cloud Messaging callbacks for incoming messages and refreshed tokens and only
 * logs them: no message becomes a notification, and the token is neither stored nor sent anywhere.
 */
package com.zensavio.nadeshiko.android;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingReceiver extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessagingReceiver";

    /**
     * メッセージ受信
     *
     * @param remoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived");
    }
    /**
     * トークンリフレッシュ時呼び出し
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
    }
}
