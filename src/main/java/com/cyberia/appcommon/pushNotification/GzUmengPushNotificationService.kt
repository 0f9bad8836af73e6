/*
 * Links the Umeng push SDK to the shared push service base class. The constructor registers the
 * device and passes any returned token to onReceiveToken, together with the channel name umeng and
 * the manifest app key. It also routes notification, custom and custom-action-click messages
 * through processUmengMessage into onReceivedData.
 */
package com.cyberia.appcommon.pushNotification

import android.content.Context
import com.cyberia.appcommon.applicationMetadata
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import org.json.JSONObject

class GzUmengPushNotificationService(ctx: Context) : GzPushNotificationService(ctx) {
    /**
     * Read lazily from manifest meta-data; while it is null, every token is dropped.
     */
    private val umengAppKey : String? by ctx.applicationMetadata("UMENG_APPKEY")

    private var agent: PushAgent? = null

    init {
        agent = PushAgent.getInstance(ctx)
        agent!!.register(object : IUmengRegisterCallback {
            override fun onSuccess(token: String?) {
                val appKey = umengAppKey
                if (token != null && appKey != null) {
                    onReceiveToken(token, "umeng", appKey)
                }
            }

            override fun onFailure(code: String?, message: String?) {
            }

        })

        agent!!.setMessageHandler(object : UmengMessageHandler() {
            override fun dealWithNotificationMessage(context: Context?, message: UMessage?) {
                // The SDK's default handling runs before the payload is forwarded.
                super.dealWithNotificationMessage(context, message)
                processUmengMessage(message)
            }

            override fun dealWithCustomMessage(context: Context?, message: UMessage?) {
                super.dealWithCustomMessage(context, message)
                processUmengMessage(message)
            }
        })

        agent!!.notificationClickHandler = object : UmengNotificationClickHandler() {
            override fun dealWithCustomAction(context: Context?, message: UMessage?) {
                super.dealWithCustomAction(context, message)
                processUmengMessage(message)
            }
        }
    }

    /**
     * Builds one JSON object from the message's extra fields plus the body field of the raw
     * payload, so extra {id: 5} with body hi gives {id: 5, body: hi}; a null message does nothing.
     */
    fun processUmengMessage(message : UMessage?) {
        message?.let {
            val json = JSONObject(message.extra)
            json.put("body", message.raw.get("body"))
            onReceivedData(json)
        }
    }
}
