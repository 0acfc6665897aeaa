/*
 * Loads one banner for a unit. load() sends a load event, fails fast when the SDK is not
 * initialized or a load is already in state 3, then enters state 3 and arms a 5-second timeout on
 * an RQueue. It serves a cached banner if one is still valid; otherwise it requests from the
 * server, and the result comes back through onRequestSuccess or onRequestFail. Each finishing path
 * calls off() on the queue before reporting. Success delivers an RXBannerView and sets state 1;
 * failure goes through notifyLoadFailure, which sets state 2. The timedOut flag stops results that
 * arrive after a reported timeout from reaching the listener.
 */
package com.alrebex.banner

import android.content.Context
import com.alrebex.RXError
import com.alrebex.RXSDK
import com.alrebex.cache.database.entity.OfferBanner
import com.alrebex.cache.database.repository.BannerRepository
import com.alrebex.core.BaseAdLoadController
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXSdkAd
import com.alrebex.rcommonlib.tools.rqueue.RQueue
import com.alrebex.tools.eventagent.REvent
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BannerLoadController(context: Context, unitId: String,
                           delay: Double,
                           listener: RXSdkAd.RXBannerAdListener) :
    BaseAdLoadController(unitId, delay) {

    private val context: Context = context
    private val mUnitId: String = unitId
    private val mLoadListener: RXSdkAd.RXBannerAdListener = listener
    private var requestId: String? = null
    /**
     * Lazy, so the same RXAdInfo instance is handed to both success and failure callbacks.
     */
    private val adInfo by lazy { RXAdInfo(mUnitId) }
    /**
     * Read and written by the delayed timeout callback, the cache path and the request callbacks.
     */
    private val timedOut: AtomicBoolean = AtomicBoolean(false)
    /**
     * Holds the current load's delayed timeout; every finish path turns it off.
     */
    private var queue: RQueue? = null

    override fun getAdType(): Int {
        return 2
    }

    override fun load() {
        super.load()
        // A fresh id is made before the checks, so even rejected loads send their events under a
        // new id.
        requestId = generateRequestId()
        REvent.sendUnitEvent("rx_load_banner", mUnitId, template.templateId.toString(), null, requestId, null)

        if (!RXSDK.isInitialized()) {
            notifyLoadFailure(RXError.NOT_INITIALIZED, false)
            return
        }

        if (loadState == 3) {
            notifyLoadFailure(RXError.AD_REQUESTING, false)
            return
        }
        changeLoadState(3)
        // Cleared for each new load, so a timeout from an earlier load does not silence this one.
        timedOut.set(false)

        // Report a timeout if loading has not finished after 5 seconds
        this.queue = RQueue.queue(mUnitId).go().onDelayed(5000L) { _, _ ->
            if (loadState != 1 || loadState != 2) {
                notifyLoadFailure(RXError.AD_LOAD_TIMEOUT, true)
            }
        }
        // The cache lookup runs right away, so on a cache hit the timeout is turned off almost as
        // soon as it is armed.
        val cachedBanner: OfferBanner? = getCachedBanner()
        if (cachedBanner != null) {
            this.queue?.off()
            if (!timedOut.get()) {
                REvent.sendUnitEvent("rx_load_banner_success", mUnitId, template.templateId.toString(),
                    cachedBanner.offerId, requestId, mapOf("is_cache" to true))
                // requestId was assigned earlier in this same call, so the !! holds.
                mLoadListener.success(this.adInfo, RXBannerView(requestId!!, cachedBanner, context))
                changeLoadState(1)
            }
        } else {
            requestFromServer()
        }
    }

    override fun onRequestFail(what: String, error: RXError) {
        notifyLoadFailure(error, false)
    }

    @Throws(JSONException::class)
    override fun onRequestSuccess(what: String, json: String) {
        val banner = OfferBanner()

        // The response must be a JSON array whose first element is an object, and only that
        // element is used. An empty array makes get(0) throw JSONException, which propagates to
        // the caller.
        val arr = JSONArray(json)
        val obj = arr.get(0) as JSONObject
        banner.fromJson(obj)
        banner.unitId = mUnitId
        banner.requestId = requestId!!

        if (banner.isParamsValid()) {
            // The banner is stored before the timeout check, so it can serve a later load from
            // cache even when this load already timed out.
            BannerRepository.updateOrAddBanner(banner)

            this.queue?.off()
            if (!timedOut.get()) {
                REvent.sendUnitEvent("rx_load_banner_success", mUnitId, template.templateId.toString(),
                    banner.offerId, requestId, mapOf("is_cache" to false))
                mLoadListener.success(this.adInfo, RXBannerView(requestId!!, banner, context))
                changeLoadState(1)
            }
        } else {
            notifyLoadFailure(RXError.AD_ERROR_OFFER, false)
        }
    }

    private fun getCachedBanner(): OfferBanner? {
        val banner = BannerRepository.getBannerByUnitId(mUnitId)
        // Returns null, which forces a server request, when no banner is stored or when
        // isCacheValid rejects it for unitSetting.adCacheTime.
        return if (banner == null || !banner.isCacheValid(unitSetting.adCacheTime)) {
            null
        } else banner
    }

    private fun notifyLoadFailure(error: RXError, isTimeout:Boolean) {
        // The queue is turned off and the state is set to 2 even when the timedOut check then
        // suppresses the listener call.
        this.queue?.off()
        changeLoadState(2)
        // timedOut is set only here and cleared when a new load starts. Once a timeout is reported,
        // later outcomes of that load are not passed to the listener.
        if (!timedOut.get()) {
            if (isTimeout) {
                timedOut.set(true)
                REvent.sendFailEvent("rx_load_banner_timeout",
                                        mUnitId,
                                        template.templateId.toString(),
                                        null,
                                        requestId,
                    error.toString())
            } else {
                REvent.sendFailEvent("rx_load_banner_failure",
                                        mUnitId,
                                        template.templateId.toString(),
                                        null,
                                        requestId,
                    error.toString())
            }
            mLoadListener.failure(adInfo, error)
        }
    }
}
