/*
 * Holds one banner offer, filled from the server's JSON by fromJson, and answers whether it is
 * usable and still fresh enough to serve.
 */
package com.alrebex.cache.database.entity

import org.json.JSONObject

/** A banner offer as the ad server sends it; [json] keeps that form for the cache. */
class OfferBanner {
    var offerId = ""
    var unitId = ""
    var requestId = ""
    var adm = ""
    var imageUrl = ""
    var targetUrl = ""
    /**
     * Click and impression urls are kept as JSON array text, with [] when there are none.
     */
    var clickUrl = "[]"
    var impressionUrl = "[]"
    var openType = 0
    var json = "{}"
    var createTime = 0L

    /**
     * fromJson leaves unitId, requestId and createTime untouched, so callers set those themselves.
     */
    fun fromJson(obj: JSONObject) {
        json = obj.toString()
        offerId = obj.optString("offer_id")
        adm = obj.optString("adm")
        imageUrl = obj.optString("image_url")
        targetUrl = obj.optString("target_url")
        clickUrl = obj.optJSONArray("click_url")?.toString() ?: "[]"
        impressionUrl = obj.optJSONArray("impression_url")?.toString() ?: "[]"
        openType = obj.optInt("open_type")
    }

    fun isParamsValid() = offerId.isNotEmpty() && (adm.isNotEmpty() || imageUrl.isNotEmpty())

    /**
     * With the default 30-minute cache time of 1,800,000 ms, an offer stored 29 minutes ago is
     * valid and one stored 31 minutes ago is not.
     */
    fun isCacheValid(adCacheTime: Long) = System.currentTimeMillis() - createTime < adCacheTime
}
