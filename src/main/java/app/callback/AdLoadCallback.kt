package app.callback

/**
 * The app's side of an ad load: called on the main thread with the ad or the failure.
 */
interface AdLoadCallback<AD> {
    fun onSuccess(ad: AD)

    fun onFailure(e: Throwable)
}
