/*
 * Declares the callback a banner load answers with: either a ready banner view or an error.
 */
package com.alrebex.out

import com.alrebex.RXError
import com.alrebex.banner.RXBannerView

object RXSdkAd {
    interface RXBannerAdListener {
        fun success(adInfo: RXAdInfo, bannerView: RXBannerView)
        fun failure(adInfo: RXAdInfo, error: RXError)
    }
}
