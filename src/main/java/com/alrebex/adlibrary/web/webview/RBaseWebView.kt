/*
 * Gives every SDK web view JavaScript from construction, before any content is loaded into it.
 */
package com.alrebex.adlibrary.web.webview

import android.content.Context
import android.webkit.WebView

/** The SDK's web view: ad markup runs its scripts. */
open class RBaseWebView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
    }
}
