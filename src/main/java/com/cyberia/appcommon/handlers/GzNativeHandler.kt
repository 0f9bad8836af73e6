/*
 * Contract for native handlers a web page can call by name, answering through an error-or-result
 * callback.
 */
package com.cyberia.appcommon.handlers

import android.webkit.WebView
import org.json.JSONException
import org.json.JSONObject

interface GzNativeHandler {
  @Throws(JSONException::class)
  fun handle(view: WebView, name: String, callback: (err: String?, result: JSONObject?) -> Unit, param: JSONObject?)

  fun getNames(): Array<String>
}
