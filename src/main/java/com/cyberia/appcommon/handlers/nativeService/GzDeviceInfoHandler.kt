/*
 * Answers the page's "deviceInfo" call with the device ID, brand, model and the push channels
 * gathered so far, and forwards app events into the page through webViewControl. Push channels
 * arrive as sticky bus events and accumulate in shared state that handle reads on each call.
 * Resume and incoming notifications call named JavaScript functions. Bus registration happens at
 * construction and is undone when the activity is destroyed.
 */
package com.cyberia.appcommon.handlers.nativeService

import android.app.Activity
import android.os.Build
import android.provider.Settings
import android.webkit.WebView
import com.cyberia.appcommon.GzActivityLifeCycleDelegatorHandler
import com.cyberia.appcommon.GzWebViewControl
import com.cyberia.appcommon.handlers.GzNativeHandler
import com.cyberia.appcommon.pushNotification.GzPushNotificationChannel
import com.cyberia.appcommon.pushNotification.GzPushNotificationReceivedEvent
import com.cyberia.appcommon.pushNotification.GzPushNotificationRegisterEvent
import com.cyberia.appcommon.registerLifeCycleHandler
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GzDeviceInfoHandler(val activity: Activity, val webViewControl: GzWebViewControl): GzNativeHandler, GzActivityLifeCycleDelegatorHandler {
  override fun getNames(): Array<String> = arrayOf("deviceInfo")

  /**
   * Channels accumulated from register events; onReceivedToken replaces the whole array rather
   * than changing it in place.
   */
  var channels = arrayOf<GzPushNotificationChannel>()

  /**
   * Because the subscriptions are sticky, a register event posted before this handler existed is
   * delivered during this register call.
   */
  init {
    EventBus.getDefault().register(this)
    activity.registerLifeCycleHandler(this)
  }

  override fun onCreate(activity: Activity) {

  }

  override fun onStart(activity: Activity) {

  }

  override fun onRestart(activity: Activity) {

  }

  override fun onPause(activity: Activity) {

  }

  /**
   * Notifies the page through its "__appActived" function on every resume.
   */
  override fun onResume(activity: Activity) {
    webViewControl.callFunction("__appActived");
  }

  override fun onStop(activity: Activity) {

  }

  /**
   * Pairs with the registration in init, so the bus stops delivering to this handler once the
   * activity is destroyed.
   */
  override fun onDestroy(activity: Activity) {
    EventBus.getDefault().unregister(this)
  }

  @Throws(JSONException::class)
  override fun handle(view: WebView, name: String, callback: (err: String?, result: JSONObject?) -> Unit, param: JSONObject?) {
    val deviceId = Settings.Secure.getString(view.context.contentResolver, Settings.Secure.ANDROID_ID)

    // The top-level push fields come from the first channel with this fixed name; if there is
    // none, token, channel and appId are empty strings.
    val xiaomiChannel = channels.firstOrNull {
    	it.channel == "xiaomi"
    }

    val json = JSONObject().apply {
      put("pushNotificationToken", xiaomiChannel?.token ?: "")
      put("pushNotificationChannel", xiaomiChannel?.channel ?: "")
      // Always reported as true, whatever the channels hold.
      put("pushNotificationEnabled", true)
      put("appId", xiaomiChannel?.appKey ?: "")
	    put("platform", "android")
      put("deviceId", deviceId)
      put("brand", Build.BRAND)
      put("model", Build.MODEL)
      // Lists every accumulated channel in arrival order, including repeats from repeated events.
      put("pushNotificationTokens", JSONArray(
        channels.map {
          JSONObject().apply {
            put("token", it.token)
            put("channel", it.channel)
            put("appKey", it.appKey)
          }
        }))
    }
    callback(null, json)
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  fun onReceivedToken(event: GzPushNotificationRegisterEvent) {
    // Appends the event's channels to the existing ones, so earlier registrations stay and the
    // array grows with each event.
    channels = channels.toMutableList().apply {
      addAll(event.channels)
    }.toTypedArray()
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  fun onReceivedNotification(event: GzPushNotificationReceivedEvent) {
    // Brings the app's launch activity forward, then passes the notification data to the page's
    // "__messagePushJumpDetails" function.
    activity.startActivity(activity.packageManager.getLaunchIntentForPackage(activity.packageName))
    webViewControl.callFunction("__messagePushJumpDetails", event.data)
  }
}
