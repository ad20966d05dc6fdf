/*
 * Runs submitted tasks one at a time on the main dispatcher and pauses 100 ms after each; at most
 * one task waits while another runs, and tasks sent while that slot is full are discarded.
 */
package app.replay.support

import app.attach.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

class AsyncTaskQueue(
    coroutineScope: CoroutineScope,
    private val logger: Logger,
) {
    /**
     * Capacity 1 with DROP_LATEST means that if task A is running and B waits, a later send of C
     * is dropped rather than queued.
     */
    private val tasks = Channel<() -> Unit>(1, BufferOverflow.DROP_LATEST)

    init {
        coroutineScope.launch(Dispatchers.Main) {
            for (task in tasks) {
                try {
                    task()
                    // Skipped when the task throws, so the next task then starts without the
                    // pause.
                    delay(100)
                } catch (e: Throwable) {
                    logger.logError(e, QueueErrorMessage)
                }
            }
        }
    }

    /** Hands a task to the queue; it is dropped when another task is already waiting. */
    fun send(task: () -> Unit) {
        tasks.trySend(task)
    }
}
