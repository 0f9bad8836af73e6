package com.cyberia.xl

import android.app.Activity
import android.app.Instrumentation
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.webkit.WebView
import com.cyberia.appcommon.GzWebViewControl
import com.cyberia.appcommon.activity.GzWebViewActivity
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowInstrumentation.ServiceConnectionDataWrapper
import java.time.Duration

/** Helpers that play the page: it calls the bridge and reads what was evaluated back. */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val Activity.web: WebView get() = findViewById(R.id.activity_main_webview)

val WebView.control get() = shadowOf(this).getJavascriptInterface(GzWebViewControl.bridgeName) as GzWebViewControl

fun WebView.page(name: String, param: String? = null) = control.call(name, param, "7")

/** The page's last answer: [callbackId, error, result]. */
fun WebView.answer() = JSONArray("[" + shadowOf(this).lastEvaluatedJavascript.substringAfter("&& ${GzWebViewControl.callbackFunction}(").removeSuffix(")") + "]")

/** A screen of the library's own, for the options MainActivity leaves out. */
class TestWebViewActivity : GzWebViewActivity() {
    override fun registerNativeServices(webViewControl: GzWebViewControl?) {}
    override fun provideWebSiteUrl() = "https://app.example"
    override fun provideIntroImages() = arrayOf(R.drawable.splash_screen, R.drawable.splash_screen)
    override fun provideCoverImage(): Int? = null
    override fun provideDebugOptions() = mapOf("test" to "https://test.app.example", "local" to "http://localhost:8080")
}

fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

/** Plays WeChat being installed, with the signature and meta-data its SDK checks. */
fun installWechat() {
    val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
    signature.isAccessible = true
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
        packageName = "com.tencent.mm"
        signatures = arrayOf(Signature(signature.get(null) as String))
        applicationInfo = ApplicationInfo().apply {
            packageName = "com.tencent.mm"
            metaData = Bundle().apply {
                putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000)
                putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity")
            }
        }
    })
}

/**
 * The tests' instrumentation. Umeng's push SDK binds its own services from background threads that
 * outlive a test; they are declared in its AAR's manifest, which this build does not merge, so
 * Robolectric would connect them with no component, and a bind that lands while the next test is set
 * up would fail there. From its construction this shadow connects any bind with no component to a
 * messenger that drops what it is sent, on the binding thread, and an unbind calls nothing back
 * (Umeng unbinds again from that callback, without end).
 */
@Implements(Instrumentation::class)
class UmengServiceShadow : ShadowInstrumentation() {
    init {
        setUnbindServiceCallsOnServiceDisconnected(false)
        ShadowInstrumentation::class.java.getDeclaredMethod("setBindServiceCallsOnServiceConnectedDirectly", Boolean::class.java)
            .apply { isAccessible = true }.invoke(this, true)
    }

    override fun getServiceConnectionDataWrapper(intent: Intent) = super.getServiceConnectionDataWrapper(intent)
        .takeIf { it.componentNameForBindService != null }
        ?: ServiceConnectionDataWrapper(ComponentName("com.cyberia.xl", "umeng.service"), Messenger(Handler(Looper.getMainLooper())).binder)
}
