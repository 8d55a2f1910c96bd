/*
 * Forwards SDK messages to android.util.Log: log() writes at info level with the throwable
 * attached, and the others write at debug, warn or error.
 */
package logging

import android.util.Log

object Logger {
    fun log(error: Throwable?, tag: String, message: String) {
        Log.i(tag, message, error)
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
