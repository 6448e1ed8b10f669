/*
 * Fires a tracking GET and returns at once: the request runs in GlobalScope on the IO dispatcher,
 * so nothing waits for it or cancels it, and its outcome is only logged.
 */
package app.nativevideo

import android.content.Context
import android.text.TextUtils
import app.util.AdLogger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Sends tracking events: a GET of the tracking URL, off the main thread.
 */
class EventTracker {

    enum class EventType {
        ERROR
    }

    fun track(context: Context, url: String?, type: EventType) {
        // A null or empty URL sends nothing.
        if (TextUtils.isEmpty(url)) {
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    // Reading responseCode is what sends the request; the status is only logged.
                    AdLogger.debug("Tracked $type event: ${connection.responseCode} $url")
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                // MalformedURLException is an IOException, so a bad URL ends here too.
                AdLogger.error("Failed to track $type event: $url", e)
            }
        }
    }
}
