/*
 * Holds a WeChat authorization result that GzWechatLoginHandler receives through EventBus.
 */
package com.cyberia.appcommon.handlers.thirdpartyLogin

class GzWechatLoginEvent(
    val resultCode: Int,
    val code: String,
    val lang: String,
    val state: String,
    val country: String,
)
