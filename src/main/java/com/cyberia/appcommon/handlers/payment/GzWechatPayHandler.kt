/*
 * Starts WeChat Pay from a WebView "wechatPay" request and reports the result later. On first use
 * it creates the WeChat API, registers the app key and subscribes itself to EventBus. The caller's
 * callback is kept in weChatCallback until a GzWechatPayEvent arrives on the main thread, which
 * calls it and clears it. Only one payment can be pending at a time.
 */
package com.cyberia.appcommon.handlers.payment

import android.webkit.WebView
import com.cyberia.appcommon.handlers.GzNativeHandler
import com.cyberia.xl.wxapi.GzWechatPayEvent
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class GzWechatPayHandler(val appKey: String): GzNativeHandler {
    companion object {
        val WechatPayAction = "com.cyberia.com.wechatPay"
        val WechatPayResultKey = "com.cyberia.com.wechatPay.resultCode"
    }

    private var wxApi: IWXAPI? = null
    var weChatCallback: ((String?, JSONObject?) -> Unit)? = null

    override fun handle(
        view: WebView,
        name: String,
        callback: (String?, JSONObject?) -> Unit,
        param: JSONObject?
    ) {
        val context = view.context

        // Runs only while wxApi is null, so the API is created once and the instance registers
        // with EventBus only once.
        wxApi ?: run {
            wxApi = WXAPIFactory.createWXAPI(context, null)
            wxApi!!.registerApp(appKey)
            EventBus.getDefault().register(this)
        }


        // While a callback is pending, a new request is rejected at once; the slot is freed only
        // by onReceivedPaymentResult.
        weChatCallback?.run {
            callback("there is a wechat request waiting for user operation", null)
            return
        }

        if (wxApi!!.isWXAppInstalled) {
            val request = PayReq()
            // getString throws JSONException for any missing key, and a null param throws
            // NullPointerException; both happen before the callback is stored.
            param?.run {
                request.appId = getString("appid")
                request.partnerId = getString("partnerid")
                request.prepayId = getString("prepayid")
                request.packageValue = getString("package")
                request.nonceStr = getString("noncestr")
                request.timeStamp = getString("timestamp")
                request.sign = getString("sign")
            } ?: throw NullPointerException()

            weChatCallback = callback
            wxApi!!.sendReq(request)
        } else {
            // resultCode -100 tells the page that the WeChat app is missing.
            callback("wechat is not installed", JSONObject(mapOf("resultCode" to -100)))
        }
    }

    override fun getNames(): Array<String> {
        return arrayOf("wechatPay")
    }

    /**
     * Because the subscription is sticky, a result posted with postSticky before registration is
     * still delivered; if no callback is pending, it is ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onReceivedPaymentResult(event: GzWechatPayEvent) {
        weChatCallback?.run {
            val errCode = event.errorCode
            val result = JSONObject()
            result.put("result", errCode)
            // errCode 0 means success; any other code is reported as a failure, with the code in
            // "result".
            this(if (errCode == 0) null else "wechat pay fail", result)
            weChatCallback = null
        }
    }
}
