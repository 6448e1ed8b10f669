/*
 * Video ad requests go to the base URL plus /nativevideo/ad.
 */
package app.nativevideo

import app.ads.AdRequestBuilder

internal class VideoAdRequestBuilder : AdRequestBuilder<VideoAdRequestBuilder>() {
    override val path = "/nativevideo/ad"
}
