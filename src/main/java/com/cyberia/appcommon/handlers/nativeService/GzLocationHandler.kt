package com.cyberia.appcommon.handlers.nativeService

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.webkit.WebView
import com.cyberia.appcommon.handlers.GzNativeHandler
import org.json.JSONException
import org.json.JSONObject

/**
 * 地理位置组件
 * */
class GzLocationHandler() : GzNativeHandler {
	override fun getNames(): Array<String> = arrayOf("getGeolocation")

	override fun handle(view: WebView, name: String, callback: (err: String?, result: JSONObject?) -> Unit, param: JSONObject?) {
		val activity = view.context as Activity

		try {
			// Return LocationManager instance
			val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

			// Test if network location data can be used
			val provider = if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				LocationManager.NETWORK_PROVIDER
			} else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// Test if GPS can be used
				LocationManager.GPS_PROVIDER
			} else {
				null
			}

			val response = JSONObject()

			when {
				provider == null -> {
					response.put("errorCode", -2)
					callback("no location service provider", response)
				}
				// The request fails only when neither fine nor coarse permission has been granted;
				// either one is enough to go on.
				ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED -> {
					// Ask the user for location permission; the current request still fails
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(activity,
								arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 0)
					} else {
						ActivityCompat.requestPermissions(activity,
								arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 0)
					}

					response.put("errorCode", -2)
					callback("don't have location service permission", response)
				}
				else -> {
					// Listener，Callback method of using location information after obtaining it
					val listener = object : LocationListener {
						override fun onLocationChanged(location: Location) {
							// Update location data which was obtained
							try {
								response.put("latitude", location.latitude)
								response.put("longitude", location.longitude)
							} catch (e: JSONException) {
								e.printStackTrace()
							}

							callback(null, response)
							// Stop listening，Reduce the consumption of resources
							manager.removeUpdates(this)
						}

						override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
							val str = String.format("%s %s %s", provider, status, extras)
							Log.d("LocationService", str)
							// a provider that is available can still deliver the fix
							if (status == LocationProvider.AVAILABLE) return
							try {
								// errorCode -2 covers a missing provider, missing permission and
								// a provider no longer available; -1 only marks a provider the user
								// turned off.
								response.put("errorCode", -2)
							} catch (e: JSONException) {
								e.printStackTrace()
							}

							callback("location service not available", response)
							manager.removeUpdates(this)
						}

						override fun onProviderEnabled(provider: String) {

						}

						override fun onProviderDisabled(provider: String) {
							try {
								response.put("errorCode", -1)
							} catch (e: JSONException) {
								e.printStackTrace()
							}

							callback("user disabled location service provider", response)
							manager.removeUpdates(this)
						}
					}

					// Callbacks arrive on the main looper, and a single update is asked for, so at
					// most one fix is delivered.
					manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
				}
			}
		} catch (e: Exception) {
			// Any failure while setting up, such as a SecurityException, is reported with a null
			// result instead of an error code.
			callback("system error: " + e.localizedMessage, null)
		}
	}
}
