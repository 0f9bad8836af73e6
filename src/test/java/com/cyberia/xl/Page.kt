package com.cyberia.xl

import android.app.Activity
import android.webkit.WebView
import com.cyberia.appcommon.GzWebViewControl
import com.cyberia.appcommon.activity.GzWebViewActivity
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Helpers that play the page: it calls the bridge and reads what was evaluated back. */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val Activity.web: WebView get() = findViewById(R.id.activity_main_webview)

val WebView.control get() = shadowOf(this).getJavascriptInterface(GzWebViewControl.bridgeName) as GzWebViewControl

fun WebView.page(name: String, param: String? = null) = control.call(name, param, "7")

/** The page's last answer: [callbackId, error, result]. */
fun WebView.answer() = JSONArray("[" + shadowOf(this).lastEvaluatedJavascript.substringAfter("&& ${GzWebViewControl.callbackFunction}(").removeSuffix(")") + "]")

/** A screen of the library's own, for the options MainActivity leaves out. */
class TestWebViewActivity : GzWebViewActivity() {
    override fun registerNativeServices(webViewControl: com.cyberia.appcommon.GzWebViewControl?) {}
    override fun provideWebSiteUrl() = "https://app.example"
    override fun provideIntroImages() = arrayOf(R.drawable.splash_screen, R.drawable.splash_screen)
    override fun provideCoverImage(): Int? = null
    override fun provideDebugOptions() = mapOf("test" to "https://test.app.example", "local" to "http://localhost:8080")
}
