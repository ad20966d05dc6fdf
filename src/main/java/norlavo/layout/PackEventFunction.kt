/*
 * Adapts an EventPacker's pack method into a function from RREvent to String.
 */
package norlavo.layout

import com.amplitude.sessionreplay.transform.rrweb.RREvent

/**
 * Function reference to [EventPacker.pack].
 */
class PackEventFunction(private val packer: EventPacker) : (RREvent) -> String {
    override fun invoke(event: RREvent): String = packer.pack(event)
}
