/*
 * Checks the WebView bridge. An amp-unmask WebView must get JavaScript enabled, the recorder
 * script and a JavaScript interface. Its page's rrweb events must be stored with window id -1,
 * renumbered and attached under the WebView's iframe node. An untagged WebView must get nothing,
 * and a recorder injected before the WebView is attached must be present once it is.
 */
package app.replay.webview

import android.view.ViewGroup
import android.webkit.WebView
import app.attach.Logger
import example.ExampleHost
import example.elements
import example.fullSnapshots
import norlavo.layout.StoreEventsFunction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    @Test
    fun unmaskedWebViewsPageIsRecordedUnderItsNode() {
        val host = ExampleHost().open()
        val webView = host.activity.webView
        assertTrue(webView.settings.javaScriptEnabled)
        // The last evaluated script must mention rrwebRecord and end with true;.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.let { "rrwebRecord" in it && it.trimEnd().endsWith("true;") })
        // In the native snapshot the WebView is the single iframe element, and its id is where the
        // page must be attached.
        val frameId = host.events().fullSnapshots().last().elements().single { it["tagName"]?.asString == "iframe" }["id"].asInt
        val page = shadowOf(webView).getJavascriptInterface("AmplitudeNativeNorlaVo") as WebViewEventRecorder

        // This mouse move comes before the page's full snapshot and is expected not to be stored,
        // since the stored sources start with two mutations.
        page.record("""{"type":3,"timestamp":1,"data":{"source":1,"positions":[{"x":1,"y":1,"id":2,"timeOffset":0}]}}""")
        // The page's full snapshot must be stored as a mutation that adds its document under the
        // iframe, flagged isAttachIframe.
        page.record("""{"type":2,"timestamp":2,"data":{"node":{"type":0,"id":1,"childNodes":[
            {"type":2,"id":2,"tagName":"html","attributes":{},"childNodes":[]}]},"initialOffset":{"left":0,"top":0}}}""")
        page.record("""{"type":3,"timestamp":3,"data":{"source":0,"adds":[{"parentId":2,"nextId":null,
            "node":{"type":2,"id":3,"tagName":"p","attributes":{},"childNodes":[]}}],"removes":[],"texts":[],"attributes":[]}}""")
        page.record("""{"type":3,"timestamp":4,"data":{"source":1,"positions":[{"x":5,"y":6,"id":3,"timeOffset":0}]}}""")
        // This touch interaction, source 19, is not among the four stored sources.
        page.record("""{"type":3,"timestamp":5,"data":{"source":19,"id":3,"x":5,"y":6}}""")
        page.record("""{"type":3,"timestamp":6,"data":{"source":7,"type":0,"id":3}}""")

        // Page events are told apart from native ones by window id -1, as RREvent defines.
        val stored = host.events().filter { it["windowId"].asInt == -1 }.map { it["data"].asJsonObject }
        assertEquals(listOf(0, 0, 1, 7), stored.map { it["source"].asInt })
        val attach = stored[0].getAsJsonArray("adds")[0].asJsonObject
        assertEquals(frameId, attach["parentId"].asInt)
        assertTrue(stored[0]["isAttachIframe"].asBoolean)
        val document = attach.getAsJsonObject("node")
        val html = document.getAsJsonArray("childNodes")[0].asJsonObject
        // Page ids are remapped: html must lose its id 2, and its rootId must point at the
        // document node.
        assertNotEquals(2, html["id"].asInt)
        assertEquals(document["id"].asInt, html["rootId"].asInt)
        val paragraph = stored[1].getAsJsonArray("adds")[0].asJsonObject
        assertEquals(html["id"].asInt, paragraph["parentId"].asInt)
        // Later events go through the same mapping, so the paragraph's new id must appear in both
        // the move and the media event.
        assertEquals(paragraph["node"].asJsonObject["id"].asInt, stored[2].getAsJsonArray("positions")[0].asJsonObject["id"].asInt)
        assertEquals(paragraph["node"].asJsonObject["id"].asInt, stored[3]["id"].asInt)

        (webView.parent as ViewGroup).removeView(webView)
        assertNull(shadowOf(webView).getJavascriptInterface("AmplitudeNativeNorlaVo"))
    }

    @Test
    fun webViewWithoutUnmaskGetsNoRecorder() {
        // Clearing the tag before the screen opens drops amp-unmask, so no script and no interface
        // are expected.
        val webView = ExampleHost().open { it.webView.tag = null }.activity.webView
        assertNull(shadowOf(webView).getJavascriptInterface("AmplitudeNativeNorlaVo"))
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun recorderInjectedBeforeAttachIsThereOnceAttached() {
        val host = ExampleHost().open()
        val webView = WebView(host.activity)
        // Injection with window id 5 happens while the WebView has no parent. Adding it to the
        // panel afterwards must leave the interface in place.
        WebViewReplayManager(StoreEventsFunction(host.replay), Logger(), host.activity).injectRecorder(webView, 5)
        host.activity.panel.addView(webView)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AmplitudeNativeNorlaVo"))
    }
}
