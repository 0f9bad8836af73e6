/*
 * Gives push providers a common way to publish payloads and tokens. Both posts are sticky, so the
 * latest event reaches subscribers that register afterwards, and each token post wraps exactly one
 * channel.
 */
package com.cyberia.appcommon.pushNotification

import android.content.Context
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**PushNotification service base
 * call function onReceivedData && onReceiveToken to post event
 * */
abstract class GzPushNotificationService(
    val ctx: Context
) {
    fun onReceivedData(jsonObject: JSONObject) {
        EventBus.getDefault().postSticky(GzPushNotificationReceivedEvent(jsonObject))
    }

    fun onReceiveToken(token: String, channel: String, appKey: String) {
        EventBus.getDefault().postSticky(GzPushNotificationRegisterEvent(
            arrayOf(GzPushNotificationChannel(channel, token, appKey))
        ))
    }
}
