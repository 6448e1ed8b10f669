/*
 * handle passes a response through unchanged; handleVideo downloads its video to
 * cacheDir/nativevideo/<md5 of the URL>/<last path segment>, records that directory on the
 * response, and adds the response to a set shared by every handler. deleteCache removes a
 * directory tree, while delete only drops a response from the set.
 */
package app.nativevideo

import android.content.Context
import android.net.Uri
import app.model.AdResponse
import app.util.NetUtils
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections

/**
 * Turns an ad server response into a loaded ad: a video ad gets its video in a cache directory.
 */
class ResponseHandler {

    fun <V : AdResponse> handle(response: V, context: Context): V = response

    @Throws(IOException::class)
    fun <V : AdResponse> handleVideo(response: V, context: Context): V {
        // A response without videoUrl fails here with a NullPointerException.
        val videoUrl = response.videoUrl!!
        val dir = File(context.cacheDir, CACHE_DIR + "/" + NetUtils.md5(videoUrl))
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IOException("Cannot create $dir")
        }
        val connection = URL(videoUrl).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Video download failed: ${connection.responseCode} $videoUrl")
            }
            // A URL with no path segment is saved under the name "video".
            val file = File(dir, Uri.parse(videoUrl).lastPathSegment ?: "video")
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        } finally {
            connection.disconnect()
        }
        // Set only after the copy succeeds, so a failed download leaves it null.
        response.cacheDirectoryPath = dir.absolutePath
        storedResponses.add(response)
        return response
    }

    fun deleteCache(path: String?) {
        if (!path.isNullOrEmpty()) {
            File(path).deleteRecursively()
        }
    }

    companion object {
        private const val CACHE_DIR = "nativevideo"
        private val storedResponses = Collections.synchronizedSet(HashSet<AdResponse>())

        @JvmStatic
        fun delete(ad: AdResponse) {
            storedResponses.remove(ad)
        }
    }
}
