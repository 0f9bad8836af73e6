/*
 * Carries the push channels and their tokens after registration succeeds.
 */
package com.cyberia.appcommon.pushNotification

class GzPushNotificationRegisterEvent(
    val channels: Array<GzPushNotificationChannel>
)
