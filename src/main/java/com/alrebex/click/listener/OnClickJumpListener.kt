/*
 * Receives the stages of one click in order: start, then the click jump result, then, only after a
 * click jump success, the target result.
 */
package com.alrebex.click.listener

import com.alrebex.click.bean.ClickableBeanInfo
import com.alrebex.click.bean.ClickableBeanInfo.JumpResult

interface OnClickJumpListener {
    fun onStart(info: ClickableBeanInfo?)
    fun onClickJumpSuccess(info: ClickableBeanInfo?, result: JumpResult?)
    fun onClickJumpFailure(info: ClickableBeanInfo?, result: JumpResult?)
    fun onJump2TargetFailure(info: ClickableBeanInfo?, result: JumpResult?)
    fun onJump2TargetSuccess(info: ClickableBeanInfo?, result: JumpResult?)
}
