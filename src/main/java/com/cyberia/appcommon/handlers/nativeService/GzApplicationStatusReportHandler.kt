/*
 * Keeps the login token the web page supplies and reports behaviour records to a server. The
 * page's onLogin and onLogout calls set or clear the token in memory and in preferences, and the
 * constructor reads it back from there. Each activity resume and pause, and each uncached login,
 * posts a JSON record with a behaviourType to one endpoint, sending the current token or an empty
 * string.
 */
package com.cyberia.appcommon.handlers.nativeService

import android.app.Activity
import android.webkit.WebView
import com.cyberia.appcommon.GzActivityLifeCycleDelegatorHandler
import com.cyberia.appcommon.get
import com.cyberia.appcommon.getPreferences
import com.cyberia.appcommon.handlers.GzNativeHandler
import com.cyberia.appcommon.postJson
import com.cyberia.appcommon.registerLifeCycleHandler
import com.cyberia.appcommon.set
import okhttp3.HttpUrl
import org.json.JSONObject

class GzApplicationStatusReportHandler(val activity: Activity, val apiUrl: String) : GzNativeHandler, GzActivityLifeCycleDelegatorHandler {
  override fun getNames(): Array<String> = arrayOf("onLogin", "onLogout")

  private val tokenKey = "com.cyberia.appcommon.ApplicationStatusReportToken"
  var token: String? = null

  /**
   * Registering here links the resume and pause reports to the activity, and the stored token is
   * restored so reports made before the next onLogin still carry it.
   */
  init {
    activity.registerLifeCycleHandler(this)
    val preferences = activity.getPreferences()
    token = preferences?.get(tokenKey)
  }

  override fun handle(view: WebView, name: String, callback: (err: String?, result: JSONObject?) -> Unit, param: JSONObject?) {
    when (name) {
      "onLogin" -> {
        // With no param the token becomes null, and with a param lacking "token", optString yields
        // an empty string.
        token = param?.optString("token")
        val preferences = activity.getPreferences()
        preferences?.set(tokenKey, token)

        // Posts only when param exists and "cached" is present and false; a null param or a
        // missing key both fall back to true and skip the record.
        if (!(param?.optBoolean("cached", true) ?: true)) {
	        requestUrl()?.let {
		        postJson(it, token ?: "", JSONObject(mapOf(
			        "behaviourType" to 3
		        )))
	        }
        }
      }
      "onLogout" -> {
        token = null
        val preferences = activity.getPreferences()
        preferences?.set(tokenKey, null)
      }
    }
  }

  override fun onCreate(activity: Activity) {

  }

  override fun onStart(activity: Activity) {

  }

  override fun onRestart(activity: Activity) {

  }

  /**
   * Sent on each pause with behaviourType 2, and nothing is sent when the URL can't be built.
   */
  override fun onPause(activity: Activity) {
    requestUrl()?.let {
      postJson(it, token ?: "", JSONObject(mapOf(
        "behaviourType" to 2
      )))
    }
  }

  override fun onResume(activity: Activity) {
    requestUrl()?.let {
      postJson(it, token ?: "", JSONObject(mapOf(
        "behaviourType" to 1
      )))
    }
  }

  override fun onStop(activity: Activity) {

  }

  override fun onDestroy(activity: Activity) {

  }

	/**
	 * Appends the two path segments to apiUrl, or returns null when apiUrl doesn't parse, which
	 * turns every post above into a no-op.
	 */
	private fun requestUrl() =
		HttpUrl.parse(apiUrl)?.newBuilder()?.addPathSegments("user-behaviour-record/record")?.build()
}
