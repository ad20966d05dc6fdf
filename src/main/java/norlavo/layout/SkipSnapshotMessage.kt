package norlavo.layout

/**
 * Log message for a snapshot skipped because of processing latency.
 */
class SkipSnapshotMessage(private val latencyMs: Long) : () -> String {
    /**
     * The 500 is literal text, and only latencyMs varies between messages.
     */
    override fun invoke(): String =
        "Skipping snapshot processing since processing latency ($latencyMs) > (500)"
}
