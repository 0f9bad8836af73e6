// Replacement for the multi-photo picker com.wq.photo (not served here): only the members this app
// calls. build() starts PhotoPickActivity for a result with request code 10607; it hands the picking
// to the system's image picker, copies the chosen images to files and answers their paths in the
// ArrayList<String> extra "data", at most maxPickSize of them.
package com.wq.photo.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.io.File

class PickConfig {
    companion object {
        const val MODE_SINGLE_PICK = 1
        const val MODE_MULTIP_PICK = 2
        const val PICK_REQUEST_CODE = 10607
    }

    class Builder(val context: Context) {
        private var maxPickSize = 9
        private var pickMode = MODE_SINGLE_PICK

        fun maxPickSize(size: Int) = apply { maxPickSize = size }

        // The system picker has no camera entry and lays its grid out itself.
        fun isneedcamera(needCamera: Boolean) = this

        fun spanCount(count: Int) = this

        fun pickMode(mode: Int) = apply { pickMode = mode }

        fun build() {
            (context as Activity).startActivityForResult(Intent(context, PhotoPickActivity::class.java)
                .putExtra("maxPickSize", maxPickSize)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, pickMode == MODE_MULTIP_PICK), PICK_REQUEST_CODE)
        }
    }
}

class PhotoPickActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)), 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val clip = data?.clipData
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data?.data)
        if (resultCode == RESULT_OK && uris.isNotEmpty()) {
            val dir = File(cacheDir, "picked").apply { mkdirs() }
            val paths = uris.take(intent.getIntExtra("maxPickSize", 9)).mapIndexed { i, uri ->
                val file = File(dir, "${System.currentTimeMillis()}_$i.jpg")
                contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                file.path
            }
            setResult(RESULT_OK, Intent().putStringArrayListExtra("data", ArrayList(paths)))
        }
        finish()
    }
}
