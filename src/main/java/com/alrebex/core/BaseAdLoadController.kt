/*
 * Provides the load machinery shared by ad types for one unit: a subclass gives the ad type and
 * handles answers, and this class builds the offers request and routes its result.
 * generateRequestId must run before requestFromServer, since the id travels with the request and
 * marks which answer is current. Answers are posted to the main looper and dropped once a newer id
 * has replaced theirs.
 */
package com.alrebex.core

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.alrebex.RXError
import com.alrebex.RXSDK
import com.alrebex.utils.TrackUtil
import java.util.UUID
import org.json.JSONException

/** The template a unit's ads are shown with; its default is the one every unit uses. */
class Template(val templateId: Int = 1)

/** How a unit's offers are kept: here, how long a stored offer may be served (ms). */
class UnitSetting(val adCacheTime: Long = 30 * 60 * 1000L)

abstract class BaseAdLoadController(private val unitId: String, private val delay: Double) {
    var loadState = 0
        private set
    val template = Template()
    val unitSetting = UnitSetting()
    private var requestId: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    abstract fun getAdType(): Int

    abstract fun onRequestSuccess(what: String, json: String)

    abstract fun onRequestFail(what: String, error: RXError)

    open fun load() {}

    fun generateRequestId() = UUID.randomUUID().toString().also { requestId = it }

    fun changeLoadState(state: Int) {
        loadState = state
    }

    /** Asks the ad server for the unit's offers; an answer comes back on the main thread unless a newer load began. */
    fun requestFromServer() {
        val id = requestId
        val url = Uri.parse("${RXSDK.serverUrl}/offers").buildUpon().appendQueryParameter("unit_id", unitId)
            .appendQueryParameter("ad_type", getAdType().toString()).appendQueryParameter("request_id", requestId).build()
        TrackUtil.request(url.toString(), null) { result ->
            mainHandler.post {
                // A stale answer is dropped: if generateRequestId ran again meanwhile, the
                // captured id no longer matches.
                if (id != requestId) return@post
                result.onSuccess {
                    // A JSONException from the subclass's parsing becomes AD_ERROR_OFFER, and any
                    // failed request becomes NETWORK_ERROR.
                    try {
                        onRequestSuccess("offers", it)
                    } catch (e: JSONException) {
                        onRequestFail("offers", RXError.AD_ERROR_OFFER)
                    }
                }.onFailure { onRequestFail("offers", RXError.NETWORK_ERROR) }
            }
        }
    }
}
