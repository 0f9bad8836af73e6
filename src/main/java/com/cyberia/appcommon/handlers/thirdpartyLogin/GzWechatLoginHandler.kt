/*
 * Bridges a web page's "wechatLogin" call to a WeChat SDK authorization request and returns the
 * outcome through the callback given with that call. handle stores the callback and sends a
 * SendAuth request. The answer arrives later as a GzWechatLoginEvent on EventBus, and
 * onReceivedLoginEvent turns it into either data or an error string. Only one callback is held at
 * a time, so a second call before the event arrives replaces the first.
 */
package com.cyberia.appcommon.handlers.thirdpartyLogin

import android.webkit.WebView
import com.cyberia.appcommon.handlers.GzNativeHandler
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class GzWechatLoginHandler(val appKey: String) : GzNativeHandler {
    private var callback: ((error: String?, data: JSONObject?) -> Unit)? = null
    private var wxApi: IWXAPI? = null

    override fun getNames(): Array<String> = arrayOf("wechatLogin")

    init {
        // Registration must be in place before a result is posted, since a plain (non-sticky)
        // event reaching no subscriber is not delivered later.
        EventBus.getDefault().register(this)
    }

    // wechat login
    @Suppress("UNUSED_PARAMETER")
    override fun handle(view: WebView, name: String, callback: (error: String?, data: JSONObject?) -> Unit, param: JSONObject?) {
        this.callback = callback
        // The API object is created and registered with appKey only on the first call and reused
        // afterwards.
        if (wxApi == null) {
            this.wxApi = WXAPIFactory.createWXAPI(view.context, null)
            this.wxApi!!.registerApp(this.appKey)
        }

        if (this.wxApi!!.isWXAppInstalled) {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            // optString returns an empty string, not null, for a missing key, so the fallback
            // state is used only when param itself is null.
            req.state = param?.optString("state") ?: "gznb.wechat.login"
            this.wxApi!!.sendReq(req)
        } else {
            // -100 marks the missing-app case in the same resultCode field that carries SDK error
            // codes below.
            callback("wechat is not installed", JSONObject(mapOf("resultCode" to -100)))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedLoginEvent(event: GzWechatLoginEvent) {
        // An event with no pending request is dropped.
        if (this.callback == null) return
        when (event.resultCode) {
            BaseResp.ErrCode.ERR_OK -> this.callback?.invoke(
                null, JSONObject(
                    mapOf(
                        "code" to event.code,
                        "lang" to event.lang,
                        "state" to event.state,
                        "country" to event.country
                    )
                )
            )
            else -> this.callback?.invoke(
                when (event.resultCode) {
                    BaseResp.ErrCode.ERR_USER_CANCEL -> "user cancel"
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> "user denied"
                    else -> "login error"
                }, JSONObject(
                    mapOf(
                        "resultCode" to event.resultCode
                    )
                )
            )
        }
        // Clearing makes each callback fire at most once; a later event is ignored by the check
        // above.
        this.callback = null
    }
}
