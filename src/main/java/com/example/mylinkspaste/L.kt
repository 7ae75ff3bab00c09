package com.example.mylinkspaste

import android.util.Log

/**
 * The app's log: each call goes to android.util.Log under the given tag.
 */
object L {
    /**
     * Each returns the int that android.util.Log returns, so callers may ignore it.
     */
    fun d(tag: String, message: String) = Log.d(tag, message)
    fun w(tag: String, message: String) = Log.w(tag, message)
    fun e(tag: String, message: String) = Log.e(tag, message)
}
