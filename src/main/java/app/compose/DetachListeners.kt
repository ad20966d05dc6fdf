/*
 * Two listeners that clear cached state when a view leaves its window. Each one removes its entry
 * and then unregisters itself, so one registration fires at most once.
 */
package app.compose

import android.view.View
import app.replay.support.IdGenerator
import o.ObserverWrapper

/** Drops a view's cached id once it is detached, as [ViewSnapshotter] does for a detached view. */
internal class CacheKeyDetachListener(
    private val view: View,
    private val snapshotter: ViewSnapshotter,
    private val id: Int,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit

    override fun onViewDetachedFromWindow(v: View) {
        val ids = snapshotter.viewCache.viewIds.value
        // remove(key, value) drops the entry only while it still maps to this id, so a different
        // id stored later for the same view is kept.
        ids.remove(System.identityHashCode(view), id)
        // Once no view holds an id, the counter restarts at 10, the first value above the ids kept
        // for document nodes.
        if (ids.isEmpty()) IdGenerator.counter.value.set(10)
        view.removeOnAttachStateChangeListener(this)
    }
}

/** Drops the Compose layouts cached under a view's node once its Compose view is detached. */
internal class ObserverDetachListener(
    private val view: View,
    private val snapshotter: ViewSnapshotter,
    private val observerWrapper: ObserverWrapper,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit

    override fun onViewDetachedFromWindow(v: View) {
        // The whole per-node map of layouts, keyed by the wrapper's id, is dropped in one step.
        snapshotter.nodeCache.cache.remove(observerWrapper.id())
        view.removeOnAttachStateChangeListener(this)
    }
}
