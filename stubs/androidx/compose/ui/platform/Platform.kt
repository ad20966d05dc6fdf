// Stand-in for Jetpack Compose (not served here): the few classes and members that the library
// calls or finds by reflection, under their real names. It lays out nothing and draws nothing on
// its own; a host's draw node draws through the scope's canvas.
package androidx.compose.ui.platform

import android.content.Context
import android.view.ViewGroup
import androidx.compose.ui.node.LayoutNode

interface InspectableValue {
    val valueOverride: Any? get() = null
}

/** The view that holds a tree of layouts; its root takes the view's size. */
class AndroidComposeView(context: Context) : ViewGroup(context) {
    val root = LayoutNode().also { it.owner = this }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Only the root gets sized here, while Compose measures and places the whole tree at this
        // point.
        root.width = r - l
        root.height = b - t
    }
}
