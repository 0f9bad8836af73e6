/*
 * Carries a received push payload as JSON to EventBus subscribers.
 */
package com.cyberia.appcommon.pushNotification

import org.json.JSONObject

class GzPushNotificationReceivedEvent(
    val data: JSONObject
)
