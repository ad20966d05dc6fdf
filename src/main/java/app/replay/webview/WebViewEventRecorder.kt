/*
 * Receives rrweb events from a WebView's page script as JSON strings, rewrites every browser node
 * ID into a native ID and forwards the result to storeEvent. A full snapshot resets the shared
 * SessionState's ID maps and remaps the whole tree. It is then re-emitted as an iframe-attach
 * mutation under the state's parentId, and the state switches to PROCESSING. Only after that are
 * incremental snapshots translated. They reuse the same maps, so a browser ID seen in the snapshot
 * keeps its native ID in later mutations.
 */
package app.replay.webview

import android.webkit.JavascriptInterface
import app.replay.support.IdGenerator
import com.amplitude.android.internal.webview.WebViewCallbackListener
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.amplitude.sessionreplay.transform.rrweb.RREvent
import rrweb.IncrementalSource
import rrweb.NodeType
import rrweb.RrwebEventType

class WebViewEventRecorder(
    private val webViewData: SessionState,
    private val storeEvent: (RREvent) -> Unit,
) {
    private val gson = GsonBuilder().serializeNulls().create()

    /**
     * Called from page script; each call builds at most one RREvent and stores it only when one
     * was built.
     */
    @JavascriptInterface
    fun record(event: String) {
        val browserEvent = gson.fromJson(event, WebViewCallbackListener.BrowserEvent::class.java)
        val rrEvent: RREvent? =
            when {
                browserEvent.type == RrwebEventType.FullSnapshot.id -> {
                    // Map basic IDs of all nodes and set up root
                    webViewData.nodeIds.clear()
                    webViewData.styleIds.clear()
                    webViewData.rootId = -1
                    val node = browserEvent.data.getAsJsonObject("node")

                    mapNodeIds(node)

                    // mapNodeIds has already rewritten this id, so rootId holds the native ID, not
                    // the browser one.
                    val rootId = node.get("id").asInt
                    webViewData.rootId = rootId
                    // Must run after mapNodeIds, because the rootId added here is already native
                    // and would otherwise be remapped a second time as if it were a browser ID.
                    setRootId(node, rootId)

                    // Treat full snapshot event from browser as an iframe attach event from native side
                    val addsNode = JsonObject()
                    // The page's root node is added as a child of the node whose ID is the state's
                    // parentId.
                    addsNode.addProperty("parentId", webViewData.parentId)
                    addsNode.add("node", node)
                    val data = JsonObject()
                    data.addProperty("source", IncrementalSource.Mutation.id)
                    val addsArray = JsonArray()
                    addsArray.add(addsNode)
                    data.add("adds", addsArray)
                    data.add("removes", JsonArray())
                    data.add("texts", JsonArray())
                    data.add("attributes", JsonArray())
                    data.addProperty("isAttachIframe", true)

                    val result =
                        RREvent(
                            RrwebEventType.IncrementalSnapshot.id,
                            browserEvent.timestamp,
                            data,
                            -1,
                        )

                    // From here on, incremental snapshots for this state are translated instead of
                    // dropped.
                    webViewData.recordingState = RecordingState.PROCESSING

                    result
                }
                // Incremental snapshots that arrive before any full snapshot fail this check,
                // reach the final else and are discarded.
                browserEvent.type == RrwebEventType.IncrementalSnapshot.id &&
                    webViewData.recordingState == RecordingState.PROCESSING -> {
                    val source = browserEvent.data.get("source").asInt
                    when (IncrementalSource.byId()[source]) {
                        IncrementalSource.Mutation -> {
                            val adds = browserEvent.data.getAsJsonArray("adds")
                            val removes = browserEvent.data.getAsJsonArray("removes")
                            val attrs = browserEvent.data.getAsJsonArray("attributes")
                            val texts = browserEvent.data.getAsJsonArray("texts")

                            // Map node IDs of all added nodes
                            for (jsonElement in adds) {
                                val add = jsonElement.asJsonObject
                                // The add's parent and sibling anchors go through the same map, so
                                // a parent from the snapshot resolves to the ID it got there; a
                                // browser ID not seen before gets a new native ID.
                                add.remapFields(listOf("parentId", "nextId", "previousId"))
                                val node = jsonElement.asJsonObject.get("node").asJsonObject

                                mapNodeIds(node)
                                // Added subtrees get the current page root as their rootId, like
                                // nodes of the full snapshot.
                                setRootId(node, webViewData.rootId)
                            }

                            for (jsonElement in removes) {
                                // Removals name nodes that were already mapped, so getOrPut
                                // returns the IDs they were given when added.
                                jsonElement.asJsonObject.remapFields(listOf("parentId", "id"))
                            }
                            for (jsonElement in attrs) {
                                jsonElement.asJsonObject.remapFields(listOf("id"))
                            }
                            for (jsonElement in texts) {
                                jsonElement.asJsonObject.remapFields(listOf("id"))
                            }
                            RREvent(
                                RrwebEventType.IncrementalSnapshot.id,
                                browserEvent.timestamp,
                                browserEvent.data,
                                -1,
                            )
                        }
                        IncrementalSource.TouchMove,
                        IncrementalSource.Drag,
                        IncrementalSource.MouseMove,
                        -> {
                            // Each position sample names its node in id.
                            for (jsonElement in browserEvent.data.getAsJsonArray("positions")) {
                                jsonElement.asJsonObject.remapFields(listOf("id"))
                            }
                            RREvent(
                                RrwebEventType.IncrementalSnapshot.id,
                                browserEvent.timestamp,
                                browserEvent.data,
                                -1,
                            )
                        }
                        // Touch interactions from inside the page are not stored.
                        IncrementalSource.TouchInteraction -> {
                            null
                        }
                        IncrementalSource.Blur, IncrementalSource.Focus, IncrementalSource.ViewportResize, IncrementalSource.MouseInteraction, IncrementalSource.Input -> {
                            browserEvent.data.remapFields(listOf("id"))
                            RREvent(RrwebEventType.IncrementalSnapshot.id, browserEvent.timestamp, browserEvent.data, -1)
                        }
                        IncrementalSource.StyleSheetRule, IncrementalSource.CanvasMutation -> {
                            browserEvent.data.remapFields(listOf("id"))
                            // Style IDs use their own map, so style 3 and node 3 from the browser
                            // get separate native IDs.
                            browserEvent.data.remapIds(listOf("styleId"), webViewData.styleIds)
                            RREvent(RrwebEventType.IncrementalSnapshot.id, browserEvent.timestamp, browserEvent.data, -1)
                        }
                        IncrementalSource.MediaInteraction -> {
                            browserEvent.data.remapFields(listOf("id"))
                            RREvent(RrwebEventType.IncrementalSnapshot.id, browserEvent.timestamp, browserEvent.data, -1)
                        }
                        IncrementalSource.Selection -> {
                            // Selection ranges name their start and end nodes, which are remapped
                            // like any node ID.
                            for (jsonElement in browserEvent.data.getAsJsonArray("ranges")) {
                                jsonElement.asJsonObject.remapFields(listOf("start", "end"))
                            }
                            RREvent(
                                RrwebEventType.IncrementalSnapshot.id,
                                browserEvent.timestamp,
                                browserEvent.data,
                                -1,
                            )
                        }
                        else -> {
                            // Other sources keep their original type and data, with no ID
                            // remapping.
                            RREvent(browserEvent.type, browserEvent.timestamp, browserEvent.data, -1)
                        }
                    }
                }
                else -> {
                    // All other event types end here and are not stored.
                    null
                }
            }
        if (rrEvent != null) {
            storeEvent(rrEvent)
        }
    }

    /**
     * Recursively traverses the node tree provided and maps the IDs of all nodes
     */
    private fun mapNodeIds(obj: JsonObject) {
        // Only id and rootId are rewritten; a node without childNodes ends the recursion.
        obj.remapFields(listOf("id", "rootId"))
        if (obj.has("childNodes")) {
            val childNodes = obj.getAsJsonArray("childNodes")
            for (i in 0 until childNodes.size()) {
                mapNodeIds(childNodes.get(i).asJsonObject)
            }
        }
    }

    private fun JsonObject.remapFields(fields: List<String>) {
        remapIds(fields, webViewData.nodeIds)
    }

    companion object {
        /**
         * Rewrites each listed field that is present and not JSON null through idMap, taking a new
         * ID from IdGenerator the first time an ID is seen. For example, id = 5 with an empty map
         * stores 5 → next generated ID, say 1042, and writes 1042; a later id = 5 yields 1042
         * again.
         */
        fun JsonObject.remapIds(
            fields: List<String>,
            idMap: LinkedHashMap<Int, Int>,
        ) {
            fields.forEach { field ->
                if (has(field) && !get(field).isJsonNull) {
                    val id = get(field).asNumber.toInt()
                    val newId = idMap.getOrPut(id) { IdGenerator.next() }
                    addProperty(field, newId)
                }
            }
        }

        // Goes through the node tree starting at the given node and assigns the rootId
        // to every non-document node that does not have one yet.
        private fun setRootId(
            obj: JsonObject,
            rootId: Int,
        ) {
            if (obj.has("type") && obj.get("type").asInt != NodeType.Document.id && !obj.has("rootId")) {
                obj.addProperty("rootId", rootId)
            }
            // A childNodes value that is not an array is ignored, so the recursion stops there.
            if (obj.has("childNodes") && obj.get("childNodes") is JsonArray) {
                val childNodes = obj.getAsJsonArray("childNodes")
                for (i in 0 until childNodes.size()) {
                    setRootId(childNodes.get(i).asJsonObject, rootId)
                }
            }
        }
    }
}
