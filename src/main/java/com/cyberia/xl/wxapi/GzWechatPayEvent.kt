package com.cyberia.xl.wxapi

/**
 * 微信支付结果事件响应
 */
data class GzWechatPayEvent(val errorCode : Int)
