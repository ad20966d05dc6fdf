/*
 * Runs one session as an app would. It opens the screen, changes the title, taps the DecorView at
 * (40, 30), closes the activity, and prints each stored event as one JSON line.
 */
package example

import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example: an app that records its screen, changes a text, is touched and closes; then each
 * stored event of the session, one JSON a line. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val host = ExampleHost().open()
        host.activity.title.text = "Changed text"
        host.settle()
        val decorView = host.activity.window.decorView
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Each event uses the current uptime for both its down time and its event time.
            val now = SystemClock.uptimeMillis()
            decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 40f, 30f, 0))
        }
        host.settle()
        host.controller.pause().stop().destroy()
        host.settle()
        host.events().forEach(::println)
    }
}
