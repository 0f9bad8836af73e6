/*
 * Opens a URL from the page. When exitApp is true it goes to whatever app handles ACTION_VIEW;
 * otherwise it loads in GzExternalWebViewActivity. The callback is never called.
 */
package com.cyberia.appcommon.handlers.nativeService

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.cyberia.appcommon.activity.GzExternalWebViewActivity
import com.cyberia.appcommon.handlers.GzNativeHandler
import org.json.JSONObject

class GzOpenUrlHandler : GzNativeHandler {

    override fun handle(view: WebView, name: String, callback: (reason: String?, param: JSONObject?) -> Unit, param: JSONObject?) {
        val url = param?.optString("url")
        val exitApp = param?.optBoolean("exitApp", false)?:false
        // optString gives "" rather than null for a missing key, so only a null param stops here.
        if (url == null)
            return
        if (exitApp) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            view.context.startActivity(intent)
        } else {
            val intent = Intent(view.context, GzExternalWebViewActivity::class.java)
            intent.data = Uri.parse(url)
            view.context.startActivity(intent)
        }
    }

    override fun getNames(): Array<String> {
        return arrayOf("openUrl")
    }
}
