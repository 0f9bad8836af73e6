/*
 * Robolectric tests for push notifications and the activity helpers they rely on. The Xiaomi and
 * Umeng receivers turn a registration token or an incoming message into sticky EventBus events,
 * and MainActivity reads those events. deviceInfo reports the tokens, and a received message is
 * passed to the page's __messagePushJumpDetails and starts an activity in the app's package. The
 * last two tests cover registering and unregistering lifecycle handlers and how withPermissions
 * routes each answer to its caller.
 */
package com.cyberia.xl

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.support.v7.app.AlertDialog
import com.cyberia.appcommon.GzActivityLifeCycleDelegatorDefaultHandler
import com.cyberia.appcommon.pushNotification.GzMiPushNotificationMessageReceiver
import com.cyberia.appcommon.pushNotification.GzMiPushNotificationService
import com.cyberia.appcommon.pushNotification.GzPushNotificationChannel
import com.cyberia.appcommon.pushNotification.GzPushNotificationReceivedEvent
import com.cyberia.appcommon.pushNotification.GzPushNotificationRegisterEvent
import com.cyberia.appcommon.registerLifeCycleHandler
import com.cyberia.appcommon.unregisterLifeCycleHandler
import com.cyberia.appcommon.withPermissions
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.entity.UMessage
import com.xiaomi.mipush.sdk.ErrorCode
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val bus = EventBus.getDefault()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The default bus is process-wide, so sticky events from one test would reach the next unless
     * they are removed first.
     */
    @Before
    fun clearStickyEvents() = bus.removeAllStickyEvents()

    @Test
    fun deviceInfoGivesTokensAndPassesAppStateAndPushesToThePage() {
        // Posted before the activity exists; because it is sticky, it still reaches the screen.
        bus.postSticky(GzPushNotificationRegisterEvent(arrayOf(GzPushNotificationChannel("xiaomi", "mi-token", "mi-key"))))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = controller.get().web
        web.page("deviceInfo")
        val info = web.answer().getJSONObject(2)
        // The first channel's token is reported on its own, and the channels are also listed with
        // their app keys.
        assertEquals("mi-token", info.getString("pushNotificationToken"))
        assertEquals(Build.MODEL, info.getString("model"))
        assertEquals("mi-key", info.getJSONArray("pushNotificationTokens").getJSONObject(0).getString("appKey"))

        controller.pause()
        controller.resume()
        // Resuming calls the page's __appActived with no data.
        assertEquals("window.__appActived && __appActived()", shadowOf(web).lastEvaluatedJavascript)
        bus.postSticky(GzPushNotificationReceivedEvent(JSONObject(mapOf("id" to 5))))
        idle()
        // The received message's data becomes the page function's argument, and an activity in the
        // app's package is started.
        assertEquals("window.__messagePushJumpDetails && __messagePushJumpDetails({\"id\":5})", shadowOf(web).lastEvaluatedJavascript)
        assertEquals(app.packageName, shadowOf(controller.get()).nextStartedActivity.`package`)
        // once destroyed, the screen takes no more pushes
        controller.pause().stop().destroy()
        bus.postSticky(GzPushNotificationReceivedEvent(JSONObject(mapOf("id" to 6))))
        idle()
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun miPushRegisterResultAndMessagesBecomeStickyEvents() {
        assertTrue(GzMiPushNotificationService(app).shouldInit())
        val receiver = GzMiPushNotificationMessageReceiver()
        // A register result with this other code posts no registration event.
        receiver.onReceiveRegisterResult(app, MiPushCommandMessage(MiPushClient.COMMAND_REGISTER, 70000001, listOf("bad")))
        assertNull(bus.getStickyEvent(GzPushNotificationRegisterEvent::class.java))
        receiver.onReceiveRegisterResult(app, MiPushCommandMessage(MiPushClient.COMMAND_REGISTER, ErrorCode.SUCCESS.toLong(), listOf("mi-token")))
        val channel = bus.getStickyEvent(GzPushNotificationRegisterEvent::class.java).channels.single()
        // A successful result becomes a single xiaomi channel with the token and the build's
        // Xiaomi app key.
        assertEquals(listOf("xiaomi", "mi-token", "YOUR_MI_APP_KEY"), listOf(channel.channel, channel.token, channel.appKey))

        // A pass-through message's map becomes the received event's data.
        receiver.onReceivePassThroughMessage(app, MiPushMessage(mapOf("id" to "9")))
        assertEquals("9", bus.getStickyEvent(GzPushNotificationReceivedEvent::class.java).data.getString("id"))
    }

    @Test
    fun umengTokenAndMessagesBecomeStickyEvents() {
        // Starting the main activity sets up the push agent whose callbacks are invoked below.
        startMain()
        val agent = PushAgent.getInstance(app)
        agent.registerCallback.onSuccess("um-token")
        val channel = bus.getStickyEvent(GzPushNotificationRegisterEvent::class.java).channels.single()
        assertEquals(listOf("umeng", "um-token", "YOUR_UMENG_APPKEY"), listOf(channel.channel, channel.token, channel.appKey))

        val message = UMessage(JSONObject("""{"msg_id":"m1","display_type":"custom","body":{"custom":"hi"},"extra":{"page":"news"}}"""))
        (agent.messageHandler as UmengMessageHandler).dealWithCustomMessage(app, message)
        // A custom message's extra fields land at the top level of the event data, and its body is
        // kept as a nested object.
        val data = bus.getStickyEvent(GzPushNotificationReceivedEvent::class.java).data
        assertEquals("news", data.getString("page"))
        assertEquals("hi", data.getJSONObject("body").getString("custom"))
    }

    @Test
    fun lifeCycleHandlersGetPauseAndResumeUntilUnregistered() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val calls = mutableListOf<String>()
        val handler = object : GzActivityLifeCycleDelegatorDefaultHandler() {
            override fun onPause(activity: Activity) { calls += "pause" }
            override fun onResume(activity: Activity) { calls += "resume" }
        }
        controller.get().registerLifeCycleHandler(handler)
        // Both calls reach the handler while it is registered; the pause after unregistering does
        // not.
        controller.pause().resume()
        controller.get().unregisterLifeCycleHandler(handler)
        controller.pause()
        assertEquals(listOf("pause", "resume"), calls)
    }

    @Test
    fun eachPermissionRequestIsAnsweredToItsCallerAndAnEmptyAnswerIsNoGrant() {
        val a = startMain()
        val camera = arrayOf(Manifest.permission.CAMERA)
        val calls = mutableListOf<String>()
        // Each ask records whether its own callback ran with a grant or a denial.
        fun ask(name: String) = a.withPermissions("camera", camera, { calls += "$name granted" }, { calls += "$name denied" })
        ask("first")
        val first = shadowOf(a).lastRequestedPermission.requestCode
        // asked while the first is open, so Android answers it at once with no results
        ask("second")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Answering under the first request's code reaches the first caller, not the second.
        a.onRequestPermissionsResult(first, camera, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("second denied", "first granted"), calls)
    }
}
