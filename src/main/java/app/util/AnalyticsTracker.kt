package app.util

/**
 * Records SDK measurements, such as the time an API answer took, in the SDK's log.
 */
object AnalyticsTracker {
    fun track(event: String, value: Long) {
        AdLogger.info("$event: $value")
    }
}
