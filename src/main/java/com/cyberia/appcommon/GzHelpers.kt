/*
 * Small Android helpers used across the app: swapping or detaching views, shrinking an image from
 * a content URI into Base64 JPEG, checking installed packages, reading manifest meta-data, and
 * sending JSON posts without waiting for the answer. The only shared state is one OkHttpClient,
 * built on first use and reused by every postJson call.
 */
@file:JvmName("GzHelpers")

package com.cyberia.appcommon

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Puts view in this view's place, with this view's layout parameters.
 */
fun View.replaceWith(view: View) {
    // A view with no ViewGroup parent is left in place, and view is not added anywhere.
    val group = parent as? ViewGroup ?: return
    val index = group.indexOfChild(this)
    // Removing first and then adding at the same index keeps the sibling order; addView throws if
    // view already has a parent.
    group.removeViewAt(index)
    group.addView(view, index, layoutParams)
}

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

/**
 * The image scaled to fit within maxWidth x maxHeight, as Base64 JPEG; null when it can't be read.
 */
fun imageUriToBase64(context: Context, uri: Uri, maxWidth: Float, maxHeight: Float): String? {
    return try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass only fills outWidth and outHeight and uses up the stream, so the pixels are
        // read from a second stream below.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // For a 2000 x 1500 image with limits of 1000 x 1000, scale is min(1, 0.5, 0.667) = 0.5,
        // so the decode reads every 2nd pixel and the result is 1000 x 750; an image already
        // inside the limits keeps scale 1.
        val scale = minOf(1f, maxWidth / bounds.outWidth, maxHeight / bounds.outHeight)
        val options = BitmapFactory.Options().apply { inSampleSize = maxOf(1, (1 / scale).toInt()) }
        val decoded = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        val bitmap = Bitmap.createScaledBitmap(decoded, maxOf(1, (bounds.outWidth * scale).toInt()), maxOf(1, (bounds.outHeight * scale).toInt()), true)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
        // Unreadable URIs, missing permissions and decode failures all end here as null.
        null
    }
}

fun isPackageInstalled(context: Context, name: String): Boolean {
    return try {
        context.packageManager.getPackageInfo(name, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

private val httpClient by lazy { OkHttpClient() }

/**
 * Posts json with the token in the "token" header, off the main thread; the answer is not read.
 */
fun postJson(url: HttpUrl, token: String, json: JSONObject) {
    val request = Request.Builder().url(url).header("token", token)
        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()))
        .build()
    // The call runs on OkHttp's dispatcher threads; a failure is only logged, and the response is
    // closed unread so its connection is released.
    httpClient.newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Log.w("postJson", "$url failed", e)
        }

        override fun onResponse(call: Call, response: Response) {
            response.close()
        }
    })
}

/**
 * The application's manifest meta-data value of that name, as a string; null when absent.
 */
fun Context.getMetadata(name: String): String? =
    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData?.get(name)?.toString()

/**
 * The lookup runs once, on the first read of the delegated property, and its result is kept, null
 * included.
 */
fun Context.applicationMetadata(name: String) = lazy { getMetadata(name) }
