/*
 * Builds each event as one JSON object with unit, template, offer, request, params and time, and
 * posts it to the server's /event path. Failure events are ordinary events whose params hold only
 * the reason.
 */
package com.alrebex.tools.eventagent

import com.alrebex.RXSDK
import com.alrebex.utils.TrackUtil
import org.json.JSONObject

/** Sends each event, with all its fields, to the ad server's event endpoint. */
object REvent {
    @JvmStatic
    fun sendUnitEvent(name: String, unitId: String, templateId: String, offerId: String?,
                      requestId: String?, params: Map<String, Any?>?) {
        // A null offerId or requestId makes JSONObject.put drop that key, so the field is absent
        // rather than null; a null params map becomes {}.
        val event = JSONObject().put("name", name).put("unit_id", unitId).put("template_id", templateId)
            .put("offer_id", offerId).put("request_id", requestId).put("params", JSONObject(params ?: emptyMap<String, Any?>()))
            .put("time", System.currentTimeMillis())
        // The empty callback means the server's answer and any send failure are not looked at.
        TrackUtil.request("${RXSDK.serverUrl}/event", event.toString()) {}
    }

    @JvmStatic
    fun sendFailEvent(name: String, unitId: String, templateId: String, offerId: String?,
                      requestId: String?, reason: String) =
        sendUnitEvent(name, unitId, templateId, offerId, requestId, mapOf("reason" to reason))
}
