/*
 * Groups the shape of the events received from a WebView's page.
 */
package com.amplitude.android.internal.webview

import com.google.gson.JsonObject

object WebViewCallbackListener {
    /** An rrweb event as a WebView's page sends it. */
    class BrowserEvent(val type: Int, val timestamp: Long, val data: JsonObject)
}
