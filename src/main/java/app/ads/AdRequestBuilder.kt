package app.ads

import android.net.Uri
import android.text.TextUtils

/**
 * Builds the ad server URL of a request: the path of the ad kind, with the spot, api key and
 * mediation name as its query.
 */
abstract class AdRequestBuilder<T : AdRequestBuilder<T>> {
    private var spotId = 0
    private var apiKey: String? = null
    private var mediationName: String? = null

    protected abstract val path: String

    @Suppress("UNCHECKED_CAST")
    fun setSpotId(spotId: Int): T {
        this.spotId = spotId
        return this as T
    }

    @Suppress("UNCHECKED_CAST")
    fun setApiKey(apiKey: String?): T {
        this.apiKey = apiKey
        return this as T
    }

    @Suppress("UNCHECKED_CAST")
    fun setMediationName(mediationName: String?): T {
        this.mediationName = mediationName
        return this as T
    }

    fun build(baseUrl: String): String {
        val builder = Uri.parse(baseUrl + path).buildUpon()
            .appendQueryParameter("spot_id", spotId.toString())
            .appendQueryParameter("api_key", apiKey ?: "")
        if (!TextUtils.isEmpty(mediationName)) {
            builder.appendQueryParameter("mediation_name", mediationName)
        }
        return builder.build().toString()
    }
}
