/*
 * Exposes the replay's eventToJson as a plain function, so callers can serialize RREvents without
 * holding the replay.
 */
package norlavo.layout

import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.sessionreplay.transform.rrweb.RREvent

/**
 * Function reference to [SessionReplay.eventToJson].
 */
class EventToJsonFunction(private val replay: SessionReplay) : (RREvent) -> String {
    override fun invoke(event: RREvent): String = replay.eventToJson(event)
}
