/*
 * Sets up a WebView for a hybrid screen and carries calls between its page and the native
 * handlers. The constructor turns on JavaScript and DOM storage and exposes this object under the
 * bridge name. It reports page starts, page finishes and main-frame errors to the delegate, shows
 * any intro images, and then asks the delegate either to start loading or to report that there is
 * no network. Handlers must be registered by name before the page calls them; each call runs on
 * the main thread and is answered through the page's callback function.
 */
package com.cyberia.appcommon

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import com.cyberia.appcommon.handlers.GzNativeHandler
import org.json.JSONArray
import org.json.JSONObject

/**
 * Joins the page in webView to the native handlers.
 * The page calls window.GzNative.call(name, paramJson, callbackId); the handler's answer comes back
 * as window.__gzNativeCallback(callbackId, error, result). callFunction(name, data) runs
 * window[name](data) on the page.
 */
@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
class GzWebViewControl(val activity: Activity, val webView: WebView, val delegate: GzWebViewControlDelegate) {
    /**
     * The control never loads the site itself; it only tells the delegate when to start, when to
     * show or end loading, and when to remove the intro.
     */
    interface GzWebViewControlDelegate {
        fun queryIntroImages(): Array<Int>?
        fun putIntroView(coverView: View?)
        fun removeView()
        fun showLoading()
        fun loadingSuccess()
        fun loadingFail()
        fun startLoad()
        fun networkDisabled()
    }

    companion object {
        const val bridgeName = "GzNative"
        const val callbackFunction = "__gzNativeCallback"
    }

    /**
     * Keyed by call name; one handler may sit under several names, and a later registration of a
     * name replaces the earlier one.
     */
    private val handlers = HashMap<String, GzNativeHandler>()
    /**
     * Reset at each page start and set by a main-frame error, so the onPageFinished that still
     * follows an error does not report success.
     */
    private var loadFailed = false
    private var debugDialog: AlertDialog? = null

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(this, bridgeName)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                loadFailed = false
                delegate.showLoading()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (!loadFailed) delegate.loadingSuccess()
            }

            // Called for main-frame errors only, on every API level
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                loadFailed = true
                delegate.loadingFail()
            }
        }

        val images = delegate.queryIntroImages()
        if (!images.isNullOrEmpty()) {
            // Each tap shows the next image; a tap on the last one ends the intro
            var index = 0
            val introView = ImageView(activity)
            introView.scaleType = ImageView.ScaleType.CENTER_CROP
            introView.setImageResource(images[0])
            introView.setOnClickListener {
                // With two images, the first tap raises index to 1 and shows the second image; the
                // next tap raises it to 2, which is not below size, so the intro is removed.
                if (++index < images.size) introView.setImageResource(images[index]) else delegate.removeView()
            }
            delegate.putIntroView(introView)
        }

        val network = (activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // Connectivity is checked only here; a missing active network counts as disabled, and
        // later changes are not watched.
        if (network?.isConnected == true) delegate.startLoad() else delegate.networkDisabled()
    }

    fun registerHandler(handler: GzNativeHandler) {
        handler.getNames().forEach { handlers[it] = handler }
    }

    /**
     * The page's entry point; runs the handler on the main thread. An unknown name, a param that
     * is not a JSON object or a handler that throws is answered with an error.
     */
    @JavascriptInterface
    fun call(name: String, param: String?, callbackId: String) {
        // Bridge calls arrive on a WebView background thread, so the handler and
        // evaluateJavascript are moved to the main thread.
        activity.runOnUiThread {
            // JSONArray quotes and escapes each value, so callbackId "7", no error and result
            // {"a":1} become __gzNativeCallback("7",null,{"a":1}); the window guard skips pages
            // that lack the function.
            val callback = { error: String?, result: JSONObject? ->
                val args = JSONArray().put(callbackId).put(error ?: JSONObject.NULL).put(result ?: JSONObject.NULL)
                webView.evaluateJavascript("window.$callbackFunction && $callbackFunction(${args.join(",")})", null)
            }
            try {
                val handler = handlers[name] ?: throw IllegalArgumentException("no native handler named $name")
                // An empty or missing param reaches the handler as null, while invalid JSON throws
                // here and is answered as an error. Only exceptions thrown synchronously are
                // caught; answers the handler sends later go straight through callback.
                handler.handle(webView, name, callback, if (param.isNullOrEmpty()) null else JSONObject(param))
            } catch (e: Exception) {
                callback(e.message ?: e.toString(), null)
            }
        }
    }

    fun callFunction(name: String, data: JSONObject? = null) {
        // name is inserted unescaped; callFunction("__appActived") evaluates window.__appActived
        // && __appActived().
        webView.evaluateJavascript("window.$name && $name(${data ?: ""})", null)
    }

    /**
     * While the activity is resumed, a shake offers the sites by name and loads the one picked.
     */
    fun enableShakeDebug(sites: Map<String, String>) {
        val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val (x, y, z) = event.values
                // The reading includes gravity, about 1 g at rest, so only a jolt of 2.5 g, about
                // 24.5 m/s², opens the dialog.
                if (Math.sqrt((x * x + y * y + z * z).toDouble()) < 2.5 * SensorManager.GRAVITY_EARTH) return
                if (debugDialog?.isShowing == true) return
                val names = sites.keys.toTypedArray()
                debugDialog = AlertDialog.Builder(activity).setItems(names) { _, which ->
                    webView.loadUrl(sites.getValue(names[which]))
                }.show()
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // The sensor is listened to only between resume and pause, so it is not held while the
        // activity is in the background.
        activity.registerLifeCycleHandler(object : GzActivityLifeCycleDelegatorDefaultHandler() {
            override fun onResume(activity: Activity) {
                sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI)
            }

            override fun onPause(activity: Activity) {
                sensorManager.unregisterListener(listener)
            }
        })
    }

    fun delegateBackButton(fallback: () -> Unit) {
        if (webView.canGoBack()) webView.goBack() else fallback()
    }
}
