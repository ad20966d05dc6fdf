/*
 * Checks how Compose content is recorded. LayoutNodes inserted under the example's
 * AndroidComposeView must become child elements of the compose root, with their layout ids,
 * blocking, masking and embedded views. It also checks that draw nodes are taken from compat and
 * delegating nodes, that reflection diagnostics are logged only when the log tag allows DEBUG, and
 * that repeated redraws add no attach-state listeners.
 */
package app.compose

import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.compose.ui.layout.LayoutIdElement
import androidx.compose.ui.node.BackwardsCompatNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.LayoutNode
import app.attach.Logger
import app.replay.support.ReplayTagElement
import com.amplitude.android.sessionreplay.SessionReplay
import example.ExampleActivity
import example.ExampleHost
import example.attribute
import example.children
import example.elements
import example.fullSnapshots
import example.named
import example.picture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    @Test
    fun layoutsInAComposeViewBecomeNodesUnderItsParent() {
        val host = ExampleHost().open { activity ->
            val root = activity.compose.root
            // An unplaced node must not appear, and neither must the child beneath it.
            root.insertAt(2, LayoutNode(0, 0, 50, 50).apply {
                isPlaced = false
                insertAt(0, LayoutNode(0, 0, 10, 10).apply { modifier = LayoutIdElement("lost") })
            })
            // A node with zero width must be left out as well.
            root.insertAt(3, LayoutNode(0, 0, 0, 10).apply { modifier = LayoutIdElement("empty") })
            // A node holding an embeddedView must be recorded with that Android view as its only
            // child.
            root.insertAt(4, LayoutNode(200, 0, 60, 40).apply { embeddedView = TextView(activity) })
            root.insertAt(5, LayoutNode(260, 0, 60, 40).apply {
                // The parent is tagged amp-mask, and its child carries amp-block combined with a
                // layout id. The child must keep its name, and its style is expected to lack the
                // block colour.
                modifier = ReplayTagElement("amp-mask")
                insertAt(0, LayoutNode(0, 0, 30, 20).apply { modifier = ReplayTagElement("amp-block") then LayoutIdElement("kept") })
            })
        }
        val snapshot = host.events().fullSnapshots().last()
        // The content root is the only LinearLayout with the white background. The compose view is
        // its child named unknown.
        val parent = snapshot.named("android.widget.LinearLayout").single { "rgba(255,255,255,1.0)" in it.attribute("style")!! }
        val composeRoot = parent.children().single { it.attribute("data-name") == "unknown" }
        // 320 by 80 matches the compose view's MATCH_PARENT by 80 layout.
        assertTrue("width:320px;height:80px" in composeRoot.attribute("style")!!)
        // Destructuring relies on order: after the unplaced and empty nodes are dropped, the
        // root's title, blocked, interop and masked nodes remain in insertion order.
        val (title, blocked, interop, masked) = composeRoot.children()
        assertEquals("title", title.attribute("data-name"))
        assertTrue(title.attribute("style")!!.startsWith("position:absolute;left:0px;top:0px;width:200px;height:40px"))
        val picture = title.picture()!!
        assertEquals(Color.RED, picture.getPixel(picture.width / 2, picture.height / 2))
        // The blocked node must show the block colour and keep none of its child.
        assertTrue("#808080" in blocked.attribute("style")!! && blocked.children().isEmpty())
        assertEquals("android.widget.TextView", interop.children().single().attribute("data-name"))
        assertTrue("#808080" !in masked.children().single { it.attribute("data-name") == "kept" }.attribute("style")!!)
        assertTrue(snapshot.elements().none { it.attribute("data-name") in setOf("lost", "empty") })
    }

    @Test
    fun drawNodesAreTakenFromDrawingCompatNodesAndDelegates() {
        // Fill is a DrawModifier, so its compat node counts, while the LayoutIdElement node does
        // not. A DelegatingNode contributes its drawing delegate, an empty one adds nothing, and
        // the results keep input order.
        val drawing = BackwardsCompatNode(ExampleActivity.Fill(Color.RED))
        val inner = BackwardsCompatNode(ExampleActivity.Fill(Color.BLUE))
        val nodes = listOf(
            drawing,
            BackwardsCompatNode(LayoutIdElement("no drawing")),
            object : DelegatingNode() { init { delegate(inner) } },
            object : DelegatingNode() {},
        )
        val collected = ArrayList<DrawModifierNode>()
        nodes.forEach { DrawNodeCollector.collectDrawNodes(collected, it) }
        assertEquals(listOf(drawing, inner), collected)
    }

    @Test
    fun diagnosticsAreLoggedOnlyWhenSwitchedOn() {
        val context = RuntimeEnvironment.getApplication()
        // Session ids 1 and 2 give two instances. Only the second is created after the tag is made
        // loggable at DEBUG.
        SessionReplay(context, 1)
        assertTrue(ShadowLog.getLogsForTag(Logger.TAG).none { it.msg.startsWith("Reflection utils") })
        ShadowLog.setLoggable(Logger.TAG, Log.DEBUG)
        SessionReplay(context, 2)
        // The diagnostics must be one message of 17 lines. No line may end in a null value, and
        // one line must name AndroidComposeView.getRoot.
        val lines = ShadowLog.getLogsForTag(Logger.TAG).single { it.msg.startsWith("Reflection utils") }.msg.lines()
        assertEquals(17, lines.size)
        assertTrue(lines.none { it.endsWith(": null") })
        assertTrue("getRoot Method: public final androidx.compose.ui.node.LayoutNode androidx.compose.ui.platform.AndroidComposeView.getRoot()" in lines)
    }

    /** The attach-state listeners that [view] holds. */
    private fun attachListeners(view: View): Int {
        // Reads View's private mListenerInfo by reflection, then the attach-state listener
        // collection inside it.
        val info = View::class.java.getDeclaredField("mListenerInfo").apply { isAccessible = true }.get(view)
        return (info.javaClass.getDeclaredField("mOnAttachStateChangeListeners").apply { isAccessible = true }.get(info) as Collection<*>).size
    }

    @Test
    fun redrawnViewsKeepTheirListenerCount() {
        val host = ExampleHost().open()
        val before = attachListeners(host.activity.title) to attachListeners(host.activity.compose)
        // Three text changes, each followed by settling, redraw the views. The counts must equal
        // those taken after opening, so recording adds no listener per redraw.
        repeat(3) {
            host.activity.title.text = "Text $it"
            host.settle()
        }
        assertEquals(before, attachListeners(host.activity.title) to attachListeners(host.activity.compose))
    }
}
