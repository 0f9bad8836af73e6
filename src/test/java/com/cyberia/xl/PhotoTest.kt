/*
 * Robolectric tests for the selectPhoto and selectMultiplePhotos handlers, which first show a
 * dialog where item 0 takes a photo with the camera and item 1 picks from the gallery or picker.
 * The tests answer the started activities themselves through receiveResult and then check the
 * page's answer. Each 2000 x 1500 image comes back as a Base64 JPEG scaled to 1000 x 750, a
 * uriOnly call gets the URI instead, and a denial or cancel gives the error "user cancel".
 */
package com.cyberia.xl

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import com.wq.photo.widget.PhotoPickActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PhotoTest {
    /**
     * Clicks the item at option in the latest dialog's list, as a user choosing camera or gallery
     * would.
     */
    private fun pick(option: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, option, option.toLong())

    private fun image(activity: Activity, name: String): Uri {
        val file = File(activity.cacheDir, name)
        // Every test image is 2000 x 1500, so the scaled answers are expected at 1000 x 750.
        ImageIO.write(BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "png", file)
        return Uri.fromFile(file)
    }

    private fun installCamera(a: Activity) {
        // FileProvider keeps the folders of the first test that used it; each test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Granting CAMERA skips the permission request, and the resolve info gives the capture
        // intent an activity to find.
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
    }

    /** Plays the camera app: it writes a photo where it was asked to, or the user backs out. */
    private fun takePhoto(a: Activity, shot: Boolean) {
        val request = shadowOf(a).nextStartedActivityForResult
        // The handler names its output file in EXTRA_OUTPUT; the fake camera writes to that same
        // name in the external pictures folder, and only when shot is true.
        val photo = File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        if (shot) ImageIO.write(BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "png", photo)
        shadowOf(a).receiveResult(request.intent, if (shot) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /**
     * Decodes an answer's Base64 back into an image to read its width and height.
     */
    private fun size(base64: String) = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(base64))).let { it.width to it.height }

    @Test
    fun selectPhotoFromGalleryAnswersScaledImageOrUri() {
        val a = startMain()
        val uri = image(a, "a.png")
        a.web.page("selectPhoto")
        pick(1)
        // The gallery pick is answered with the image URI as the result's data.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(1000 to 750, size(a.web.answer().getJSONObject(2).getString("imageData")))

        a.web.page("selectPhoto", """{"uriOnly":true}""")
        pick(1)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(uri.toString(), a.web.answer().getJSONObject(2).getString("uri"))
    }

    @Test
    fun cameraAsksPermissionAndDenialOrNoPhotoIsUserCancel() {
        val a = startMain()
        a.web.page("selectPhoto")
        pick(0)
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        // A denial under the request code the handler is expected to use shows an explanation
        // dialog; confirming it and running the looper ends in user cancel.
        a.onRequestPermissionsResult(112, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("user cancel", a.web.answer().getString(1))

        installCamera(a)
        a.web.page("selectPhoto", """{"uriOnly":true}""")
        pick(0)
        // A cancelled shot gives user cancel even for uriOnly, and a taken shot returns the scaled
        // image.
        takePhoto(a, false)
        assertEquals("user cancel", a.web.answer().getString(1))
        a.web.page("selectPhoto")
        pick(0)
        takePhoto(a, true)
        assertEquals(1000 to 750, size(a.web.answer().getJSONObject(2).getString("imageData")))
    }

    @Test
    fun multiplePhotosThroughThePickerOrCancel() {
        val a = startMain()
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        a.web.page("selectMultiplePhotos")
        pick(1)
        val pickRequest = shadowOf(a).nextStartedActivityForResult
        // The picker must be started with this request code for its result to reach the handler.
        assertEquals(10607, pickRequest.requestCode)
        val picker = Robolectric.buildActivity(PhotoPickActivity::class.java, pickRequest.intent).setup().get()
        val chosen = Intent().apply { clipData = ClipData.newRawUri("", image(a, "a.png")).apply { addItem(ClipData.Item(image(a, "b.png"))) } }
        // The picker's own started activity returns two URIs in clipData; the picker then
        // finishes, and its result is passed back to the main activity.
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK, chosen)
        assertTrue(picker.isFinishing)
        shadowOf(a).receiveResult(pickRequest.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        val images = a.web.answer().getJSONObject(2).getJSONArray("imageDatas")
        assertEquals(2, images.length())
        assertEquals(1000 to 750, size(images.getString(1)))

        a.web.page("selectMultiplePhotos")
        // Cancelling the choice dialog itself also answers user cancel once the looper runs.
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertEquals("user cancel", a.web.answer().getString(1))
        installCamera(a)
        a.web.page("selectMultiplePhotos")
        pick(0)
        takePhoto(a, false)
        assertEquals("user cancel", a.web.answer().getString(1))
    }
}
