/*
 * Turns banner lifecycle moments (render, show, click, close, render failure) into unit events
 * tagged with this reporter's request and template ids, and passes each one to an optional
 * listener. A show also fires the banner's impression tracking URLs and deletes the banner from
 * the repository. A click sends its event, notifies the listener, and hands the banner to
 * ClickHelper with a ClickJumpCallback that reports each jump outcome as its own event. Only then
 * are the click tracking URLs fired. Report calls made before setEventListener reach only the
 * event stream.
 */
package com.alrebex.banner

import android.view.View
import com.alrebex.RContext
import com.alrebex.RXError
import com.alrebex.adlibrary.web.RWebViewManager
import com.alrebex.adlibrary.web.webview.RBaseWebView
import com.alrebex.cache.database.entity.OfferBanner
import com.alrebex.cache.database.repository.BannerRepository
import com.alrebex.click.ClickHelper
import com.alrebex.click.bean.ClickableBeanInfo
import com.alrebex.click.listener.OnClickJumpListener
import com.alrebex.out.RXAdInfo
import com.alrebex.out.banner.RXBannerEventListener
import com.alrebex.rcommonlib.utils.RXLogUtil
import com.alrebex.tools.eventagent.REvent
import com.alrebex.utils.TrackUtil
import org.json.JSONArray
import org.json.JSONException

/**
 * Every event this instance sends, including those from ClickJumpCallback, carries the requestId
 * and templateId given here, so one reporter belongs to one request.
 */
class BannerEventReporter(private val requestId: String,
                          private val templateId: String) {

    /**
     * Stays null until setEventListener is called; every callback goes through ?., so earlier
     * reports are sent as events only.
     */
    private var listener: RXBannerEventListener? = null
    private var clickTracked = false

    // Click tracking urls are only reported once per reporter
    private fun trackClickUrls(banner: OfferBanner) {
        try {
            if (clickTracked) {
                return
            }
            // The flag is set before any parsing, so if clickUrl fails to parse, later clicks
            // still skip tracking instead of retrying.
            clickTracked = true
            // This notice event is sent before the JSON parse, so it goes out on the first click
            // even when clickUrl is not a valid JSON array.
            REvent.sendUnitEvent(
                "rx_banner_notice",
                banner.unitId,
                templateId,
                banner.offerId,
                requestId,
                mapOf("jump_url" to banner.clickUrl, "open_type" to banner.openType)
            )
            // clickUrl must hold a JSON array of URL strings; for example, ["a","b"] makes two
            // trackUrl calls. If parsing throws, the exception is swallowed, and any URLs already
            // sent stay sent.
            val trackUrls = JSONArray(banner.clickUrl)
            var index = 0
            while (index < trackUrls.length()) {
                val trackUrl = trackUrls.getString(index)
                RXLogUtil.d("on track click $trackUrl")
                TrackUtil.trackUrl(trackUrl)
                index++
            }
        } catch (e: JSONException) { }
    }

    private fun trackImpressionUrls(banner: OfferBanner) {
        try {
            // No flag guards this, unlike click tracking, so each reportShow call fires the
            // impression URLs again.
            val trackUrls = JSONArray(banner.impressionUrl)
            var index = 0
            while (index < trackUrls.length()) {
                val trackUrl = trackUrls.getString(index)
                RXLogUtil.d("on track impress $trackUrl")
                TrackUtil.trackUrl(trackUrl)
                index++
            }
        } catch (e: JSONException) {}

    }

    fun setEventListener(pEventListener : RXBannerEventListener) {
        listener = pEventListener
    }

    fun reportShow(pOfferBanner: OfferBanner, pAdInfo: RXAdInfo) {
        // A non-empty adm selects the adm variant, which carries the markup in its payload;
        // otherwise a plain show event with no extras is sent.
        if (pOfferBanner.adm.isNotEmpty()) {
            REvent.sendUnitEvent(
                "rx_banner_adm_show",
                pOfferBanner.unitId,
                templateId,
                pOfferBanner.offerId,
                requestId,
                mapOf("adm" to pOfferBanner.adm)
            )
        } else {
            REvent.sendUnitEvent(
                "rx_banner_show",
                pOfferBanner.unitId,
                templateId,
                pOfferBanner.offerId,
                requestId,
                null
            )
        }
        // The listener hears the show before impression tracking runs and before the banner leaves
        // the repository.
        listener?.onAdShow(pAdInfo)
        trackImpressionUrls(pOfferBanner)
        // Removing the offer by offerId and unitId means the load controller's cache lookup will
        // not serve this shown banner again.
        this.deleteBanner(pOfferBanner)
    }

    fun reportClick(pOfferBanner: OfferBanner, pAdInfo: RXAdInfo) {
        REvent.sendUnitEvent(
            "rx_banner_click",
            pOfferBanner.unitId,
            templateId,
            pOfferBanner.offerId,
            requestId,
            mapOf("jump_url" to pOfferBanner.clickUrl, "open_type" to pOfferBanner.openType)
        )
        listener?.onAdClick(pAdInfo)

        // A new ClickHelper is built for each click from the RContext context. The callback keeps
        // this reporter so it can read its ids later.
        val clickHelper = ClickHelper(RContext.getInstance().context, pOfferBanner.unitId)
        clickHelper.clickAndJump2Target(pOfferBanner, ClickJumpCallback(pOfferBanner, this))

        // Runs after clickAndJump2Target returns. The rx_banner_click event goes out on every
        // click, but tracking happens only on the first.
        trackClickUrls(pOfferBanner)
    }

    fun reportRender(pOfferBanner: OfferBanner) {
        REvent.sendUnitEvent(
            "rx_banner_render",
            pOfferBanner.unitId,
            templateId,
            pOfferBanner.offerId,
            requestId,
            null
        )
    }

    fun reportClose(pOfferBanner: OfferBanner, pAdInfo: RXAdInfo, pRxBaseWebView : RBaseWebView?) {
        REvent.sendUnitEvent(
            "rx_banner_close",
            pOfferBanner.unitId,
            templateId,
            pOfferBanner.offerId,
            requestId,
            null
        )
        // When a web view is passed, it is cleared before the listener receives onAdClose.
        if (pRxBaseWebView != null) {
            RWebViewManager.clear(pRxBaseWebView)
        }
        listener?.onAdClose(pAdInfo)
    }

    fun reportRenderFailure(pOfferBanner: OfferBanner, pAdInfo: RXAdInfo, pError: RXError) {
        REvent.sendUnitEvent(
            "rx_banner_render_failure",
            pOfferBanner.unitId,
            templateId,
            pOfferBanner.offerId,
            requestId,
            mapOf("reason" to pError.msg)
        )
        listener?.onRenderFail(pAdInfo, pError)
    }

    /**
     * Use this overload when no offer exists: the unit id comes from adInfo, and the offer id is
     * sent as an empty string.
     */
    fun reportRenderFailure(pAdInfo: RXAdInfo, pError: RXError) {
        REvent.sendUnitEvent(
            "rx_banner_render_failure",
            pAdInfo.unitId,
            templateId,
            "",
            requestId,
            mapOf("reason" to pError.msg)
        )
        listener?.onRenderFail(pAdInfo, pError)
    }

    fun reportRenderSuccess(pOfferBanner: OfferBanner, pView : View) {
        REvent.sendUnitEvent(
            "rx_banner_render_success",
            pOfferBanner.unitId,
            templateId,
            pOfferBanner.offerId,
            requestId,
            null
        )
        listener?.onRenderSuccess(pView)
    }

    private fun deleteBanner(pOfferBanner: OfferBanner) {
        BannerRepository.deleteBanner(pOfferBanner.offerId, pOfferBanner.unitId)
    }

    /**
     * Maps each jump stage to its own event with the banner's jump URL and open type. Both failure
     * stages add result?.errorMessage as the reason. unique_id is null whenever info or its adinfo
     * is null. onStart only logs.
     */
    class ClickJumpCallback(
        private val banner: OfferBanner,
        private val reporter: BannerEventReporter
    ) : OnClickJumpListener {
        override fun onStart(info: ClickableBeanInfo?) {
            RXLogUtil.d( "click onStart")
        }

        override fun onClickJumpSuccess(info: ClickableBeanInfo?, result: ClickableBeanInfo.JumpResult?) {
            RXLogUtil.d("click onClickJumpSuccess")
            REvent.sendUnitEvent(
                "rx_banner_jump_success",
                banner.unitId,
                reporter.templateId,
                banner.offerId,
                reporter.requestId,
                mapOf("jump_url" to banner.clickUrl, "open_type" to banner.openType, "unique_id" to info?.adinfo?.uniqueId)

            )
        }

        override fun onClickJumpFailure(info: ClickableBeanInfo?, result: ClickableBeanInfo.JumpResult?) {
            RXLogUtil.d("click onClickJumpFailure")
            REvent.sendUnitEvent(
                "rx_banner_jump_failure",
                banner.unitId,
                reporter.templateId,
                banner.offerId,
                reporter.requestId,
                mapOf("jump_url" to banner.clickUrl, "open_type" to banner.openType, "unique_id" to info?.adinfo?.uniqueId, "reason" to result?.errorMessage
                )

            )
        }

        override fun onJump2TargetFailure(info: ClickableBeanInfo?, result: ClickableBeanInfo.JumpResult?) {
            RXLogUtil.d("click onJump2TargetFailure")
            REvent.sendUnitEvent(
                "rx_banner_jump_target_failure",
                banner.unitId,
                reporter.templateId,
                banner.offerId,
                reporter.requestId,
                mapOf("jump_url" to banner.clickUrl, "open_type" to banner.openType, "unique_id" to info?.adinfo?.uniqueId, "reason" to result?.errorMessage
                )
            )
        }

        override fun onJump2TargetSuccess(info: ClickableBeanInfo?, result: ClickableBeanInfo.JumpResult?) {
            RXLogUtil.d("click onJump2TargetSuccess")
            REvent.sendUnitEvent(
                "rx_banner_jump_target_success",
                banner.unitId,
                reporter.templateId,
                banner.offerId,
                reporter.requestId,
                mapOf("jump_url" to banner.clickUrl, "open_type" to banner.openType, "unique_id" to info?.adinfo?.uniqueId)
            )
        }
    }
}
