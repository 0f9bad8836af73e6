/*
 * Shares a web page or text to WeChat from a WebView "wechatShare" request and reports the result
 * when a GzWechatShareEvent arrives. The instance subscribes to EventBus when it is constructed
 * and creates the WeChat API on the first request. Each request stores its callback and sends the
 * message. The main-thread subscriber calls that callback and clears it. A newer request replaces
 * a stored callback, so only the latest request receives a result.
 */
package com.cyberia.appcommon.handlers.share

import android.util.Base64
import android.webkit.WebView
import com.cyberia.appcommon.handlers.GzNativeHandler
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class GzWechatShareHandler(val appKey: String): GzNativeHandler {

    private var wxApi: IWXAPI? = null
    /**
     * Callback of the latest request. While it is null, share events are ignored.
     */
    private var callback:((String?, JSONObject?) -> Unit)? = null

    init {
        EventBus.getDefault().register(this)
    }

    override fun handle(
        view: WebView,
        name: String,
        callback: (String?, JSONObject?) -> Unit,
        param: JSONObject?
    ) {
        // The API is created and registered with appKey only on the first call and reused after
        // that.
        wxApi = wxApi ?: run {
            val api = WXAPIFactory.createWXAPI(view.context, null)
            api.registerApp(appKey)
            api
        }

        if (wxApi!!.isWXAppInstalled) {
            // optString returns "" for a missing key, so the blank checks below treat an absent
            // field as blank.
            val text = param?.optString("text")
            val url = param?.optString("url")
            // a non-blank url is shared as a web page, otherwise non-blank text as plain text
            val mediaObj: WXMediaMessage.IMediaObject? = url?.takeIf { it.isNotBlank() }?.run {
                WXWebpageObject(this)
            } ?: text?.takeIf { it.isNotBlank() }?.run {
                WXTextObject(this)
            }
            mediaObj?.run {
                val mediaMsg = WXMediaMessage()
                mediaMsg.mediaObject = this
                mediaMsg.title = param?.optString("title")
                // optString with a null fallback returns null when the key is absent, so text is
                // used instead. For example, no description with text "hi" gives the description
                // "hi".
                mediaMsg.description = param?.optString("description", null) ?: text
                param?.optString("thumbnail")?.run {
                    if (length > 0) {
                        // android.util.Base64.decode throws IllegalArgumentException on invalid
                        // input.
                        mediaMsg.thumbData = Base64.decode(this, Base64.DEFAULT)
                    }
                }

                val req = SendMessageToWX.Req()
                // The current time in milliseconds, as a string, serves as the transaction id.
                req.transaction = System.currentTimeMillis().toString()
                req.message = mediaMsg
                // If toChat is true, the message goes to a chat session; if it is false or
                // missing, it goes to the timeline.
                req.scene = if (param?.optBoolean("toChat") ?: false)
                        SendMessageToWX.Req.WXSceneSession
                    else
                        SendMessageToWX.Req.WXSceneTimeline

                this@GzWechatShareHandler.callback = callback
                wxApi!!.sendReq(req)
            } ?: callback("share content is empty", null)
        } else {
            callback("wechat is not installed", JSONObject(mapOf("resultCode" to -100)))
        }
    }

    override fun getNames(): Array<String> {
        return arrayOf("wechatShare")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedShareEvent(event: GzWechatShareEvent) {
        callback?.run {
            // Code 0 is success; any other code becomes "share error", and the raw code is passed
            // back in resultCode.
            val errorMsg = if(event.resultCode == 0) null else "share error"
            this(errorMsg, JSONObject(mapOf("resultCode" to event.resultCode)))
            callback = null
        }
    }

}
