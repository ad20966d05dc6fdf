package norlavo.layout

/**
 * Log message reporting the processing latency.
 */
class ProcessingLatencyMessage(private val latencyMs: Long) : () -> String {
    /**
     * The text is formatted only when invoked, not when the instance is created.
     */
    override fun invoke(): String = "Processing latency: $latencyMs ms"
}
