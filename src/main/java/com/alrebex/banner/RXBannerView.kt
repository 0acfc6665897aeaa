/*
 * Builds a banner as a frame holding a close control and, once attached, a web view underneath
 * that loads the offer. Every lifecycle result goes through BannerEventReporter, which forwards it
 * to the listener given to setEventListener. The web view is made lazily on the first attach, so a
 * banner that is never attached creates none, and later attaches reuse the same page.
 */
package com.alrebex.banner

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import com.alrebex.RXError
import com.alrebex.adlibrary.web.webview.RBaseWebView
import com.alrebex.cache.database.entity.OfferBanner
import com.alrebex.core.Template
import com.alrebex.out.RXAdInfo
import com.alrebex.out.banner.RXBannerEventListener

/**
 * Shows a banner offer: it renders when first attached, is shown when the page has loaded, reports
 * a tap as a click, and closes from its close control.
 */
@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
class RXBannerView(requestId: String, private val banner: OfferBanner, context: Context) : FrameLayout(context) {
    /**
     * Carries only the unit id, and is the value every listener callback from this banner
     * receives.
     */
    private val adInfo = RXAdInfo(banner.unitId)
    private val reporter = BannerEventReporter(requestId, Template().templateId.toString())
    private var webView: RBaseWebView? = null

    /**
     * The close control is added first; the web view is later inserted at index 0, so the control
     * stays drawn above it and becomes child 1.
     */
    init {
        addView(TextView(context).apply {
            text = "✕"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener { close() }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP))
    }

    fun setEventListener(listener: RXBannerEventListener) = reporter.setEventListener(listener)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Guards re-attachment: after a detach and a new attach the banner keeps its page and
        // reports no second render.
        if (webView != null) return
        reporter.reportRender(banner)
        // WebView construction can throw; the failure is then reported as RENDER_ERROR and the
        // banner keeps only its close control.
        val web = try {
            RBaseWebView(context)
        } catch (e: RuntimeException) {
            reporter.reportRenderFailure(adInfo, RXError.RENDER_ERROR)
            return
        }
        webView = web
        web.webViewClient = object : WebViewClient() {
            // A finished page counts as both a render success and a show, in that order.
            override fun onPageFinished(view: WebView, url: String?) {
                reporter.reportRenderSuccess(banner, this@RXBannerView)
                reporter.reportShow(banner, adInfo)
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                reporter.reportRenderFailure(banner, adInfo, RXError.RENDER_ERROR)
            }
        }
        // Only finger-up counts as a click, so one tap reports once; returning false lets the web
        // view still handle the touch.
        web.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) reporter.reportClick(banner, adInfo)
            false
        }
        addView(web, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Markup wins; with no adm, the image url is wrapped in a full-width img tag.
        val html = banner.adm.ifEmpty { "<img src=\"${banner.imageUrl}\" style=\"width:100%\">" }
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    private fun close() {
        // The close is reported with the web view before the banner leaves its parent; with no
        // parent the removal does nothing.
        reporter.reportClose(banner, adInfo, webView)
        (parent as? ViewGroup)?.removeView(this)
    }
}
