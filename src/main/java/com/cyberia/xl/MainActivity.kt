/*
 * Main web view activity of the app. It initialises the Umeng SDK with keys from manifest
 * meta-data, lets the base activity set up, and then starts both push services. Its overrides give
 * the base class the site address and the splash cover image, return no debug options or intro
 * images, and register the native handlers the web page can call.
 */
package com.cyberia.xl

import android.os.Bundle
import com.cyberia.appcommon.GzWebViewControl
import com.cyberia.appcommon.activity.GzWebViewActivity
import com.cyberia.appcommon.getMetadata
import com.cyberia.appcommon.handlers.nativeService.GzApplicationStatusReportHandler
import com.cyberia.appcommon.handlers.nativeService.GzDeviceInfoHandler
import com.cyberia.appcommon.handlers.nativeService.GzAppVersionHandler
import com.cyberia.appcommon.handlers.nativeService.GzLocationHandler
import com.cyberia.appcommon.handlers.nativeService.GzMultiplePhotoSelectionHandler
import com.cyberia.appcommon.handlers.nativeService.GzOpenMapHandler
import com.cyberia.appcommon.handlers.nativeService.GzOpenUrlHandler
import com.cyberia.appcommon.handlers.nativeService.GzPhotoSelectionHandler
import com.cyberia.appcommon.handlers.payment.GzAlipayHandler
import com.cyberia.appcommon.handlers.payment.GzWechatPayHandler
import com.cyberia.appcommon.handlers.share.GzWechatShareHandler
import com.cyberia.appcommon.handlers.thirdpartyLogin.GzWechatLoginHandler
import com.cyberia.appcommon.handlers.umeng.GzUmengAnalyzerHandler
import com.cyberia.appcommon.pushNotification.GzMiPushNotificationService
import com.cyberia.appcommon.pushNotification.GzUmengPushNotificationService
import com.umeng.commonsdk.UMConfigure

class MainActivity : GzWebViewActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Umeng's one init, before its analytics handler and push service are used
        UMConfigure.init(this, getMetadata("UMENG_APPKEY"), "default", UMConfigure.DEVICE_TYPE_PHONE, getMetadata("UMENG_MESSAGE_SECRET"))
        super.onCreate(savedInstanceState)
        // The instances are not kept, since the Umeng service does its SDK registration inside its
        // constructor; both services get the application context rather than this activity.
        GzMiPushNotificationService(applicationContext)
        GzUmengPushNotificationService(applicationContext)
    }

    override fun provideWebSiteUrl(): String? {
        return "https://app.example"
    }

    override fun provideDebugOptions(): Map<String, String>? {
        return null
    }

    override fun provideCoverImage(): Int? {
        return R.drawable.splash_screen
    }

    override fun provideIntroImages(): Array<Int>? {
        return null
    }

    /**
     * A null control means no handler is registered; the three WeChat handlers use the same app id
     * that WXEntryActivity and WXPayEntryActivity return.
     */
    override fun registerNativeServices(webViewControl: GzWebViewControl?) {
        webViewControl?.registerHandler(GzWechatPayHandler("YOUR_WECHAT_APP_ID"))
        webViewControl?.registerHandler(GzWechatLoginHandler("YOUR_WECHAT_APP_ID"))
        webViewControl?.registerHandler(GzWechatShareHandler("YOUR_WECHAT_APP_ID"))
        webViewControl?.registerHandler(GzLocationHandler())
        // Both photo handlers receive the same provider authority string.
        webViewControl?.registerHandler(GzPhotoSelectionHandler("com.cyberia.xl.provider"))
        webViewControl?.registerHandler(GzMultiplePhotoSelectionHandler("com.cyberia.xl.provider"))
        webViewControl?.registerHandler(GzOpenUrlHandler())
        webViewControl?.registerHandler(GzOpenMapHandler())
        // Version name and code are fixed values here, not read from the installed package.
        webViewControl?.registerHandler(GzAppVersionHandler("1.1", 1))
        webViewControl?.registerHandler(GzAlipayHandler())
        // This handler also takes the control itself, so let passes it in as non-null.
        webViewControl?.let { it.registerHandler(GzDeviceInfoHandler(this, it)) }
        // The behaviour records' server is the manifest's com.cyberia.apiUrl meta-data.
        webViewControl?.registerHandler(GzApplicationStatusReportHandler(this, getMetadata("com.cyberia.apiUrl") ?: ""))
        webViewControl?.registerHandler(GzUmengAnalyzerHandler(this))
    }
}
