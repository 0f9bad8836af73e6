package com.cyberia.appcommon.activity

import android.webkit.WebViewClient

/**
 * With a client set, the page's links load inside the external web view instead of a browser.
 */
class ExternalWebViewClient : WebViewClient()
