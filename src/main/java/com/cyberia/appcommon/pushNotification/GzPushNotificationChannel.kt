package com.cyberia.appcommon.pushNotification

/**channel
 * string token: device token, identify app & device
 * string appKey: app identify
 * */
class GzPushNotificationChannel(
    val channel: String,
    val token: String,
    val appKey: String
)
