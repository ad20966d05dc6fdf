// Stand-in for Jetpack Compose (not served here): the few classes and members that the library
// calls or finds by reflection, under their real names. It lays out nothing and draws nothing on
// its own; a host's draw node draws through the scope's canvas.
package androidx.compose.runtime.collection

class MutableVector<T> {
    private val items = ArrayList<T>()

    val size: Int get() = items.size

    operator fun get(index: Int): T = items[index]

    fun add(element: T): Boolean = items.add(element)

    fun add(index: Int, element: T) = items.add(index, element)

    fun contentEquals(other: MutableVector<*>): Boolean = items == other.items
}
