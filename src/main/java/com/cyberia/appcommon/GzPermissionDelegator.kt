/*
 * Runs a block once an activity holds every permission in a given list, asking the user when
 * needed and sending the system's answer back to the caller that asked. withPermissions calls
 * granted at once if the device is below Android M or all permissions are already held. Otherwise
 * it stores a callback under a free request code in a per-activity delegator, may show the
 * description first, and then requests. The activity must forward onRequestPermissionsResult to
 * delegateOnRequestPermissionsResult, which removes the stored callback and runs it.
 */
package com.cyberia.appcommon

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import java.util.HashMap

/**
 * Matches the arguments of onRequestPermissionsResult, so a stored handler can be called with them
 * unchanged.
 */
private typealias PermissionCallback = (requestCode: Int, permissions: Array<out String>, grantResults: IntArray) -> Unit

private class GzPermissionDelegator {
    /**
     * Maps each pending request code to its callback; entries are removed once answered, so codes
     * are reused.
     */
    val permissionHandlers = HashMap<Int, PermissionCallback>()
}

fun Activity.withPermissions(description: String, permissions: Array<String>, granted: () -> Unit, denied: () -> Unit) {
    // Below M there are no runtime prompts, so granted runs at once with no dialog and no stored
    // callback.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions.all { ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
        granted.invoke()
    } else {
        // one delegator per context, kept in the shared context map
        val delegator = GzContextAssociation.contextMap.getOrPut(this) { HashMap() }
                .getOrPut(GzPermissionDelegator::class) { GzPermissionDelegator() } as GzPermissionDelegator
        // a code no pending request holds, so each result reaches the caller that asked
        val requestCode = generateSequence(112) { it + 1 }.first { !delegator.permissionHandlers.containsKey(it) }
        // Example: with 112 and 113 still pending, the search yields 114, and that code keys both
        // this handler and the request below.
        delegator.permissionHandlers.put(requestCode, { _, _, grantResults ->
            // an interrupted request is answered with no results, which grants nothing
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                granted.invoke()
            } else {
                // If any permission was refused, the description is shown, and denied runs only
                // when the button is tapped, not when the dialog is dismissed another way.
                AlertDialog.Builder(this)
                    .setTitle("权限申请")
                    .setMessage(description)
                    .setPositiveButton("确定") { _, _ -> denied.invoke() }
                    .show()
            }
        })
        // When the system asks for a rationale for any permission, the request waits until the
        // user taps the dialog's button.
        if (permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }) {
            AlertDialog.Builder(this)
                .setTitle("权限申请")
                .setMessage(description)
                .setPositiveButton("确定") { _, _ -> ActivityCompat.requestPermissions(this, permissions, requestCode) }
                .show()
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode)
        }
    }
}

fun Activity.delegateOnRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    // Null when this activity never called withPermissions, and then the result is ignored.
    val delegator = GzContextAssociation.contextMap[this]?.get(GzPermissionDelegator::class) as GzPermissionDelegator?
    val handlers = delegator?.permissionHandlers
    val handler = handlers?.get(requestCode)
    if (handler != null) {
        // The handler is removed before it runs, which frees the code and makes a repeated result
        // for the same code a no-op.
        handlers?.remove(requestCode)
        handler.invoke(requestCode, permissions, grantResults)
    }
}
