package app.nativevideo

import app.callback.AdLoadCallback
import app.model.AdResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 動画広告のリクエストを実行します。
 *
 * @constructor 動画広告のパラメーター設定を行います。
 * @param loader 広告読み込みを実行する [VideoAdLoader]。
 * @param spotId ユーザが取得したspotId。
 * @param apiKey ユーザが取得したapiKey。
 * @param mediationName 仲介名。
 * @param mediationVersion 仲介のバージョン。
 * @param callback 読み込みの結果をコールバックするアプリの実装。
 */
internal class AdLoadLauncher(
    private val loader: VideoAdLoader,
    private val spotId: Int,
    private val apiKey: String,
    private val mediationName: String,
    private val mediationVersion: String,
    private val callback: AdLoadCallback<AdResponse>
) {
    suspend fun load() {
        // Failures from the request on the IO thread are captured into the Result rather than
        // thrown out of load.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                loader.requestAd(spotId, apiKey, mediationName, mediationVersion, loader.config)
            }
        }

        // Delivery is deferred until the loader's current job completes, not made directly here.
        loader.observeLoad(result, callback)
    }
}
