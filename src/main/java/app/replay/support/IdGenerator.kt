/*
 * Hands out increasing node ids from one shared counter, starting at 10.
 */
package app.replay.support

import java.util.concurrent.atomic.AtomicInteger

/** Node ids; those below 10 are left to the snapshot's document nodes. */
object IdGenerator {
    val counter = lazy { AtomicInteger(10) }

    fun next(): Int = counter.value.getAndIncrement()
}
