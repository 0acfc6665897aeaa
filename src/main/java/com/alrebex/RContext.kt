/*
 * Keeps one process-wide holder whose context RXSDK.init must set before anything reads it, or the
 * lateinit property throws.
 */
package com.alrebex

import android.content.Context

/** Holds the application context that [RXSDK.init] was given. */
class RContext private constructor() {
    lateinit var context: Context

    companion object {
        private val instance = RContext()

        @JvmStatic
        fun getInstance() = instance
    }
}
