/*
 * Keeps per-view tracking state and the exact listener instances added to each view, so they can
 * be detached later.
 */
package app.replay.support

import android.graphics.Point
import android.view.View
import curtains.touchEventInterceptors
import o.ObserverWrapper

internal class ViewListenerRegistry {
    val attachedViews = ArrayList<View>()

    var pendingViews = ArrayList<View>()

    var isAttached = false

    /**
     * Maps each view to its listeners.
     */
    val listenersByView = HashMap<View, ViewListeners>()

    var windowSnapshot: ObserverWrapper? = null

    var lastTouchPoint: Point? = null

    var lastTimestamp: Long? = null

    /**
     * Stops tracking a view and removes its listeners.
     */
    fun removeListeners(view: View) {
        // This runs before the lookup, so a view with no stored listeners still leaves
        // attachedViews.
        attachedViews.remove(view)
        val listeners = listenersByView[view] ?: return

        listeners.let {
            view.viewTreeObserver.removeOnPreDrawListener(it.drawListener)
            view.viewTreeObserver.removeOnGlobalLayoutListener(it.layoutListener)
            // The touch interceptor is removed from the window stored with the listeners.
            it.window.touchEventInterceptors.remove(it.touchListener)
        }
        listenersByView.remove(view)
    }
}
