/*
 * Drives recording for one session. On creation it runs the reflection diagnostics and then hooks
 * every current and future root view through Curtains. Each phone window's decor view, once ready,
 * goes to AttachViewCallback, and attachToView registers its draw, layout and touch listeners.
 * Draws and layouts queue takeSnapshot on the async task queue. That task walks the tree through
 * the node mapper, builds a full rrweb document, and passes the events to
 * storeEventsForSessionInBackgroundQueue, as touches are too. All writes run on one single-thread
 * executor, so events are appended in the order they were handed over.
 */
package com.amplitude.android.sessionreplay

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import app.attach.AmplitudeLogger
import app.attach.Logger
import app.compose.HierarchyNode
import app.compose.ViewNode
import app.replay.support.AsyncTaskQueue
import app.replay.support.CacheState
import app.replay.support.ViewListenerRegistry
import app.replay.support.ViewListeners
import app.replay.webview.MetaEvent
import app.replay.webview.WebViewReplayManager
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.sessionreplay.transform.rrweb.RREvent
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import curtains.Curtains
import curtains.OnRootViewsChangedListener
import curtains.OnTouchEventListener
import curtains.onDecorViewReady
import curtains.phoneWindow
import curtains.touchEventInterceptors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import norlavo.layout.AttachViewCallback
import norlavo.layout.ComposeNodeMapper
import norlavo.layout.EventPacker
import norlavo.layout.EventToJsonFunction
import norlavo.layout.MetaEventMessage
import norlavo.layout.PackEventFunction
import norlavo.layout.ProcessingLatencyMessage
import norlavo.layout.ReflectionDiagnostics
import norlavo.layout.SkipSnapshotMessage
import norlavo.layout.StoreEventsFunction
import o.ObserverWrapper
import rrweb.IncrementalSource
import rrweb.NodeType
import rrweb.RrwebEventType
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Records the app's windows for one session, from its creation on: a full snapshot of a window
 * each time it draws or lays out, and its touches, stored as rrweb events, one packed line each,
 * in the session's file under the app's files folder.
 */
class SessionReplay(
    context: Context,
    val sessionId: Long,
    privacyConfig: PrivacyConfig = PrivacyConfig(),
    amplitudeLogger: AmplitudeLogger? = null,
) {
    /**
     * One Gson serves both the Meta event's data and eventToJson.
     */
    val gson = Gson()
    val norlaVoLogger = Logger(amplitudeLogger)
    private val cacheState = CacheState(privacyConfig, norlaVoLogger)
    private val webViewManager = WebViewReplayManager(StoreEventsFunction(this), norlaVoLogger, context)
    private val nodeMapper = ComposeNodeMapper(norlaVoLogger, cacheState, webViewManager)
    private val registry = ViewListenerRegistry()
    private val taskQueue = AsyncTaskQueue(CoroutineScope(SupervisorJob()), norlaVoLogger)
    private val packEvent = PackEventFunction(EventPacker(EventToJsonFunction(this)))
    /**
     * The path is filesDir/session_replay/<sessionId>. The folder is created on the first write.
     */
    private val sessionFile = File(File(context.filesDir, "session_replay"), sessionId.toString())

    /** Writes the session's file, one task after another, off the main thread. */
    internal val storeExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Duration of the last completed snapshot. Only takeSnapshot reads and writes it, and it
     * decides whether the next snapshot is skipped.
     */
    private var lastLatencyMs = 0L

    init {
        ReflectionDiagnostics(this).run()
        // Existing roots are handled before the listener is added, so windows already open and
        // those opened later are both covered.
        Curtains.rootViews.forEach(::onRootViewAdded)
        Curtains.onRootViewsChangedListeners += object : OnRootViewsChangedListener {
            override fun onRootViewsChanged(view: View, added: Boolean) {
                // A removed root drops its listeners from the registry. An added root waits for
                // its decor view, as below.
                if (added) onRootViewAdded(view) else registry.removeListeners(view)
            }
        }
    }

    private fun onRootViewAdded(rootView: View) {
        // Only roots backed by a phone window are tracked. For other roots phoneWindow is null and
        // nothing happens.
        rootView.phoneWindow?.let { window -> window.onDecorViewReady(AttachViewCallback(this, window)) }
    }

    /** Starts recording a window's decor view, once per view. */
    fun attachToView(decorView: View, window: Window) {
        // Stops the same decor view from getting a second set of listeners when its window is
        // reported again.
        if (registry.listenersByView.containsKey(decorView)) return
        // Each draw or layout only queues a task. The tree walk runs later on the task queue, not
        // inside the listener.
        val queueSnapshot = { taskQueue.send { takeSnapshot(decorView, window) } }
        val listeners = ViewListeners(
            drawListener = ViewTreeObserver.OnPreDrawListener {
                queueSnapshot()
                // Returning true lets the frame draw. Recording never cancels a draw.
                true
            },
            layoutListener = ViewTreeObserver.OnGlobalLayoutListener { queueSnapshot() },
            touchListener = object : OnTouchEventListener {
                override fun onTouchEvent(motionEvent: MotionEvent) = recordTouch(decorView, motionEvent)
            },
            window = window,
        )
        decorView.viewTreeObserver.addOnPreDrawListener(listeners.drawListener)
        decorView.viewTreeObserver.addOnGlobalLayoutListener(listeners.layoutListener)
        window.touchEventInterceptors += listeners.touchListener
        registry.listenersByView[decorView] = listeners
        registry.attachedViews += decorView
        // Marks the view as needing a Meta event before its first full snapshot.
        registry.pendingViews += decorView
        registry.isAttached = true
    }

    private fun takeSnapshot(decorView: View, window: Window) {
        // If the last snapshot took over 500 ms, this one is dropped and the latency is reset to
        // 0, so the snapshot after it runs. For example, a 620 ms snapshot makes the next one
        // skip, and the one after that proceeds.
        if (lastLatencyMs > MAX_LATENCY_MS) {
            norlaVoLogger.log(SkipSnapshotMessage(lastLatencyMs))
            lastLatencyMs = 0
            return
        }
        val start = SystemClock.uptimeMillis()
        // Only the first call's result is kept as the root. The loop then drains whatever that
        // call and later calls queued.
        val queue = ArrayDeque<HierarchyNode>().apply { add(ViewNode(decorView, null)) }
        val root = nodeMapper.processNextNode(queue)
        while (queue.isNotEmpty()) nodeMapper.processNextNode(queue)
        // With no root, nothing is stored and lastLatencyMs keeps its previous value.
        if (root == null) return
        registry.windowSnapshot = root
        val timestamp = System.currentTimeMillis()
        val events = ArrayList<RREvent>()
        // remove returns true only the first time, so each attached view gets one Meta event, with
        // the window title and root size, ahead of its first full snapshot.
        if (registry.pendingViews.remove(decorView)) {
            val metaEvent = MetaEvent(window.attributes.title.toString(), root.width, root.height)
            norlaVoLogger.log(MetaEventMessage(this, metaEvent))
            events += RREvent(RrwebEventType.Meta.id, timestamp, gson.toJsonTree(metaEvent).asJsonObject, root.id)
        }
        // Ids 1 to 3 for the document, html and body sit below IdGenerator's start of 10, so they
        // stay apart from node ids.
        val html = element(HTML_ID, "html", emptyMap(), listOf(element(BODY_ID, "body", emptyMap(), listOf(nodeJson(root)))))
        val document = JsonObject().apply {
            addProperty("type", NodeType.Document.id)
            addProperty("id", DOCUMENT_ID)
            add("childNodes", JsonArray().apply { add(html) })
        }
        val data = JsonObject().apply {
            add("node", document)
            // The offset is 0,0 because node positions are written as pixels in their style.
            add("initialOffset", JsonObject().apply {
                addProperty("left", 0)
                addProperty("top", 0)
            })
        }
        events += RREvent(RrwebEventType.FullSnapshot.id, timestamp, data, root.id)
        storeEventsForSessionInBackgroundQueue(events)
        // Measured after the store is queued; the file write itself runs on the executor and is
        // not counted.
        lastLatencyMs = SystemClock.uptimeMillis() - start
        norlaVoLogger.log(ProcessingLatencyMessage(lastLatencyMs))
    }

    /** The node as an rrweb element: its name, where it is, its colour and picture, and its children. */
    private fun nodeJson(node: ObserverWrapper): JsonObject {
        // For example, x 10, y 20 and size 100x40 give
        // position:absolute;left:10px;top:20px;width:100px;height:40px.
        val style = StringBuilder("position:absolute;left:${node.x}px;top:${node.y}px;")
            .append("width:${node.width}px;height:${node.height}px")
        // An invisible node becomes a plain grey box with no picture and no children, so nothing
        // under it is written.
        if (node.isInvisible()) return element(node, style.append(";background-color:#808080"), emptyList())
        node.backgroundColor?.let {
            // Alpha is written on a 0..1 scale: a colour with alpha 128 gives 128/255, about
            // 0.502.
            style.append(";background-color:rgba(${Color.red(it)},${Color.green(it)},${Color.blue(it)},${Color.alpha(it) / 255f})")
        }
        // A view's picture is looked up by its cache key in the shared map. If the node has no key
        // or the map has no entry, the node's own compose picture is used.
        val picture = node.extras().cacheKey?.let { cacheState.screenshots[it] } ?: node.extras().composeScreenshot
        // When encode returns null, the background image is simply left out.
        picture?.encode(cacheState, norlaVoLogger)?.let {
            style.append(";background-image:url(data:image/png;base64,$it);background-size:100% 100%")
        }
        // Recursion follows node.children depth-first, so the output nests exactly as the mapped
        // tree does.
        return element(node, style, node.children.map(::nodeJson))
    }

    private fun element(node: ObserverWrapper, style: CharSequence, children: List<JsonObject>) =
        element(node.id, node.nodeRef, mapOf("data-name" to node.identification, "style" to style.toString()), children)

    private fun element(id: Int, tagName: String, attributes: Map<String, String>, children: List<JsonObject>) = JsonObject().apply {
        addProperty("type", NodeType.Element.id)
        addProperty("id", id)
        addProperty("tagName", tagName)
        // Each attribute is added as a string property, in the map's iteration order.
        add("attributes", JsonObject().apply { attributes.forEach(::addProperty) })
        add("childNodes", JsonArray().apply { children.forEach(::add) })
    }

    private fun recordTouch(decorView: View, motionEvent: MotionEvent) {
        // Only down and up are recorded. Moves, cancels and extra pointers return here without
        // storing anything.
        val type = when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> TOUCH_START
            MotionEvent.ACTION_UP -> TOUCH_END
            else -> return
        }
        // The decor view's node id comes from viewIds. Before a snapshot has mapped the decor view
        // there is no id, and the touch is dropped.
        val rootId = cacheState.viewIds.value[System.identityHashCode(decorView)] ?: return
        val timestamp = System.currentTimeMillis()
        // The registry keeps the point rounded to ints, while the event below keeps the float
        // coordinates.
        registry.lastTouchPoint = Point(motionEvent.x.toInt(), motionEvent.y.toInt())
        registry.lastTimestamp = timestamp
        val data = JsonObject().apply {
            addProperty("source", IncrementalSource.TouchInteraction.id)
            addProperty("type", type)
            addProperty("id", rootId)
            addProperty("x", motionEvent.x)
            addProperty("y", motionEvent.y)
        }
        storeEventsForSessionInBackgroundQueue(listOf(RREvent(RrwebEventType.IncrementalSnapshot.id, timestamp, data, rootId)))
    }

    /** Appends the events, packed one a line, to the session's file, off the main thread. */
    fun storeEventsForSessionInBackgroundQueue(events: List<RREvent>) {
        storeExecutor.execute {
            try {
                // mkdirs creates the folder on first use and does nothing once it exists.
                sessionFile.parentFile?.mkdirs()
                // The events are joined into one string and appended in a single call, each packed
                // event followed by a newline.
                sessionFile.appendText(events.joinToString("") { packEvent(it) + "\n" })
            } catch (e: IOException) {
                // Only IOException is caught and logged. The message lambda runs only when this
                // happens.
                norlaVoLogger.logError(e) { "Failed to store events of session $sessionId" }
            }
        }
    }

    fun eventToJson(event: RREvent): String = gson.toJson(event)

    private companion object {
        // Threshold for the skip at the top of takeSnapshot, in milliseconds of uptime.
        const val MAX_LATENCY_MS = 500
        const val DOCUMENT_ID = 1
        const val HTML_ID = 2
        const val BODY_ID = 3

        /** rrweb's mouse interaction types for a touch going down and up. */
        const val TOUCH_START = 7
        const val TOUCH_END = 9
    }
}
