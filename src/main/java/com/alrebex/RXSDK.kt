/*
 * Records the application context and the ad server's base url, and treats an empty url as not
 * initialized.
 */
package com.alrebex

import android.content.Context

/** Entry point of the SDK: an app calls [init] once, with the base url of its ad server. */
object RXSDK {
    internal var serverUrl = ""

    @JvmStatic
    fun init(context: Context, serverUrl: String) {
        RContext.getInstance().context = context.applicationContext
        this.serverUrl = serverUrl.trimEnd('/')
    }

    @JvmStatic
    fun isInitialized() = serverUrl.isNotEmpty()
}
