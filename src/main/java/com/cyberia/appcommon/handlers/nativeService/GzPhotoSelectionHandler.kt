/*
 * Serves the WebView "selectPhoto" call by showing a dialog that lets the user take a photo with
 * the camera or pick an image, then answers through the callback. The camera path asks for camera
 * permission and creates a temp JPEG in the app's external pictures folder. It hands that file to
 * the camera through FileProvider and returns the file's URI if the capture succeeds. The picker
 * path opens a chooser for image content and reads URIs from the result intent. Both paths end in
 * one closure that returns the first URI as text, or that image as base64, or the error "user
 * cancel".
 */
package com.cyberia.appcommon.handlers.nativeService

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.webkit.WebView

import com.cyberia.appcommon.R
import com.cyberia.appcommon.handlers.GzNativeHandler
import com.cyberia.appcommon.imageUriToBase64
import com.cyberia.appcommon.startActivityWithResult
import com.cyberia.appcommon.withPermissions

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

/**
 * fileProviderName is the authority passed to FileProvider.getUriForFile, so it must match a
 * provider declared for this app.
 */
class GzPhotoSelectionHandler(val fileProviderName: String) : GzNativeHandler {
    private val PhotoSelectionRequestCode = 998
    /**
     * Request codes passed to startActivityWithResult for the picker and the camera results.
     */
    internal val FileChooserRequestCode = 996
    internal val CameraCaptureRequestCode = 995

    override fun getNames(): Array<String> {
        return arrayOf("selectPhoto")
    }

    override fun handle(view: WebView, name: String, callback: (err: String?, res: JSONObject?) -> Unit, param: JSONObject?) {
        val context = view.context
        // A null param or a missing key both give false, so base64 image data is returned by
        // default.
        val uriOnly = (param?.optBoolean("uriOnly", false)) ?: false
        // Only the first URI is used; a null or empty array, or an image that imageUriToBase64
        // cannot convert (null), is reported as "user cancel".
        val doCallback = { uris: Array<Uri>? ->
            if (uris != null && uris.isNotEmpty()) {
                if (uriOnly) {
                    callback(null, JSONObject(mapOf("uri" to uris.first().toString())))
                } else {
                    val imageData = imageUriToBase64(context, uris.first(), 1000.0f, 1000.0f)
                    if (imageData != null) {
                        val result = JSONObject()
                        result.put("imageData", imageData)
                        callback(null, result)
                    } else {
                        callback("user cancel", null)
                    }
                }
            } else {
                callback("user cancel", null)
            }
        }

        // Shared with the camera result closure, which reads it after the camera returns and
        // clears it once it is used.
        var tempImageFile:File? = null

        AlertDialog.Builder(context)
                .setItems(R.array.webviewcontrol_inputfile_options, { dialog, which ->
                    when (which) {
                        // which is the tapped item's index in the options array resource: 0 is
                        // camera, 1 is picker, and any other index cancels.
                        0 -> {
                            //Take a picture...
                            val act = context as Activity
                            act.withPermissions(context.getString(R.string.require_camera_permission), arrayOf(Manifest.permission.CAMERA), {
                                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                // A null result means no app handles image capture, so the call
                                // ends as a cancel.
                                if (takePictureIntent.resolveActivity(act.packageManager) != null) {
                                    // Create the File where the photo should go
                                    val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                                    val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                    // createTempFile adds its own random part after the timestamp
                                    // prefix, so two captures in the same second still get
                                    // separate files.
                                    tempImageFile = File.createTempFile(timeStamp, ".jpg", storageDir)

                                    // The camera app is given a content URI for the private file,
                                    // while the result later reports a file URI for the same path.
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, fileProviderName, tempImageFile!!))
                                    act.startActivityWithResult(takePictureIntent, CameraCaptureRequestCode, { request, resultCode, data ->
                                        var uris: Array<Uri>? = null
                                        // Copied to a local val so the null check and the use see
                                        // the same file; the temp file exists from the start, so
                                        // only a capture the camera reports as done counts.
                                        val file = tempImageFile
                                        // Checks both the result code and that the file exists
                                        // before reporting a photo.
                                        if (file != null && resultCode == Activity.RESULT_OK) {
                                            if (file.exists()) {
                                                uris = arrayOf<Uri>(Uri.fromFile(file))
                                                tempImageFile = null
                                            }
                                        }
                                        doCallback(uris)
                                    })
                                } else {
                                    doCallback(null)
                                }
                            }, { doCallback(null) })
                        }
                        1 -> {
                            //Select a photo...
                            val act = context as Activity
                            val chooserIntent = Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("image/*"), context.getString(R.string.gzwebviewcontrol_select_image))
                            act.startActivityWithResult(chooserIntent, FileChooserRequestCode, { requestCode, result, data ->
                                var uris: Array<Uri>? = null
                                // Checks run in order: the single data URI first, then every clip
                                // item for multi-select results, then the raw data string;
                                // doCallback still uses only the first.
                                if (result == Activity.RESULT_OK) {
                                    //Extract uri here...
                                    if (data?.data != null) {
                                        uris = arrayOf(data.data!!)
                                    } else if (data?.getClipData() != null) {
                                        val clip: ClipData? = data.getClipData()
                                        uris = (0 until clip!!.itemCount).map { i -> clip.getItemAt(i).uri }.toTypedArray()
                                    } else if (data?.dataString != null) {
                                        uris = arrayOf(Uri.parse(data.dataString))
                                    }
                                }
                                doCallback(uris)
                            })
                        }

                        else -> {
                            //Cancel
                            doCallback(null)
                        }
                    }
                    // The dialog is dismissed after any choice, once the camera or picker request
                    // has been started.
                    dialog.dismiss()
                })
                .setOnCancelListener({ dialog ->
                    doCallback(null)
                    dialog.dismiss()
                })
                .show()
    }
}
