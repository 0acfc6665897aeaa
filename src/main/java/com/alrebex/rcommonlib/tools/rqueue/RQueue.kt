/*
 * Schedules named tasks on the main looper, and each task receives its queue and name. off cancels
 * every task this queue still has pending, not just one, because removeCallbacksAndMessages(null)
 * clears the whole handler.
 */
package com.alrebex.rcommonlib.tools.rqueue

import android.os.Handler
import android.os.Looper

/** A named task on the main looper: [onDelayed] runs it after a delay unless [off] came first. */
class RQueue private constructor(private val name: String) {
    private val handler = Handler(Looper.getMainLooper())

    fun go() = this

    fun onDelayed(delayMillis: Long, task: (RQueue, String) -> Unit): RQueue {
        handler.postDelayed({ task(this, name) }, delayMillis)
        return this
    }

    fun off() = handler.removeCallbacksAndMessages(null)

    companion object {
        @JvmStatic
        fun queue(name: String) = RQueue(name)
    }
}
