/*
 * A fixed log message for a failed task in the replay queue, kept as a reusable lambda object.
 */
package app.replay.support

internal object QueueErrorMessage : () -> String {
    override fun invoke(): String = "Task in the replay queue failed"
}
