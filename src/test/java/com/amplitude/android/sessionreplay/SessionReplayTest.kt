/*
 * Checks the whole recording lifecycle on the example screen, the skipping of one snapshot after a
 * slow one, and how AsyncTaskQueue handles waiting and failing tasks.
 */
package com.amplitude.android.sessionreplay

import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import androidx.compose.ui.draw.DrawModifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.LayoutNode
import app.attach.Logger
import app.replay.support.AsyncTaskQueue
import curtains.touchEventInterceptors
import example.ExampleHost
import example.attribute
import example.children
import example.fullSnapshots
import example.named
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SessionReplayTest {
    @Test
    fun recordsTheAppsWindowFromTheStart() {
        val host = ExampleHost().open()
        val decorView = host.activity.window.decorView
        // Changing the text makes a later snapshot whose title style differs from the first one's.
        host.activity.title.text = "Changed text"
        host.settle()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            // Down, move and up are all dispatched at (40, 30).
            decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 40f, 30f, 0))
        }
        // After closing, the window must hold no touch interceptor.
        host.controller.pause().stop().destroy()
        host.settle()

        val events = host.events()
        // The first stored event must be Meta (4), with an href ending in the activity class.
        assertEquals(4, events.first()["type"].asInt)
        assertTrue(events.first()["data"].asJsonObject["href"].asString.endsWith("example.ExampleActivity"))
        val snapshots = events.fullSnapshots()
        val first = snapshots.first()
        val rootId = first.named("com.android.internal.policy.DecorView").single()["id"].asInt
        val title = first.named("android.widget.TextView").first { it.attribute("style")!!.contains("height:60px") }
        assertTrue(title.attribute("style")!!.startsWith("position:absolute;left:0px;top:0px;width:320px;height:60px"))
        // The amp-block FrameLayout must be a plain block, with no children and no picture data in
        // its style.
        val blocked = first.named("android.widget.FrameLayout").single { "#808080" in it.attribute("style")!! }
        assertTrue(blocked.children().isEmpty() && "base64" !in blocked.attribute("style")!!)
        assertEquals(1, first.named("android.widget.EditText").size)
        assertTrue(snapshots.any { it.named("android.widget.TextView").none { e -> e.attribute("style") == title.attribute("style") } })
        val touches = events.filter { it["type"].asInt == 3 }.map { it["data"].asJsonObject }
        // The three touches must give exactly two stored events, of types 7 and 9. Both must have
        // source 19, the DecorView's id and x of 40.
        assertEquals(listOf(7, 9), touches.map { it["type"].asInt })
        assertTrue(touches.all { it["source"].asInt == 19 && it["id"].asInt == rootId && it["x"].asFloat == 40f })
        assertTrue(host.activity.window.touchEventInterceptors.isEmpty())
    }

    @Test
    fun skipsOneSnapshotAfterOneSlowerThan500Ms() {
        val slow = object : DrawModifier {
            // Each draw moves the shadow clock forward by 600 ms, so the snapshot that draws this
            // node measures 600 ms.
            override fun draw(scope: ContentDrawScope) = ShadowSystemClock.advanceBy(Duration.ofMillis(600))
        }
        val host = ExampleHost().open { it.compose.root.insertAt(2, LayoutNode(0, 0, 10, 10).apply { modifier = slow }) }
        host.activity.title.text = "again"
        host.settle()
        val messages = ShadowLog.getLogsForTag(Logger.TAG).map { it.msg }
        // The message after the 600 ms latency must announce the skip over 500 ms. The next
        // processing message must report 0 ms.
        val slowAt = messages.indexOf("Processing latency: 600 ms")
        assertEquals("Skipping snapshot processing since processing latency (600) > (500)", messages[slowAt + 1])
        assertEquals("Processing latency: 0 ms", messages.drop(slowAt + 2).first { it.startsWith("Processing") })
    }

    @Test
    fun queueRunsOneWaitingTaskAndDropsTheOthers() {
        // SupervisorJob keeps one failing child from cancelling the scope, so later tasks can
        // still run.
        val queue = AsyncTaskQueue(CoroutineScope(SupervisorJob()), Logger())
        val ran = ArrayList<String>()
        // Both tasks are sent before the looper runs. The first runs and throws, and the waiting
        // second one must be dropped.
        queue.send { ran += "first"; error("broken task") }
        queue.send { ran += "dropped" }
        shadowOf(Looper.getMainLooper()).idle()
        // A task sent after the failure must still run, and the failure must be logged once at
        // ERROR with its throwable.
        queue.send { ran += "after a failure" }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("first", "after a failure"), ran)
        assertNotEquals(null, ShadowLog.getLogsForTag(Logger.TAG).singleOrNull { it.type == Log.ERROR && it.throwable?.message == "broken task" })
    }
}
