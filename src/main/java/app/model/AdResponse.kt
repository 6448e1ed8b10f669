package app.model

import org.json.JSONObject

/**
 * An ad from the ad server; cacheDirectoryPath is where its video was stored.
 */
open class AdResponse(json: JSONObject) {
    val videoUrl: String? = json.optString("video_url").ifEmpty { null }
    var cacheDirectoryPath: String? = null
}
