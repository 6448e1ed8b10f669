/*
 * Manages one video ad load at a time through a stored coroutine job and turns API responses into
 * ad objects. requestAd sends the request and picks video or generic handling. observeLoad
 * attaches result delivery to the stored job, so setLoadJob must come before observeLoad or the
 * callback never runs. cancelLoad and isLoading act on that same job field.
 */
package app.nativevideo

import android.content.Context
import android.text.TextUtils
import app.ads.AdLoaderBase
import app.ads.AdRequestBuilder
import app.api.ApiException
import app.callback.AdLoadCallback
import app.model.AdResponse
import app.util.AdLogger
import app.util.AdRequestParams
import app.util.AnalyticsTracker
import java.io.IOException
import kotlinx.coroutines.Job

/**
 * 動画広告の読み込み制御と、読み込んだレスポンスの処理を担います。
 *
 * @constructor コンテキストから動画広告ローダーのインスタンスを生成します。
 * @param context アクティビティのコンテキスト。
 */
open class NativeVideoLoader(context: Context?) : AdLoaderBase(context!!) {

    /**
     * Null when no load was started or after cancelLoad.
     */
    private var loadJob: Job? = null

    override fun createRequestBuilder(
        spotId: Int,
        apiKey: String?,
        mediationName: String?
    ): AdRequestBuilder<*> {
        return VideoAdRequestBuilder()
            .setSpotId(spotId)
            .setApiKey(apiKey)
            .setMediationName(mediationName)
    }

    fun cancelLoad() {
        val job = this.loadJob
        if (job != null && job.isActive) {
            job.cancel()
        }
        // Cleared even when the job had already finished, so isLoading then falls back to the
        // playing flag.
        this.loadJob = null
    }

    fun deleteCacheFor(ad: AdResponse) {
        // A response with no cache directory path is left untouched.
        if (!TextUtils.isEmpty(ad.cacheDirectoryPath)) {
            ResponseHandler.delete(ad)
            responseHandler.deleteCache(ad.cacheDirectoryPath)
        }
    }

    fun <AD : AdResponse> observeLoad(result: Result<AD>, callback: AdLoadCallback<AD>) {
        // With no stored job the callback is dropped; if the job is already complete, the handler
        // runs at once.
        this.loadJob?.invokeOnCompletion(CompletionCallback(result, callback)::onCompletion)
    }

    protected fun setLoadJob(job: Job?) {
        this.loadJob = job
    }

    fun isLoading(isPlaying: Boolean): Boolean {
        val job = this.loadJob
        if (job != null) {
            AdLogger.debug("Ex loading of NendAdNativeVideo is not completed yet.")
            // While a job is stored, isPlaying is ignored and only job completion decides the
            // answer.
            return !job.isCompleted
        } else if (isPlaying) {
            AdLogger.debug("NendAdVideo is playing.")
            return true
        }
        return false
    }

    /**
     * API へリクエストを実行し、応答時間を記録したうえでレスポンスを処理します。
     *
     * @param params 広告をリクエストするために必要な情報。
     * @return 処理後のレスポンスデータ。
     * @throws IllegalStateException コンテキストの参照がnullになっている場合に発生します。
     */
    @Throws(ApiException::class, IOException::class)
    internal suspend fun <V: AdResponse> requestAd(
        spotId: Int,
        apiKey: String,
        mediationName: String?,
        mediationVersion: String?,
        params: AdRequestParams<V>
    ): V {

        // The context is checked first, so a released context fails before any network call.
        val context = contextWeakReference.get() ?: throw IllegalStateException("Context is null")
        val response = sendRequest(spotId, apiKey, mediationName, mediationVersion, params)
        AnalyticsTracker.track(
            "ApiResponseTimeEvent",
            System.currentTimeMillis() - startTime
        )

        // A non-empty videoUrl selects video handling; a null or empty one goes to generic
        // handling.
        return if (!TextUtils.isEmpty(response.videoUrl)) {
            responseHandler.handleVideo(response, context)
        } else responseHandler.handle(response, context)
    }

}
