/*
 * Supplies the WeChat app id that the payment entry base class uses.
 */
package com.cyberia.xl.wxapi

import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : GzWXPayEntryBaseActivity(), IWXAPIEventHandler {
    override fun provideAppKey(): String {
        return "YOUR_WECHAT_APP_ID"
    }
}
