package norlavo.layout

import com.amplitude.android.sessionreplay.SessionReplay
import app.replay.webview.MetaEvent

/**
 * Log message for a created meta event.
 */
class MetaEventMessage(
    private val replay: SessionReplay,
    private val metaEvent: MetaEvent
) : () -> String {
    /**
     * Serialization with the replay's gson runs only when the message is invoked.
     */
    override fun invoke(): String = "Created meta event ${replay.gson.toJson(metaEvent)}"
}
