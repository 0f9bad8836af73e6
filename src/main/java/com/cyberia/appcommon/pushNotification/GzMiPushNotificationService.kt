/*
 * Starts Xiaomi push registration with the app id and key read from application metadata and
 * routes the SDK's log output to Logcat. Registration runs only in the main process, the one whose
 * name equals the package name. Other processes only install the logger.
 */
package com.cyberia.appcommon.pushNotification

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.cyberia.appcommon.applicationMetadata
import com.xiaomi.channel.commonutils.logger.LoggerInterface
import com.xiaomi.mipush.sdk.Logger
import com.xiaomi.mipush.sdk.MiPushClient

class GzMiPushNotificationService(val ctx: Context) {
    companion object {
        val miPushAppIdName = "com.cyberia.mi.appId"
        val miPushAppKeyName = "com.cyberia.mi.appKey"
    }

    /**
     * Both values are read from application metadata under the names declared above.
     */
    private val miPushId by ctx.applicationMetadata(miPushAppIdName)
    private val miPushKey by ctx.applicationMetadata(miPushAppKeyName)

    fun shouldInit(): Boolean {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processInfos: List<ActivityManager.RunningAppProcessInfo>? = am.runningAppProcesses
        // A process matches only when its pid is the current one and its name equals the package
        // name. If no process matches, the result is false.
        for (info in processInfos!!) {
            if (info.pid == android.os.Process.myPid() && ctx.packageName == info.processName) {
                return true
            }
        }
        return false
    }

    init {
        if (shouldInit()) {
            MiPushClient.registerPush(ctx, miPushId, miPushKey)
        }

        Logger.setLogger(ctx, object: LoggerInterface {
            // The SDK can replace this tag through setTag, and each log call uses the current
            // value.
            private var tag: String? = "MI_PUSH_TAG"
            override fun setTag(newTag: String?) {
                tag = newTag
            }

            override fun log(content: String?) {
                Log.d(tag, content)
            }

            override fun log(content: String?, t: Throwable?) {
                Log.d(tag, content, t)
            }
        })
    }
}
