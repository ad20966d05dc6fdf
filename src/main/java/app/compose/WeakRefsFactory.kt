package app.compose

import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.layout.LayoutInfo
import app.replay.support.ReflectionCache
import app.replay.support.WeakRefPair
import java.lang.ref.WeakReference

/**
 * A functional factory used to create [WeakRefPair] instances.
 *
 * It holds weak references to the given [MutableVector] and to the vector
 * read from the [LayoutInfo] by reflection, which is null when it cannot be read.
 */
internal class WeakRefsFactory(
    private val vector: MutableVector<*>?, private val info: LayoutInfo
) : () -> WeakRefPair {

    /**
     * Each call builds a new pair. The reflective read is retried on every call.
     */
    override fun invoke(): WeakRefPair {
        return WeakRefPair(
            modifiersRef = WeakReference(vector),
            childrenRef = with(ReflectionCache) {
                WeakReference(
                    try {
                        // A failed or non-vector read gives a WeakReference holding null rather
                        // than throwing.
                        childrenMethod.value?.invoke(info) as? MutableVector<*>
                    } catch (_: Throwable) {
                        null
                    }
                )
            }
        )
    }
}
