/*
 * Receives Xiaomi push callbacks and republishes them as sticky EventBus events, so a subscriber
 * registered later still gets the latest one. Pass-through and clicked messages both post their
 * extra map as a GzPushNotificationReceivedEvent. A click also starts the app's launch activity
 * first. A successful registration posts the device token, paired with the app key read from
 * metadata, as a single "xiaomi" channel.
 */
package com.cyberia.appcommon.pushNotification

import android.content.Context
import android.util.Log
import com.cyberia.appcommon.getMetadata
import com.xiaomi.mipush.sdk.ErrorCode
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class GzMiPushNotificationMessageReceiver: PushMessageReceiver() {
    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {
        val msg = message?.extra
        EventBus.getDefault().postSticky(GzPushNotificationReceivedEvent(JSONObject(msg)))
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
        context?.let {
            val packageManager = it.packageManager
            val intent = packageManager.getLaunchIntentForPackage(it.packageName)
            // The launch intent is looked up for this app's own package name.
            it.startActivity(intent)
        }
        EventBus.getDefault().postSticky(GzPushNotificationReceivedEvent(JSONObject(message?.extra)))
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {}
    override fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {}
    override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) {
        // A null register result raises an exception instead of being ignored.
        if (message == null) {
            throw NullPointerException()
        }
        if (MiPushClient.COMMAND_REGISTER == message.command) {
            if (message.resultCode == ErrorCode.SUCCESS.toLong()) {
                // For the register command, the token is the first command argument.
                val token = message.commandArguments[0]
                val key = context?.getMetadata(GzMiPushNotificationService.miPushAppKeyName)

                EventBus.getDefault()
                    .postSticky(GzPushNotificationRegisterEvent(arrayOf(GzPushNotificationChannel("xiaomi", token, key?: ""))))
            } else {
                Log.e("TOKEN_GET_ERROR", "XIAOMI___${message.resultCode}")
            }
        }
    }
}
