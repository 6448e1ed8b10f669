package app.util

import app.model.AdResponse
import org.json.JSONObject

/**
 * What a request needs beside its spot: how the server's answer becomes the response type.
 */
class AdRequestParams<V : AdResponse>(internal val responseParser: (JSONObject) -> V)
