/*
 * Sends the library's messages to Android's Log under one tag. log and debug write at info and
 * debug level, and every error overload writes at error level, with the throwable's stack trace
 * when one is given.
 */
package app.attach

import android.util.Log

/**
 * The host app's own logger, handed to SessionReplay when the host wants its messages.
 */
interface AmplitudeLogger {
    fun debug(message: String)
}

/**
 * The library's logger. Writes through [Log] under [TAG]; messages are built only when logged.
 */
class Logger(val amplitudeLogger: AmplitudeLogger? = null) {
    fun log(message: () -> String) {
        Log.i(TAG, message())
    }

    fun debug(message: () -> String) {
        Log.d(TAG, message())
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }

    fun logError(e: Throwable, message: () -> String) {
        Log.e(TAG, message(), e)
    }

    fun reportError(message: () -> String) {
        Log.e(TAG, message())
    }

    fun reportError(e: Throwable) {
        // The throwable's own message is used as the text, and it may be null.
        Log.e(TAG, e.message, e)
    }

    companion object {
        const val TAG = "SessionReplay"
    }
}
