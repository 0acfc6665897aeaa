/*
 * Turns a banner click into an attempt to open the offer's target url, reporting each stage to an
 * OnClickJumpListener. A fresh UUID names each click, and the same ClickableBeanInfo goes to every
 * callback. Stages run in order: onStart, then either onClickJumpFailure, or onClickJumpSuccess
 * followed by one target callback.
 */
package com.alrebex.click

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.alrebex.cache.database.entity.OfferBanner
import com.alrebex.click.bean.ClickableBeanInfo
import com.alrebex.click.bean.ClickableBeanInfo.JumpResult
import com.alrebex.click.listener.OnClickJumpListener
import java.util.UUID

class ClickHelper(private val context: Context, private val unitId: String) {

    /** The jump makes a view intent of the offer's target; the target stage opens it. */
    fun clickAndJump2Target(banner: OfferBanner, listener: OnClickJumpListener) {
        val info = ClickableBeanInfo(ClickableBeanInfo.AdInfo(UUID.randomUUID().toString()))
        listener.onStart(info)
        val target = Uri.parse(banner.targetUrl)
        // An empty or relative target parses with no scheme, so such offers fail before any
        // activity is started.
        if (target.scheme == null) {
            listener.onClickJumpFailure(info, JumpResult("offer ${banner.offerId} of $unitId has no target"))
            return
        }
        listener.onClickJumpSuccess(info, JumpResult())
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a context that is not an
            // activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            listener.onJump2TargetSuccess(info, JumpResult())
        } catch (e: ActivityNotFoundException) {
            listener.onJump2TargetFailure(info, JumpResult(e.message))
        }
    }
}
