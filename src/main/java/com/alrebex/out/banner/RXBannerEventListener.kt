/*
 * Receives a shown banner's events; for one finished page, render success arrives before show.
 */
package com.alrebex.out.banner

import android.view.View
import com.alrebex.RXError
import com.alrebex.out.RXAdInfo

interface RXBannerEventListener {
    fun onAdShow(adInfo: RXAdInfo)
    fun onAdClick(adInfo: RXAdInfo)
    fun onAdClose(adInfo: RXAdInfo)
    fun onRenderFail(adInfo: RXAdInfo, error: RXError)
    fun onRenderSuccess(view: View)
}
