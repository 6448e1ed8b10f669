/*
 * Holds a finished load result and the app callback, and hands the result over on the main thread
 * once the owning coroutine job has completed.
 */
package app.nativevideo

import app.callback.AdLoadCallback
import app.model.AdResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CompletionCallback<AD: AdResponse>(
    private val result: Result<AD>,
    private val callback: AdLoadCallback<AD>
) {
    /**
     * The completion cause e is ignored, so even a cancelled job delivers the stored result.
     */
    fun onCompletion(e: Throwable?) {
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                result
                    .onSuccess {
                        callback.onSuccess(it)
                    }
                    .onFailure {
                        callback.onFailure(it)
                    }
            }
        }
    }
}
