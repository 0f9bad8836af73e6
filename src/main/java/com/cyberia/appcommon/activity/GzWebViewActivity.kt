/*
 * Base activity that shows a site in a WebView behind a loading cover, with subclasses supplying
 * the URL, images, debug sites and native services. onCreate binds the views and builds a
 * GzWebViewControl whose delegate lets the control place and remove an intro view, fade the cover
 * and show status text, and start loading provideWebSiteUrl. Lifecycle, activity-result and
 * permission callbacks are forwarded to the delegate extension functions, which lets
 * withPermissions receive its results here. Back presses go to the control first.
 */
package com.cyberia.appcommon.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.cyberia.appcommon.GzWebViewControl
import com.cyberia.appcommon.R
import com.cyberia.appcommon.delegateOnActivityResult
import com.cyberia.appcommon.delegateOnDestroy
import com.cyberia.appcommon.delegateOnPause
import com.cyberia.appcommon.delegateOnRequestPermissionsResult
import com.cyberia.appcommon.delegateOnResume
import com.cyberia.appcommon.removeFromParent
import com.cyberia.appcommon.replaceWith

/**
 * The provide methods are called from this class's onCreate, so they run before any subclass code
 * that follows its super.onCreate call.
 */
abstract class GzWebViewActivity : AppCompatActivity() {
    private var loadingCover: View? = null
    private var loadingInfo: View? = null
    private var loadingLabel: TextView? = null
    private var coverImage: ImageView? = null
    var webView: WebView? = null
        private set
    private var webViewControl: GzWebViewControl? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gz_webview)

        // The cast is nullable, so a missing cover image is tolerated; an image is set only when
        // both the view and a resource exist.
        coverImage = findViewById(R.id.cover_image) as ImageView?
        val coverImageResource = provideCoverImage()
        if(coverImage != null && coverImageResource != null) coverImage!!.setImageResource(coverImageResource)

        loadingInfo = findViewById(R.id.loading_waiting_info) as View
        loadingCover = findViewById(R.id.cover_view) as View
        loadingLabel = findViewById(R.id.label) as TextView
        webView = findViewById(R.id.activity_main_webview) as WebView

        // intro view currently shown, so it can be removed later
        var introView: View? = null

        // The delegate reaches the UI through the views bound above and through the introView
        // local it closes over.
        webViewControl = GzWebViewControl(this, webView!!, object : GzWebViewControl.GzWebViewControlDelegate {
            override fun queryIntroImages(): Array<Int>? {
                return provideIntroImages()
            }

            override fun putIntroView(coverView: View?) {
                if (coverView != null) {
                    // The view is recorded before it is inserted, so removeView can take it out
                    // later; a null view leaves the placeholder in place.
                    introView = coverView
                    findViewById<View>(R.id.guide_view_placeholder).replaceWith(coverView)
                }
            }

            // Does nothing if no intro view has been put.
            override fun removeView() {
                if (introView != null) introView!!.removeFromParent()
            }

            override fun showLoading() {
                loadingInfo!!.animate().alpha(1.0f)
            }

            // Fading the whole cover out reveals the WebView; showLoading only fades in the info
            // inside it.
            override fun loadingSuccess() {
                loadingCover!!.animate().alpha(0.0f)
            }

            override fun loadingFail() {
                forceShowErrorMessage(getString(R.string.launcher_screen_loading_fail))
            }

            override fun startLoad() {
                // The loading message is shown over the cover before the load begins, so it is
                // visible while the page loads.
                forceShowErrorMessage(getString(R.string.launcher_screen_loading))
                webView!!.loadUrl(provideWebSiteUrl())
            }

            override fun networkDisabled() {
                forceShowErrorMessage(getString(R.string.launcher_screen_network_disabled))
            }
        })

        webView!!.requestFocus(View.FOCUS_DOWN)

        val sites = provideDebugOptions()
        // Shake debugging is turned on only when the subclass returns a site map.
        if (sites != null) webViewControl?.enableShakeDebug(sites)

        // Native services are registered last, once the control is fully built.
        registerNativeServices(webViewControl)
    }

    override fun onPause() {
        super.onPause()
        delegateOnPause()
    }

    override fun onResume() {
        super.onResume()
        delegateOnResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegateOnDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        delegateOnActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This forwarding lets callbacks stored by withPermissions for this activity run.
        delegateOnRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        // The default back action runs only if the control invokes the block it is given.
        webViewControl?.delegateBackButton { super.onBackPressed() }
    }

    fun forceShowErrorMessage(msg: String) {
        // The cover fades in while the info appears at once, so the message is readable even
        // before the fade ends.
        loadingCover!!.animate().alpha(1.0f)
        loadingInfo?.alpha = 1f
        loadingLabel?.text = msg
    }

    protected abstract fun registerNativeServices(webViewControl: GzWebViewControl?)

    protected abstract fun provideWebSiteUrl(): String?

    protected abstract fun provideIntroImages(): Array<Int>?

    protected abstract fun provideCoverImage(): Int?

    protected abstract fun provideDebugOptions(): Map<String, String>?
}
