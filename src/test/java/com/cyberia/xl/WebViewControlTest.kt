/*
 * Drives MainActivity and TestWebViewActivity under Robolectric by playing the outside world (the
 * WebView client's page events, the active network, accelerometer readings, back presses and page
 * calls), then checks the cover, its label, the loaded URL and the page's answers. Each test
 * starts its own activity, and anything that onCreate reads, such as the network or a sensor, is
 * set on the controller before setup(). The tests read a page answer as a JSON array with the
 * error at index 1, null on success, and the data object at index 2.
 */
package com.cyberia.xl

import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class WebViewControlTest {
    @Test
    fun startShowsCoverThenFadesItWhenThePageLoads() {
        val a = startMain()
        val label = a.findViewById<TextView>(R.id.label)
        val cover = a.findViewById<View>(R.id.cover_view)
        // The URL is loaded during start, before any page event arrives.
        assertEquals("https://app.example", shadowOf(a.web).lastLoadedUrl)
        assertEquals(a.getString(R.string.launcher_screen_loading), label.text)
        assertEquals(R.drawable.splash_screen, shadowOf(a.findViewById<ImageView>(R.id.cover_image).drawable).createdFromResId)
        val client = shadowOf(a.web).webViewClient
        client.onPageStarted(a.web, "https://app.example", null)
        client.onPageFinished(a.web, "https://app.example")
        // Alpha is checked only after idle(), so the fade is not taken to finish at once.
        idle()
        assertEquals(0f, cover.alpha)
    }

    @Test
    fun failedLoadShowsFailTextAndKeepsCover() {
        val a = startMain()
        val client = shadowOf(a.web).webViewClient
        client.onPageStarted(a.web, "https://app.example", null)
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the error falls between start and finish, as a
        // real WebView reports it.
        @Suppress("DEPRECATION")
        client.onReceivedError(a.web, -2, "host lookup", "https://app.example")
        // onPageFinished still comes after a failure, so the cover must stay up (alpha 1) on the
        // error alone.
        client.onPageFinished(a.web, "https://app.example")
        idle()
        assertEquals(a.getString(R.string.launcher_screen_loading_fail), a.findViewById<TextView>(R.id.label).text)
        assertEquals(1f, a.findViewById<View>(R.id.cover_view).alpha)
    }

    @Test
    fun noNetworkShowsDisabledTextAndLoadsNothing() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // Clearing the network before setup() means onCreate already sees no connection; clearing
        // it later would come too late.
        shadowOf(controller.get().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val a = controller.setup().get()
        assertEquals(a.getString(R.string.launcher_screen_network_disabled), a.findViewById<TextView>(R.id.label).text)
        // A null lastLoadedUrl shows that loadUrl was never called.
        assertNull(shadowOf(a.web).lastLoadedUrl)
    }

    @Test
    fun introImagesShowInPlaceOfPlaceholderUntilTheLast() {
        val a = Robolectric.buildActivity(TestWebViewActivity::class.java).setup().get()
        assertNull(a.findViewById(R.id.guide_view_placeholder))
        // The intro view is the last child of the WebView's parent, put where the placeholder was.
        val intro = (a.web.parent as android.view.ViewGroup).let { it.getChildAt(it.childCount - 1) as ImageView }
        intro.performClick()
        // After the first click the intro stays attached, and after the second it is detached, so
        // this intro takes two clicks.
        assertTrue(intro.parent != null)
        intro.performClick()
        assertNull(intro.parent)
        // MainActivity gives none
        assertTrue(startMain().findViewById<View>(R.id.guide_view_placeholder) != null)
    }

    @Test
    fun shakeOffersSitesAndLoadsThePickedOne() {
        val controller = Robolectric.buildActivity(TestWebViewActivity::class.java)
        val sensors = shadowOf(controller.get().getSystemService(SensorManager::class.java))
        // The accelerometer must exist before setup() for the activity to find one when it
        // registers its listener.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val a = controller.setup().get()
        val accelerometer = a.getSystemService(SensorManager::class.java).getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // A reading at rest, with gravity only on z, must not count as a shake.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 9.8f)).build())
        assertNull(ShadowDialog.getLatestDialog())
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(40f, 0f, 9.8f)).build())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 1, 1)
        assertEquals("http://localhost:8080", shadowOf(a.web).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val a = startMain()
        // Two history entries make canGoBack true for the first press.
        shadowOf(a.web).pushEntryToHistory("https://app.example")
        shadowOf(a.web).pushEntryToHistory("https://app.example/detail")
        a.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        // After goBack, one entry is left and canGoBack is false, so the second press finishes the
        // activity.
        assertTrue(!a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun pageCallsAreAnsweredByNameAndUnknownNamesWithAnError() {
        val web = startMain().web
        web.page("appVersion")
        val answer = web.answer()
        assertEquals("7", answer.getString(0))
        assertTrue(answer.isNull(1))
        // A call's data comes back in the object at index 2.
        assertEquals("1.1.1", answer.getJSONObject(2).getString("appVersion"))
        web.page("noSuchCall", "{}")
        // An unknown name is answered with an error that names it.
        assertEquals("no native handler named noSuchCall", web.answer().getString(1))
        web.page("appVersion", "not json")
        // An argument that is not JSON is answered with an error and no crash.
        assertFalse(web.answer().isNull(1))
    }

    @Test
    fun callFunctionCallsThePageWithTheData() {
        val web = startMain().web
        web.control.callFunction("onData", JSONObject(mapOf("a" to 1)))
        // The script checks for window.onData first, so a page without that function does not
        // throw; the data goes in as JSONObject's compact text.
        assertEquals("window.onData && onData({\"a\":1})", shadowOf(web).lastEvaluatedJavascript)
    }
}
