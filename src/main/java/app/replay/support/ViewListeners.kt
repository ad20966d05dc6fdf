/*
 * Bundles the pre-draw, global-layout and touch listeners added for one view with the window that
 * holds the touch listener.
 */
package app.replay.support

import android.view.ViewTreeObserver
import android.view.Window
import curtains.OnTouchEventListener

class ViewListeners(
    val drawListener: ViewTreeObserver.OnPreDrawListener,
    val layoutListener: ViewTreeObserver.OnGlobalLayoutListener,
    val touchListener: OnTouchEventListener,
    val window: Window,
)
