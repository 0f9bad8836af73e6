package com.cyberia.xl

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start, not a test: runs MainActivity in Robolectric, its host here, and saves the
 * screen before and after the WebView reports the page as loaded.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartMain {
    private fun MainActivity.screenshot(name: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val root = window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").absoluteFile.apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }

    @Test
    fun start() {
        val activity = startMain()
        activity.screenshot("1-cover")
        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, "https://app.example")
        activity.screenshot("2-loaded")
    }
}
