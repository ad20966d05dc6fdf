/*
 * Wraps a replay and a window as a function that, on each call, attaches the replay to the given
 * decor view.
 */
package norlavo.layout

import android.view.View
import android.view.Window
import com.amplitude.android.sessionreplay.SessionReplay

/**
 * Routes decor-view attachment back into [SessionReplay].
 */
class AttachViewCallback(
    private val replay: SessionReplay,
    private val window: Window
) : (View) -> Unit {
    override fun invoke(decorView: View) {
        replay.attachToView(decorView, window)
    }
}
