/*
 * Carries a click's identity and each stage's outcome; successful stages in ClickHelper pass a
 * JumpResult with no message.
 */
package com.alrebex.click.bean

/** What a click is about: [adinfo] names the click, shared by all its stages. */
class ClickableBeanInfo(val adinfo: AdInfo?) {
    class AdInfo(val uniqueId: String)

    class JumpResult(val errorMessage: String? = null)
}
