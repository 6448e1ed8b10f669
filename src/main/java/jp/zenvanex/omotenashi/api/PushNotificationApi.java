/*
 * Reports push-notification activity to the server as three fixed analytics events, each sent
 * through EventApiRequest.sendEvent with its own event ID and action name. The enable-setting and
 * token methods first look up the push user ID and send nothing when it is null. The launch method
 * instead takes the user ID from its caller.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import jp.zenvanex.omotenashi.id.OmoteFelloPushUserId;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.json.JSONObject;

public class PushNotificationApi {

	// プッシュ通知の受信計測用定数
	private static final int PUSH_NOTIFICATION_EVENT_ID = 10001;
	private static final String PUSH_NOTIFICATION_ACTION = "LaunchFromNotification";
	// プッシュ通知とUDID紐付け用定数
	private static final int SEND_UUID_DEVTOKEN_EVENT_ID = 10002;
	private static final String SEND_UUID_DEVTOKEN_EVENT_ACTION = "PushDeviceTokenReceived";
	// プッシュ通知の可不可計測用定数
	private static final int IS_ENABLED_PUSH_EVENT_ID = 10003;
	private static final String IS_ENABLED_PUSH_EVENT_ACTION = "IsEnabledPush";
	private static final String IS_ENABLED_PUSH_EVENT_ON = "ON";
	private static final String IS_ENABLED_PUSH_EVENT_OFF = "OFF";
	private static final String IS_ENABLED_PUSH_EVENT_DEVICE_ID = "1";


	public static void sendIsEnablePush(Context context, boolean isEnabled) {
		OmoteFelloPushUserId user = new OmoteFelloPushUserId(context);
		String userId = user.getUserId();
		if (userId == null) {
			OmoteLog.i("omote_sdk", "ユーザーIDがnullです！");
			return;
		}
		// Only the literal "ON" or "OFF" is sent; the boolean itself never leaves this method.
		String setting = isEnabled ? IS_ENABLED_PUSH_EVENT_ON : IS_ENABLED_PUSH_EVENT_OFF;
		OmoteLog.i("omote_sdk", "プッシュ通知の可不可を送信します");
		OmoteLog.i("omote_sdk",String.format("ユーザーID = %s, 設定 = %s", userId, setting));

		// Arguments follow sendEvent's order as named in OmotenashiCocos2dx.omoteSendEvent: the
		// user ID fills the screen slot, "1" the label slot and the ON/OFF string the extra slot.
		// value_num, value and currency stay 0.0, 0 and null.
		EventApiRequest.sendEvent(context,
				IS_ENABLED_PUSH_EVENT_ID,
				IS_ENABLED_PUSH_EVENT_ACTION,
				userId,
				"",
				IS_ENABLED_PUSH_EVENT_DEVICE_ID,
				setting,
				0.0,
				0,
				null);

	}

	public static void sendLaunchFromNotification(Context context, String userId,
			String message, JSONObject extra) {
		// プッシュ通知からの起動を計測する。
		OmoteLog.i("omote_sdk",  "プッシュ通知からの起動計測をおこないます。");
		OmoteLog.i("omote_sdk", String.format("メッセージ id = %s, message = %s, extra = %s", userId, message, extra));
		EventApiRequest.sendEvent(context,
				PUSH_NOTIFICATION_EVENT_ID,
				PUSH_NOTIFICATION_ACTION,
				userId,
				"",
				extra == null ? "" : extra.toString(),
				message,
				0.0,
				0,
				null);
	}
	public static void sendUidAndToken(Context context, String devToken) {
		OmoteFelloPushUserId user = new OmoteFelloPushUserId(context);
		String userId = user.getUserId();
		if (userId == null) {
			OmoteLog.i("omote_sdk", "ユーザーIDがnullです！");
			return;
		}
		// A null token is only logged; the event is still sent, with null in the extra slot.
		if (devToken == null) {
			OmoteLog.i("omote_sdk", "登録IDがnullです！");
		}
		OmoteLog.i("omote_sdk",  "プッシュ通知用IDを送信します");
		OmoteLog.i("omote_sdk", String.format("ユーザーID = %s, 登録ID = %s", userId, devToken));
		EventApiRequest.sendEvent(context,
				SEND_UUID_DEVTOKEN_EVENT_ID,
				SEND_UUID_DEVTOKEN_EVENT_ACTION,
				userId,
				"",
				"",
				devToken,
				0.0,
				0,
				null);
	}
}
