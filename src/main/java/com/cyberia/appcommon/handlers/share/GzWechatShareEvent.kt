/*
 * Carries a WeChat share result code from the entry activity to the share handler.
 */
package com.cyberia.appcommon.handlers.share

class GzWechatShareEvent(val resultCode: Int)
