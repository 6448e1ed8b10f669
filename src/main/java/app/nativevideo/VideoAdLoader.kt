package app.nativevideo

import android.content.Context
import app.callback.AdLoadCallback
import app.model.AdResponse
import app.util.AdRequestParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 動画広告ローダー: loads a native video ad for a spot and hands it to the app's callback.
 */
class VideoAdLoader(context: Context) : NativeVideoLoader(context) {

    internal val config = AdRequestParams { AdResponse(it) }

    fun loadAd(spotId: Int, apiKey: String, callback: AdLoadCallback<AdResponse>) {
        setLoadJob(GlobalScope.launch(Dispatchers.Main) {
            AdLoadLauncher(this@VideoAdLoader, spotId, apiKey, "", "", callback).load()
        })
    }
}
