/*
 * Holds the recording state for one WebView and the helpers around it. The page's node and style
 * ids map to native ids in insertion order. The root id stays -1 until it is known, and recording
 * waits until the page's first full snapshot. A listener removes the injected JavaScript interface
 * when the view detaches.
 */
package app.replay.webview

import android.view.View
import android.webkit.WebView

/** Whether a page's incremental events are passed on: only after its first full snapshot. */
enum class RecordingState { WAITING, PROCESSING }

/**
 * One WebView's recording: the native node it hangs under, its page, and the page's ids mapped
 * to native ids.
 */
class SessionState(val parentId: Int) {
    var url: String? = null
    var scriptInjected = false
    val nodeIds = LinkedHashMap<Int, Int>()
    val styleIds = LinkedHashMap<Int, Int>()
    var rootId = -1
    var recordingState = RecordingState.WAITING
}

/** Removes the recorder's interface from [webView] once [view] is detached. */
class WebViewAttachListener(private val view: View, private val webView: WebView) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit

    override fun onViewDetachedFromWindow(v: View) {
        // After detach the named interface is removed from the WebView, and the listener then
        // unregisters itself, so it runs once.
        webView.removeJavascriptInterface("AmplitudeNativeNorlaVo")
        view.removeOnAttachStateChangeListener(this)
    }
}

object ScriptLoadMessage : () -> String {
    override fun invoke(): String = "[WebView] Injecting rrweb script into WebView"
}

/** The data of rrweb's Meta event. */
data class MetaEvent(val href: String, val width: Int, val height: Int)
