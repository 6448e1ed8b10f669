/*
 * A subclass supplies the URL builder for its ad kind; sendRequest builds the URL from it, sends
 * one GET, and hands a 200 body to the parser in params, turning every other outcome into an
 * exception.
 */
package app.ads

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import app.api.ApiException
import app.model.AdResponse
import app.nativevideo.ResponseHandler
import app.util.AdRequestParams
import app.util.NetUtils
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Requests ads from the ad server, whose base URL is the app's manifest meta-data AD_SERVER_URL.
 */
abstract class AdLoaderBase(context: Context) {
    /**
     * Held weakly so the loader does not keep the context alive, which is why sendRequest must
     * cope with it being gone.
     */
    protected val contextWeakReference = WeakReference(context)
    protected var startTime = 0L
    protected val responseHandler = ResponseHandler()

    protected abstract fun createRequestBuilder(
        spotId: Int,
        apiKey: String?,
        mediationName: String?
    ): AdRequestBuilder<*>

    @Throws(ApiException::class, IOException::class)
    protected fun <V : AdResponse> sendRequest(
        spotId: Int,
        apiKey: String,
        mediationName: String?,
        mediationVersion: String?,
        params: AdRequestParams<V>
    ): V {
        startTime = System.currentTimeMillis()
        // A collected context fails with IllegalStateException, which is not one of the declared
        // exceptions.
        val context = contextWeakReference.get() ?: throw IllegalStateException("Context is null")
        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // Either no meta-data bundle or no such key gives an IOException naming the key.
        var url = createRequestBuilder(spotId, apiKey, mediationName)
            .build(appInfo.metaData?.getString(SERVER_URL_KEY) ?: throw IOException("No $SERVER_URL_KEY"))
        // Null or empty leaves the URL as built; "2.1" adds mediation_version=2.1.
        if (!TextUtils.isEmpty(mediationVersion)) {
            url = NetUtils.appendQueryParams(url, hashMapOf("mediation_version" to mediationVersion!!))
        }

        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            val code = connection.responseCode
            // errorStream may be null, which gives an empty body; a 204 reads the input stream but
            // still fails below.
            val stream = if (code < HttpURLConnection.HTTP_BAD_REQUEST) connection.inputStream else connection.errorStream
            val body = stream?.use { String(it.readBytes(), NetUtils.utf8Charset()) } ?: ""
            // Any status but 200 fails with the body as message, so a 401 with body "bad key"
            // becomes ApiException(401, "bad key").
            if (code != HttpURLConnection.HTTP_OK) {
                throw ApiException(code, body)
            }
            try {
                // A body that is not a JSON object, or a JSONException thrown by the parser
                // itself, becomes an ApiException with status 200.
                return params.responseParser(JSONObject(body))
            } catch (e: JSONException) {
                throw ApiException(code, "Not an ad: ${e.message}")
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val SERVER_URL_KEY = "AD_SERVER_URL"
    }
}
