// Stand-in for the Xiaomi MiPush client SDK, which no registry here serves: only the members this
// app calls. registerPush contacts nothing; the push server's part (a register result, a message)
// is played by calling the receiver's callbacks.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.xiaomi.channel.commonutils.logger.LoggerInterface

object MiPushClient {
    const val COMMAND_REGISTER = "register"

    @JvmStatic
    fun registerPush(context: Context, appId: String?, appKey: String?) {
        Logger.logger?.log("registerPush $appId: no push server here")
    }
}

object ErrorCode {
    const val SUCCESS = 0
}

object Logger {
    var logger: LoggerInterface? = null

    @JvmStatic
    fun setLogger(context: Context, logger: LoggerInterface) {
        this.logger = logger
    }
}

class MiPushMessage(var extra: Map<String, String> = HashMap())

class MiPushCommandMessage(
    var command: String? = null,
    var resultCode: Long = 0,
    var commandArguments: List<String> = emptyList()
)

abstract class PushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
    open fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {}
    open fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {}
    open fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {}
    open fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {}
    open fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) {}
}
