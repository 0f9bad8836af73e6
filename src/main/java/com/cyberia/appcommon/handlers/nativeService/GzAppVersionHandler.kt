/*
 * Answers the page's "appVersion" call with the platform, the version name and code given at
 * construction, and a combined string; for example, name 1.2 with code 7 gives "1.2.7".
 */
package com.cyberia.appcommon.handlers.nativeService

import android.webkit.WebView
import com.cyberia.appcommon.handlers.GzNativeHandler
import org.json.JSONObject

class GzAppVersionHandler(val versionName: String, val versionCode: Int) : GzNativeHandler {
  override fun getNames(): Array<String> = arrayOf("appVersion")

  override fun handle(view: WebView, name: String, callback: (err: String?, result: JSONObject?) -> Unit, param: JSONObject?) {
    callback(null, JSONObject(mapOf(
    		"platform" to "android",
        "versionName" to versionName,
        "versionCode" to versionCode,
        "appVersion" to "$versionName.$versionCode")))
  }
}
