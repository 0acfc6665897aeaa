/*
 * Tears down a banner's web view in a fixed order, so loading stops and its content is emptied
 * before the view is destroyed.
 */
package com.alrebex.adlibrary.web

import android.view.ViewGroup
import com.alrebex.adlibrary.web.webview.RBaseWebView

object RWebViewManager {
    /** Stops and empties the web view, takes it off its parent and destroys it. */
    @JvmStatic
    fun clear(webView: RBaseWebView) {
        webView.stopLoading()
        webView.loadUrl("about:blank")
        webView.clearHistory()
        webView.removeAllViews()
        (webView.parent as? ViewGroup)?.removeView(webView)
        // Destroy comes last, after the view has left its parent, since a destroyed web view must
        // not be used again.
        webView.destroy()
    }
}
