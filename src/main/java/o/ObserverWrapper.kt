/*
 * Holds one node of a snapshot tree: its id, its position, size and depth, its scroll, and an
 * optional transform and mask tag. Children are appended in order through applyTo, and the
 * background colour is set after construction. Per-node data taken while picturing, namely a cache
 * key and a Compose screenshot, lives in a separate Extras object.
 */
package o

import android.graphics.Matrix
import app.attach.ComposeScreenshot

/**
 * One node of a snapshot: a view or a Compose layout, where it is, and what it shows.
 */
internal class ObserverWrapper(
    val id: Int,
    val identification: String,
    val hidden: Boolean,
    val nodeRef: String = "div",
    val x: Int,
    val y: Int,
    val z: Float,
    val width: Int,
    val height: Int,
    val scrollX: Int = 0,
    val scrollY: Int = 0,
    val matrix: Matrix? = null,
    val maskTag: String? = null,
    val density: Float = 1f,
    val clipRect: Boolean = false,
) {
    /**
     * Mutable holder that is filled in while the node's picture is taken. Each node owns one
     * instance, reached through extras().
     */
    class Extras {
        /** Key of this node's ViewScreenshot in the CacheState. */
        var cacheKey: Int? = null
        var composeScreenshot: ComposeScreenshot? = null
    }

    val children = ArrayList<ObserverWrapper>()
    var backgroundColor: Int? = null
        private set
    private val extras = Extras()

    fun id(): Int = id

    fun maskTag(): String? = maskTag

    /** A blocked node: shown as a plain block, without picture or children. */
    fun isInvisible(): Boolean = hidden

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }

    fun applyTo(child: ObserverWrapper) {
        children.add(child)
    }

    fun extras(): Extras = extras
}
