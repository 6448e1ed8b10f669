/*
 * Static JNI bridge between Cocos2d-x native code and the SDK's Java request classes.
 * setSharedContext must be called before the others, because every call reads sharedContext.
 * setCocos2dxThreadHandler supplies the GL-thread handler that ad callbacks and banner measurement
 * need. Most senders post their work to the main looper and return at once, and each Runnable
 * reads sharedContext only when it runs. The getters, deleteAppViewerId, omoteMeasurementAd and
 * sendLaunchFromNotification run on the caller's thread instead.
 */
package jp.zenvanex.omotenashi.cocos2dx;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.api.AdLinkApiRequest;
import jp.zenvanex.omotenashi.api.ConversionApiRequest;
import jp.zenvanex.omotenashi.api.EventApiRequest;
import jp.zenvanex.omotenashi.api.InstallIdApi;
import jp.zenvanex.omotenashi.api.LtvApiRequest;
import jp.zenvanex.omotenashi.api.MeasurementAdApiRequest;
import jp.zenvanex.omotenashi.api.PushNotificationApi;
import jp.zenvanex.omotenashi.api.SessionApiRequest;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.image.ImageFileCacheManager;
import jp.zenvanex.omotenashi.util.DisplayUtil;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.json.JSONObject;

public class OmotenashiCocos2dx {

	private static Context sharedContext = null;
	private static Cocos2dxThreadHandler cocosHander;

	/**
	 * C++用のContextをJavaで保持するためのセッター
	 * @param context
	 */
	public static void setSharedContext(Context context) {
		sharedContext = context;
		// OmoteLog is initialized from the same context, so logging is set up as part of this
		// call.
		OmoteLog.init(sharedContext);
	}

	/**
	 * Cocos2dx-Androidの描画用スレッドをJavaで保持するためのセッター
	 * @param cocosHander
	 */
	public static void setCocos2dxThreadHandler(Cocos2dxThreadHandler cocosHander) {
		OmotenashiCocos2dx.cocosHander = cocosHander;
	}

	/**
	 * Omotenashiユーザ情報をC++でJavaに登録する
	 * 必ず最初に呼んでください
	 * @param key　登録したいKey文字列
	 * @param value　登録したいValue文字列
	 */
	public static void omoteAddParameter(final String key, final String value) {
			// Posting to the main looper runs addParam on the UI thread, queued ahead of any
			// omoteSendLtv posted later from the same thread.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					LtvApiRequest.addParam(key,value);
				}
			});

	}

	/**
	 * Conversionを送信する
	 * C++から呼ばれる
	 */
	public static void omoteSendConversion(final String appViewerId) {
		Handler uiThreadHandler = new Handler(Looper.getMainLooper());
		uiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				ConversionApiRequest.sendConversion(sharedContext,appViewerId);
			}
		});
	}

	/**
	 * LTVを送信する
	 */
	public static void omoteSendLtv(final int cvPoint) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				LtvApiRequest.sendLtv(sharedContext, cvPoint);
			}
		});
	}
	
	/**
	 * Sessionを送信する
	 * C++から呼ばれる
	 */
	public static void omoteSendSession() {
        
		Handler uiThreadHandler = new Handler(Looper.getMainLooper());
		uiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				SessionApiRequest.sendSession(sharedContext);
			}
		});
    }

	/**
	 * native側(Cocos2d-x)のAdApi返却処理を呼び出します。
	 *
	 * thread ... 内部でGL Threadに自動でdispatchされます。
	 * Cocos2d-xの仕様上Cocos2d-x native関数の呼び出しには
	 * 1. UI Thread以外から
	 * 2. Cocos2d-xのGLThreadから
	 * から呼び出すことを必須としているため
	 *
	 * @param adArrayInfo		AdApi情報が格納した配列
	 * @param private_ptr_val	Cocos2d-xのObject情報
	 */
	public static native void nativeAdApiCallback(AdInfo[] adArrayInfo, long private_ptr_val);

	/**
	 * Cocosのネイティブからaplinkの取得 + バナーの表示
	 * @param platform_id   プラットフォームID
	 * @param environment_id	環境ID
	 * @param position_id	ポジションID
	 * @param private_ptr_val_to_ret	AdApi返却時に返してください
	 */
	public static void omoteShowAd(final String platform_id, final String environment_id, final int position_id, final long private_ptr_val_to_ret)
	{
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The listener runs when the ad request succeeds. Its result is re-posted to the
				// GL thread because nativeAdApiCallback must not be called from the UI thread.
				AdLinkApiRequest.AdApiListener mListener = new AdLinkApiRequest.AdApiListener() {
					@Override
					public void onRequestSuccess(final AdInfo[] info) {
						// Without a registered GL handler the ad info is dropped after logging,
						// and native code gets no callback.
						if (cocosHander == null) {
							OmoteLog.e("omote_sdk", "Cocos2d-x GL Thread Handler is null!");
						} else {
							cocosHander.post(new Runnable() {
								@Override
								public void run() {
									// private_ptr_val_to_ret is handed back unchanged so native
									// code can match the result to its request.
									nativeAdApiCallback(info, private_ptr_val_to_ret);
								}
							});
						}
					}
				};
				AdLinkApiRequest.showAd(sharedContext, platform_id, environment_id, position_id, mListener);
			}
		});
	}

	/**
	 * Cocos2d-xのAndroidOpenGL Threadから呼び出すHandlerをJavaに保持させる
	 */
	public interface Cocos2dxThreadHandler
	{
		/**
		 * post must run the Runnable on the Cocos2d-x GL thread; getBehindActivity supplies the
		 * Activity used for banner measurement.
		 */
		public void post(Runnable r);
		public Activity getBehindActivity();
	}

	/**
	 * InstallIdを返却する
	 * C++から呼ばれる
	 * @return string型のInstallId
     */
	public static String omoteGetInstallId()
	{
		// Runs synchronously on the JNI caller's thread and returns whatever InstallIdApi gives
		// for sharedContext.
		return InstallIdApi.getInstallId(sharedContext);
	}

	/**
	 * バナー計測送信
	 */
	public static void omoteMeasurementAd(int position_id) {
		// Runs on the caller's thread and requires setCocos2dxThreadHandler first, since it takes
		// the Activity from cocosHander.
		MeasurementAdApiRequest.sendMeasurementAd(cocosHander.getBehindActivity(),position_id);
	}

	/**
	 * Eventを送信する
	 */
	public static void omoteSendEvent(final int event_id, final String action, final String screen,
									  final String device_id, final String label,
									  final String extra, final double value_num, final int value,
									  final String currency) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Arguments pass through in the same order they arrive from native code.
				EventApiRequest.sendEvent(
						sharedContext,
						event_id,
						action,
						screen,
						device_id,
						label,
						extra,
						value_num,
						value,
						currency);
			}
		});
	}

	/**
	 * アプリビューアIDを削除
	 * C++から呼び出すことを想定
	 */
	public static void deleteAppViewerId() {
		// Runs synchronously: the AppViewerIdManager instance for sharedContext clears its stored
		// viewer ID.
		AppViewerIdManager viewerManager = AppViewerIdManager.getInstance(sharedContext);
		viewerManager.deleteAppViewrId();
	}

	/**
	 * ファイルを保存Dirからfullpathで取得
	 */
	public static String omoteGetFileFullPath(String fileName) {
		String fullPath = ImageFileCacheManager.getFileFullPath(sharedContext, fileName);
		OmoteLog.i("omote_sdk", "java path = " + fullPath);
		return fullPath;
	}

	/**
	 * バナーFrame高さの取得
	 */
	public static int omoteGetAdHeight() {
		// The height comes from DisplayUtil for the argument 100 and is logged before it is
		// returned to native code.
		int frameAdHeight = DisplayUtil.getAdHeight(sharedContext, 100);
		OmoteLog.i("omote_sdk", "bannerHeight:" + frameAdHeight);
		return frameAdHeight;
	}

	/**
	 * プッシュ通知を計測するためのJNI
	 * @param userId
	 * @param message
	 * @param option
     */
	public static void sendLaunchFromNotification(final String userId, final String message, final JSONObject option) {
		// プッシュ通知からの起動を計測する。
		PushNotificationApi.sendLaunchFromNotification(sharedContext, userId, message, option);
	}

	/**
	 * プッシュ通知用IDとユーザーIDを紐付ける
	 * @param uid プッシュ通知用の登録ID
	 */
	public static void sendUidAndToken(final String uid) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				PushNotificationApi.sendUidAndToken(sharedContext, uid);
			}
		});
	}

	/**
	 * プッシュ通知の可不可を通知する
	 * @param isEnabled
     */
	public static void sendIsEnablePush(final boolean isEnabled) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				PushNotificationApi.sendIsEnablePush(sharedContext, isEnabled);
			}
		});
	}

}
