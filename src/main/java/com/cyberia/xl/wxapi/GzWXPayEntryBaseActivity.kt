/*
 * Receives WeChat's callback intents for payments. On creation and on each new intent it hands the
 * intent to an API object built with the subclass's app id. When a pay response arrives, it posts
 * the error code on the default EventBus and closes, and it ignores all other requests and
 * responses.
 */
package com.cyberia.xl.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus

/**
 * 微信返回页面的基础实现
 */
abstract class GzWXPayEntryBaseActivity : Activity(), IWXAPIEventHandler {
    private var api : IWXAPI? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.api = WXAPIFactory.createWXAPI(this, provideAppKey())
        this.api!!.handleIntent(this.intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that getIntent returns this latest intent rather than the one that started the
        // activity.
        this.intent = intent
        this.api!!.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Publish the payment result and close this page
            EventBus.getDefault().post(GzWechatPayEvent(resp.errCode))
            finish()
        }
    }

    abstract protected fun provideAppKey() : String
}
