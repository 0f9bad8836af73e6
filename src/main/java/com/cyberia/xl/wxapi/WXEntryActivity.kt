/*
 * Supplies the WeChat app id used by the shared entry base class.
 */
package com.cyberia.xl.wxapi

import com.cyberia.appcommon.handlers.share.GzWXEntryBaseActivity

class WXEntryActivity : GzWXEntryBaseActivity() {
    override fun provideAppKey(): String {
        return "YOUR_WECHAT_APP_ID"
    }
}
