package com.cyberia.appcommon

import android.app.Activity

/**
 * Receives the lifecycle callbacks an activity forwards through its delegateOn functions.
 */
interface GzActivityLifeCycleDelegatorHandler {
    fun onCreate(activity: Activity)
    fun onStart(activity: Activity)
    fun onRestart(activity: Activity)
    fun onPause(activity: Activity)
    fun onResume(activity: Activity)
    fun onStop(activity: Activity)
    fun onDestroy(activity: Activity)
}
