/*
 * Remembers Compose layouts' modifier and child vectors through weak references. The cache alone
 * does not keep those collections from being garbage collected.
 */
package app.replay.support

import androidx.compose.runtime.collection.MutableVector
import java.lang.ref.WeakReference

/** A layout's modifiers and children, as last seen. */
class WeakRefPair(
    val modifiersRef: WeakReference<MutableVector<*>?>,
    val childrenRef: WeakReference<MutableVector<*>?>,
)

/** Compose layouts' [WeakRefPair]s, by the id of the view's node that holds them and then by node id. */
class NodeCache {
    val cache = HashMap<Int, LinkedHashMap<Int, WeakRefPair>>()
}
