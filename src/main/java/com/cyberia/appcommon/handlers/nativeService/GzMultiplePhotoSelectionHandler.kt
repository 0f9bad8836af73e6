/*
 * Lets a web page ask for photos under the name "selectMultiplePhotos" and get them back as
 * strings in a JSON array under "imageDatas". A dialog offers two sources. One takes a single
 * camera shot into a temp file shared through a FileProvider. The other opens a multi-pick gallery
 * picker. Both paths, plus permission denial, a missing camera app, an unknown choice and dialog
 * cancel, end in one doCallback closure. That closure answers "user cancel" when no Uris arrive.
 * The captureFile variable carries the temp file from the camera launch to its result lambda.
 */
package com.cyberia.appcommon.handlers.nativeService

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.webkit.WebView
import com.cyberia.appcommon.R
import com.cyberia.appcommon.handlers.GzNativeHandler
import com.cyberia.appcommon.handleResult
import com.cyberia.appcommon.imageUriToBase64
import com.cyberia.appcommon.startActivityWithResult
import com.cyberia.appcommon.withPermissions
import com.wq.photo.widget.PickConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class GzMultiplePhotoSelectionHandler(val fileProviderName: String) : GzNativeHandler {
    private val PhotoSelectionRequestCode = 988
    private val FileChooserRequestCode = 986
    /**
     * The camera result is matched by this code, while the gallery result is read under 10607.
     */
    internal val CameraCaptureRequestCode = 985

    override fun getNames(): Array<String> {
        return arrayOf(
                "selectMultiplePhotos"
        )
    }

    override fun handle(view: WebView, name: String, callback: (reason: String?, param: JSONObject?) -> Unit, param: JSONObject?) {
        val context = view.context
        val doCallback: (files: Array<Uri>?) -> Unit = { files ->
            if(files!=null && files.isNotEmpty()) {
                // Each Uri is turned into a string by imageUriToBase64, with 1000f passed for both
                // size arguments, and the strings keep the order of the Uris.
                val imageDatas = files.map { imageUriToBase64(context, it, 1000f, 1000f) }.toTypedArray()
                val result = JSONObject()
                result.put("imageDatas", JSONArray(imageDatas))
                callback(null, result)
            } else
                callback("user cancel", null)
        }
        // Declared outside the dialog lambda so the camera result lambda can see the file the
        // camera wrote to; it is reset after a successful capture.
        var captureFile: File? = null
        AlertDialog.Builder(context).setItems(R.array.webviewcontrol_inputfile_options) { dialog, which ->
            when (which) {
                // Index 0 of R.array.webviewcontrol_inputfile_options is the camera; it needs
                // CAMERA permission, and denial reports a cancel.
                0 ->
                    (context as Activity).withPermissions(context.getString(R.string.require_camera_permission), arrayOf(Manifest.permission.CAMERA), {
                        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        // A null here means no app can take a picture, so the page gets a cancel
                        // instead of a crash on launch.
                        if (takePictureIntent.resolveActivity(context.packageManager) != null) {
                            // Create the File where the photo should go
                            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                            val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                            // createTempFile adds random digits between the yyyyMMdd_HHmmss prefix
                            // and ".jpg", so repeated shots in the same second still get distinct
                            // files.
                            captureFile = File.createTempFile(timeStamp, ".jpg", storageDir)
                            // The camera app writes through this content Uri, so fileProviderName
                            // must match a FileProvider authority declared by the app.
                            val photoUri = FileProvider.getUriForFile(context, fileProviderName, captureFile!!)
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                            context.startActivityWithResult(takePictureIntent, CameraCaptureRequestCode) { _, resultCode, data ->
                                var files: Array<Uri>? = null
                                // With EXTRA_OUTPUT set, the image lands in captureFile rather
                                // than in data, so success is RESULT_OK plus an existing file.
                                if (resultCode == Activity.RESULT_OK && captureFile?.exists() ?: false) {
                                    files = arrayOf(Uri.fromFile(captureFile!!))
                                    captureFile = null
                                }
                                doCallback(files)
                            }
                        } else
                            doCallback(null)
                    }, { doCallback(null) })
                // Index 1 is the gallery picker; it requests camera and both storage permissions
                // together.
                1 ->
                    (context as Activity).withPermissions(context.getString(R.string.require_storage_permission), arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), {
                        // Builds the picker with at most 9 selections in multi-pick mode.
                        PickConfig.Builder(context).maxPickSize(9).isneedcamera(false).spanCount(5).pickMode(PickConfig.MODE_MULTIP_PICK).build()
                        // The picker returns file paths in the "data" extra; missing data or paths
                        // leave files null, which becomes "user cancel".
                        context.handleResult(10607) { _, resultCode, data ->
                            val paths = data?.getStringArrayListExtra("data")
                            val files = paths?.map { Uri.fromFile(File(it)) }?.toTypedArray()
                            doCallback(files)
                        }
                    }, { doCallback(null) })
                else -> doCallback(null)
            }

            dialog.dismiss()
        }.setOnCancelListener {
            // Back press or an outside tap still answers the page, so its callback is not left
            // pending.
            doCallback(null)
            it.dismiss()
        }.show()
    }
}
