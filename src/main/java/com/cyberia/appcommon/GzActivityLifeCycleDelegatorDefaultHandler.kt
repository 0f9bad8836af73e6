/*
 * Gives every lifecycle callback an empty body, so a subclass overrides only the events it needs;
 * the others do nothing when dispatched.
 */
package com.cyberia.appcommon

import android.app.Activity

abstract class GzActivityLifeCycleDelegatorDefaultHandler : GzActivityLifeCycleDelegatorHandler {

    override fun onCreate(activity: Activity) {
    }

    override fun onStart(activity: Activity) {
    }

    override fun onRestart(activity: Activity) {
    }

    override fun onPause(activity: Activity) {
    }

    override fun onResume(activity: Activity) {
    }

    override fun onStop(activity: Activity) {
    }

    override fun onDestroy(activity: Activity) {
    }
}
