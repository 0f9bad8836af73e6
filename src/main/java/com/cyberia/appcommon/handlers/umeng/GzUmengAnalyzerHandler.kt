/*
 * Exposes Umeng analytics to web pages through three named calls and forwards the host activity's
 * pause and resume to MobclickAgent. Page tracking is manual: lastName holds the single page
 * currently open. Entering a new page first ends the previous one, and an exit is honoured only
 * for that same page. logEvent turns a JSON param object into a string map and picks the counted,
 * mapped or plain event call.
 */
package com.cyberia.appcommon.handlers.umeng

import android.app.Activity
import android.webkit.WebView
import com.cyberia.appcommon.GzActivityLifeCycleDelegatorHandler
import com.cyberia.appcommon.handlers.GzNativeHandler
import com.cyberia.appcommon.registerLifeCycleHandler
import com.umeng.analytics.MobclickAgent
import org.json.JSONObject

class GzUmengAnalyzerHandler(val activity: Activity) : GzNativeHandler,
    GzActivityLifeCycleDelegatorHandler {
    override fun getNames(): Array<String> =
        arrayOf("logEnterPage", "logExitPage", "logEvent")

    @Suppress("UNUSED_PARAMETER")
    override fun handle(view: WebView, name: String, callback: (error: String?, data: JSONObject?) -> Unit, param: JSONObject?) {
        // optString gives an empty string when "name" is missing, so pageName is null only when
        // param is null, and an empty name is still tracked.
        val pageName = param?.optString("name")
        when (name) {
            "logEnterPage" -> pageName?.let {
                if (lastName != null) {
                    MobclickAgent.onPageEnd(lastName!!)
                    lastName = null
                }
                MobclickAgent.onPageStart(it)
                lastName = pageName
            }
            "logExitPage" -> pageName?.let {
                // An exit for a page other than the open one, e.g. exiting "A" after entering "B",
                // is ignored and "B" stays open.
                if (lastName == pageName) {
                    MobclickAgent.onPageEnd(it)
                    lastName = null
                }
            }
            "logEvent" -> {
                // With the null default, a missing eventId stays null, and the blank check below
                // then skips the whole call.
                val eventId = param?.optString("eventId", null)
                if (!eventId.isNullOrBlank()) {
                    val counter = param?.optInt("counter", 0) ?: 0
                    val map = mutableMapOf<String, String>()
                    param?.optJSONObject("param")?.let {
                        it.keys().forEach { key: String? ->
                            val item = it.opt(key)
                            if (key != null && item != null) {
                                // Values of any JSON type are stored as their toString, so a
                                // number 3 becomes "3" and a nested object becomes its JSON text.
                                map[key] = item.toString()
                            }
                        }
                    }
                    when {
                        // A positive counter takes precedence and sends the map, even when it is
                        // empty, together with the value. Otherwise a non-empty map selects the
                        // attribute form.
                        counter > 0 -> MobclickAgent.onEventValue(view.context, eventId, map, counter)
                        map.size > 0 -> MobclickAgent.onEvent(view.context, eventId, map)
                        else -> MobclickAgent.onEvent(view.context, eventId)
                    }
                }
            }
        }
    }

    var lastName: String? = null

    init {
        // pages are tracked manually through logEnterPage / logExitPage
        MobclickAgent.openActivityDurationTrack(false)
        // Registering here lets onPause and onResume below receive this activity's lifecycle
        // calls.
        this.activity.registerLifeCycleHandler(this)
    }

    override fun onCreate(activity: Activity) {}
    override fun onStart(activity: Activity) {}
    override fun onRestart(activity: Activity) {}
    override fun onPause(activity: Activity) {
        MobclickAgent.onPause(activity)
    }

    override fun onResume(activity: Activity) {
        MobclickAgent.onResume(activity)
    }

    override fun onStop(activity: Activity) {}
    override fun onDestroy(activity: Activity) {}
}
