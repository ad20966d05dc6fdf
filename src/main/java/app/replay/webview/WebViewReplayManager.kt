/*
 * Sets up rrweb recording in a WebView. The first call for a WebView instance creates its
 * SessionState and a WebViewEventRecorder and exposes the recorder to page script. Every call
 * injects the bundled script once per page URL. States are keyed by identity hash, so parentId is
 * taken only from the first call for a given WebView.
 */
package app.replay.webview

import android.content.Context
import android.webkit.WebView
import androidx.core.view.doOnAttach
import app.attach.Logger
import norlavo.layout.StoreEventsFunction

class WebViewReplayManager(
    private val storeEvents: StoreEventsFunction,
    private val logger: Logger,
    context: Context,
) {
    private val webViewStates = LinkedHashMap<Int, SessionState>()
    private val script by lazy {
        // Read from the app's assets on first use and reused for every WebView.
        context.assets.open("amp-rrweb.js").bufferedReader().use { it.readText() }
    }

    @Suppress("CheckResult")
    fun injectRecorder(
        webView: WebView,
        parentId: Int,
    ) {
        val wvState =
            webViewStates.getOrPut(System.identityHashCode(webView)) {
                val state = SessionState(parentId)
                val recorder = WebViewEventRecorder(state, storeEvent = { storeEvents(listOf(it)) })

                webView.settings.javaScriptEnabled = true
                webView.addJavascriptInterface(
                    recorder,
                    "AmplitudeNativeNorlaVo",
                )

                if (!webView.isAttachedToWindow) {
                    webView.removeJavascriptInterface("AmplitudeNativeNorlaVo")
                    // Added again, with its detach listener, once the WebView is attached.
                    webView.doOnAttach {
                        webView.addJavascriptInterface(recorder, "AmplitudeNativeNorlaVo")
                        webView.addOnAttachStateChangeListener(WebViewAttachListener(webView, webView))
                    }
                } else {
                    webView.addOnAttachStateChangeListener(WebViewAttachListener(webView, webView))
                }

                state
            }

        // A new URL means a page that lacks the script, so the flag is reset and the script is
        // evaluated again.
        if (wvState.url != webView.url) {
            wvState.url = webView.url
            wvState.scriptInjected = false
        }

        if (!wvState.scriptInjected) {
            logger.log(ScriptLoadMessage)
            webView.evaluateJavascript(script) {
                logger.log { "[WebView] Injected rrweb script into WebView: $it" }
                // Any other result leaves the flag false, so the next call injects the script
                // again.
                if (it == "true") {
                    wvState.scriptInjected = true
                }
            }
        }
    }
}
