/*
 * Writes debug messages to Logcat under the single tag RXSDK.
 */
package com.alrebex.rcommonlib.utils

import android.util.Log

object RXLogUtil {
    @JvmStatic
    fun d(msg: String) {
        Log.d("RXSDK", msg)
    }
}
