// Stand-in for Jetpack Compose (not served here): the few classes and members that the library
// calls or finds by reflection, under their real names. It lays out nothing and draws nothing on
// its own; a host's draw node draws through the scope's canvas.
package androidx.compose.ui.node

import android.view.View
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.DrawModifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

private const val DRAW_KIND = 1 shl 2

interface DrawModifierNode {
    fun draw(scope: ContentDrawScope)
}

interface InteroperableComposeUiNode {
    fun getInteropView(): View?
}

/** A node that hands its work to another node. */
abstract class DelegatingNode : Modifier.Node() {
    internal var delegate: Modifier.Node? = null

    protected fun <T : Modifier.Node> delegate(node: T): T = node.also { delegate = it }
}

/** Holds an element that is not a node itself; its kind is DRAW_KIND when the element draws. */
class BackwardsCompatNode(element: Modifier.Element) : Modifier.Node(), DrawModifierNode {
    var element: Modifier.Element = element

    init {
        // Compose sets a bit for every modifier kind the element implements, but only the draw bit
        // is ever set here.
        kindSet = if (element is DrawModifier) DRAW_KIND else 0
    }

    override fun draw(scope: ContentDrawScope) {
        (element as? DrawModifier)?.draw(scope)
    }
}

/** A layout's modifier elements and the chain of nodes made from them, outermost first. */
class NodeChain {
    internal var head: Modifier.Node? = null
    internal var current: MutableVector<Modifier.Element>? = null

    internal fun update(modifier: Modifier) {
        val elements = modifier.foldIn(MutableVector<Modifier.Element>()) { vector, element -> vector.apply { add(element) } }
        current = elements
        head = null
        // Compose compares old and new elements, keeps the nodes it can reuse, and builds nodes
        // straight from node elements. This stub rebuilds the whole chain on every update and
        // wraps each element in a BackwardsCompatNode.
        for (i in elements.size - 1 downTo 0) {
            head = BackwardsCompatNode(elements[i]).also { it.child = head }
        }
    }
}

/** One layout, placed at x, y in its parent. */
class LayoutNode(
    var x: Int = 0,
    var y: Int = 0,
    override var width: Int = 0,
    override var height: Int = 0,
) : LayoutInfo, InteroperableComposeUiNode {
    internal val nodes = NodeChain()
    private val _foldedChildren = MutableVector<LayoutNode>()
    internal var measurePolicy: Any? = null
    /**
     * Compose sorts these children by z-index and placement order, but here they stay unsorted, in
     * the order they were inserted.
     */
    internal val zSortedChildren: MutableVector<LayoutNode> get() = _foldedChildren
    internal var owner: View? = null
    private var parent: LayoutNode? = null
    var embeddedView: View? = null
    override var isPlaced: Boolean = true
    override val isAttached: Boolean get() = parent?.isAttached ?: (owner != null)
    override val coordinates: LayoutCoordinates get() = LayoutCoordinates(x, y, width, height)
    /**
     * The density is fixed at 1 and the direction at left-to-right, whereas Compose takes both
     * from the owner and its environment.
     */
    override val density: Density get() = Density(1f)
    override val layoutDirection: LayoutDirection get() = LayoutDirection.Ltr

    var modifier: Modifier = Modifier
        set(value) {
            field = value
            nodes.update(value)
        }

    fun insertAt(index: Int, instance: LayoutNode) {
        _foldedChildren.add(index, instance)
        // Compose also attaches the new child to the owner when there is one; here only the parent
        // link is set.
        instance.parent = this
    }

    override fun getInteropView(): View? = embeddedView
}
