package com.amplitude.sessionreplay.transform.rrweb

import com.google.gson.JsonObject

/**
 * One rrweb event as it is stored; [windowId] is the native root node id of the window it belongs
 * to, or -1 for events of a WebView's page.
 */
class RREvent(
    val type: Int,
    val timestamp: Long,
    val data: JsonObject,
    val windowId: Int,
)
