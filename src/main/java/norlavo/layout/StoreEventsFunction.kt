/*
 * Lets callers pass a list of RREvents as a plain function call that stores them through the
 * replay's background session queue.
 */
package norlavo.layout

import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.sessionreplay.transform.rrweb.RREvent

/**
 * Function reference to [SessionReplay.storeEventsForSessionInBackgroundQueue].
 */
class StoreEventsFunction(private val replay: SessionReplay) : (List<RREvent>) -> Unit {
    override fun invoke(events: List<RREvent>) {
        replay.storeEventsForSessionInBackgroundQueue(events)
    }
}
