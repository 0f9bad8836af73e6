/*
 * Shows the page named by the launching intent's data in a full-screen WebView that uses
 * ExternalWebViewClient. JavaScript, DOM storage and wide-viewport layout are turned on. Back
 * walks through the page history before the activity closes, and the action bar's up arrow closes
 * it at once.
 */
package com.cyberia.appcommon.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.webkit.WebView
import com.cyberia.appcommon.R

class GzExternalWebViewActivity : AppCompatActivity() {
    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_external_web_view)
        webView = findViewById(R.id.external_web_view_web_view) as WebView
        webView!!.webViewClient = ExternalWebViewClient()
        webView!!.loadUrl(intent.data.toString())

        val webSettings = webView!!.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        // A wide viewport with overview mode zooms out so the page's full width fits the screen.
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onBackPressed() {
        // The activity finishes only when the WebView has no earlier page left to go back to.
        if (webView!!.canGoBack()) webView!!.goBack() else finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow closes the activity rather than moving back through page history.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
