/*
 * Serves two page calls for external map apps. "openMap" builds a URI for the named provider,
 * "baiduMap" or "aMap", from the given coordinates and launches it with ACTION_VIEW.
 * "getInstalledMap" reports which of those two apps is installed.
 */
package com.cyberia.appcommon.handlers.nativeService

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.cyberia.appcommon.handlers.GzNativeHandler
import com.cyberia.appcommon.isPackageInstalled
import org.json.JSONObject

class GzOpenMapHandler : GzNativeHandler {
    override fun handle(view: WebView, name: String, callback: (reason: String?, param: JSONObject?) -> Unit, param: JSONObject?) {
        when (name) {
            "openMap" -> {
                val longitude = param?.optString("longitude")
                val latitude = param?.optString("latitude")
                val provider = param?.optString("provider")
                // Baidu's URI takes "latitude,longitude" in one parameter, while aMap takes
                // separate lat and lon. A null param or any other provider falls through to the
                // error callback.
                when (provider) {
                    "baiduMap" -> {
                        view.context.startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("baidumap://map/geocoder?location=" + latitude + "," + longitude)))
                        // Returning skips the error callback; a successful launch sends no
                        // callback at all.
                        return
                    }
                    "aMap" -> {
                        view.context.startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("androidamap://viewReGeo?sourceApplication=com.cyberia.appcommon&lat=$latitude&lon=$longitude&dev=0")))
                        return
                    }
                }
                callback("unsupported provider " + param?.optString("provider"), null)
            }
            "getInstalledMap" -> {
                // The keys match openMap's provider values, so the page can pass a key whose value
                // is true straight back to openMap.
                val infos = mapOf(Pair("baiduMap", isPackageInstalled(view.context, "com.baidu.BaiduMap")),
                        Pair("aMap", isPackageInstalled(view.context, "com.autonavi.minimap")))
                callback(null, JSONObject(infos))
            }
        }
    }

    override fun getNames(): Array<String> {
        return arrayOf("openMap",
                "getInstalledMap"
        )
    }
}
