package jp.zenvanex.omotenashi.api;

import android.content.Context;

import jp.zenvanex.omotenashi.id.SharedPreferencesInstallIdManager;

/**
 * ID取得専用: this app's own preferences only, without looking at other installed apps.
 */
public class LocalInstallIdApi extends InstallIdApi {

    public LocalInstallIdApi(Context context) {
        super(context, new SharedPreferencesInstallIdManager(context) {
            @Override
            public String read() {
                return readLocal();
            }
        });
    }

    public static String getInstallId(Context context) {
        return new LocalInstallIdApi(context).iim.read();
    }
}
