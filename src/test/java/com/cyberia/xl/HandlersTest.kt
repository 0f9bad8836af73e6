/*
 * Robolectric tests that play the page against MainActivity's native handlers through the Page.kt
 * helpers. page calls the bridge with callback id "7", and answer parses the last evaluated
 * callback into [callbackId, error, result]. Each test covers one group of handlers: geolocation,
 * opening URLs, map apps, the aliPay order call, behaviour records posted to a MockWebServer, and
 * analytics logging. Location providers, installed packages, permissions and the clock are faked
 * through shadows, and idle runs the main looper so that later callbacks can arrive.
 */
package com.cyberia.xl

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.webkit.WebView
import com.cyberia.appcommon.GzActivityLifeCycleDelegator
import com.cyberia.appcommon.GzContextAssociation
import com.cyberia.appcommon.GzWebViewControl
import com.cyberia.appcommon.activity.GzExternalWebViewActivity
import com.cyberia.appcommon.handlers.umeng.GzUmengAnalyzerHandler
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HandlersTest {
    @Test
    fun geolocationAnswersAFixOrWhyNot() {
        val a = startMain()
        val locations = shadowOf(a.getSystemService(LocationManager::class.java))
        // With both providers off, the handler answers at once with an error message and an
        // errorCode of -2 in the result.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        a.web.page("getGeolocation")
        assertEquals("no location service provider", a.web.answer().getString(1))
        assertEquals(-2, a.web.answer().getJSONObject(2).getInt("errorCode"))

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With GPS on and fine location granted, the handler waits for a location;
        // simulateLocation delivers one, and idle lets the answer reach the page.
        shadowOf(a.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        a.web.page("getGeolocation")
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2; longitude = 121.5 })
        idle()
        assertEquals(121.5, a.web.answer().getJSONObject(2).getDouble("longitude"), 0.0)
    }

    @Test
    fun openUrlInTheAppOrOutside() {
        val a = startMain()
        a.web.page("openUrl", """{"url":"https://news.example"}""")
        // Without exitApp the URL opens in the app's own GzExternalWebViewActivity; building it
        // from the started intent shows that the URL was loaded there and that the home button
        // finishes it.
        val inApp = shadowOf(a).nextStartedActivity
        val external = Robolectric.buildActivity(GzExternalWebViewActivity::class.java, inApp).setup().get()
        assertEquals("https://news.example", shadowOf(external.findViewById<WebView>(R.id.external_web_view_web_view)).lastLoadedUrl)
        assertTrue(external.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(external.isFinishing)

        a.web.page("openUrl", """{"url":"https://news.example","exitApp":true}""")
        // exitApp hands the URL to another app through ACTION_VIEW, while a call with no param
        // starts nothing.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        a.web.page("openUrl")
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun mapsTellWhichAreInstalledAndOpenAtAPoint() {
        val a = startMain()
        // Only the package installed here is reported, so aMap is true and baiduMap stays false.
        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        a.web.page("getInstalledMap")
        val installed = a.web.answer().getJSONObject(2)
        assertTrue(installed.getBoolean("aMap"))
        assertFalse(installed.getBoolean("baiduMap"))

        a.web.page("openMap", """{"provider":"baiduMap","latitude":"31.2","longitude":"121.5"}""")
        // Latitude and then longitude go into the geocoder URI; a provider the handler does not
        // know is answered with an error.
        assertEquals("baidumap://map/geocoder?location=31.2,121.5", shadowOf(a).nextStartedActivity.dataString)
        a.web.page("openMap", """{"provider":"googleMap"}""")
        assertEquals("unsupported provider googleMap", a.web.answer().getString(1))
    }

    @Test
    fun aliPayAnswersTheResultStatusOrAnErrorWithoutOrder() {
        val a = startMain()
        a.web.page("aliPay", "{}")
        assertEquals("orderString is empty", a.web.answer().getString(1))
        // A missing param is treated like an object without orderString.
        a.web.page("aliPay")
        assertEquals("orderString is empty", a.web.answer().getString(1))

        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        a.web.page("aliPay", """{"orderString":"app_id=1&biz_content=x"}""")
        // The payment result comes from another thread, so the loop polls up to 101 times, 100 ms
        // apart, running the main looper each time, until an answer carries a result.
        for (i in 0..100) {
            if (a.web.answer().getString(0) == "7" && !a.web.answer().isNull(2)) break
            Thread.sleep(100)
            idle()
        }
        assertEquals("alipay result fail", a.web.answer().getString(1))
        assertEquals("4000", a.web.answer().getJSONObject(2).getString("result"))
    }

    @Test
    fun behaviourRecordsCarryTheTokenKeptAcrossLaunches() {
        val server = MockWebServer()
        val app = RuntimeEnvironment.getApplication()
        // The API URL meta-data must point at the mock server before the activity is built.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData
            .putString("com.cyberia.apiUrl", server.url("/api/").toString())
        // Waits up to 5 s for the next post, fails the test if none arrives, checks its path, and
        // returns its token header with its behaviourType.
        fun record(): Pair<String?, Int> = server.takeRequest(5, TimeUnit.SECONDS)!!.let {
            assertEquals("/api/user-behaviour-record/record", it.path)
            it.getHeader("token") to JSONObject(it.body.readUtf8()).getInt("behaviourType")
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A first launch with no stored token posts type 1 with an empty token.
        assertEquals("" to 1, record())
        controller.get().web.page("onLogin", """{"token":"tk"}""")
        controller.get().web.page("onLogin", """{"token":"tk","cached":false}""")
        // Between the first launch and the pause's type 2, the two logins give exactly one record,
        // and it carries tk with type 3.
        assertEquals("tk" to 3, record())
        controller.pause()
        assertEquals("tk" to 2, record())

        val relaunched = startMain()
        // The token survives a relaunch, so the new screen posts tk; after onLogout, the next
        // launch posts an empty token again.
        assertEquals("tk" to 1, record())
        relaunched.web.page("onLogout")
        startMain()
        assertEquals("" to 1, record())
        server.shutdown()
    }

    @Test
    fun analyticsKeepOnePageOpenAndDropBlankEvents() {
        val a = startMain()
        // The analyzer is reached through the lifecycle delegator associated with the activity,
        // and exactly one must be registered.
        val lifeCycle = GzContextAssociation.contextMap[a]!![GzActivityLifeCycleDelegator::class] as GzActivityLifeCycleDelegator
        val analyzer = lifeCycle.handlers.filterIsInstance<GzUmengAnalyzerHandler>().single()
        a.web.page("logEnterPage", """{"name":"home"}""")
        a.web.page("logEnterPage", """{"name":"detail"}""")
        assertEquals("detail", analyzer.lastName)
        a.web.page("logExitPage", """{"name":"home"}""")
        // Exiting a page other than the last one entered leaves lastName as it was; exiting the
        // last one clears it.
        assertEquals("detail", analyzer.lastName)
        a.web.page("logExitPage", """{"name":"detail"}""")
        assertNull(analyzer.lastName)
        // A blank eventId and a full event with counter and parameters are both sent, and neither
        // may evaluate a callback.
        a.web.page("logEvent", """{"eventId":" "}""")
        a.web.page("logEvent", """{"eventId":"buy","counter":2,"param":{"item":"tea","n":1}}""")
        // none of them answers the page, not even with an error
        assertFalse(shadowOf(a.web).lastEvaluatedJavascript.contains(GzWebViewControl.callbackFunction))
    }
}
