/*
 * Launches the app with the launcher intent against the fulfilment stub server and checks the
 * library screen. With the server on port 8765, both served issue titles must appear. With no
 * server, the empty-library text must appear and the activity must keep running. Native graphics
 * mode lets screenshot render the real view tree into a PNG. This happens only when the
 * screenshot.file system property names a file.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.alvavex.stubserver.FulfillmentStubServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Starts the app from the launcher intent, as Android would, against the fulfilment server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LauncherTest {

    @Test
    fun libraryShowsTheServersIssues() {
        // The stub serves the bundled data on port 8765, and finally always stops it.
        val server = FulfillmentStubServer(8765, File(FulfillmentStubServer.DATA)).start()
        try {
            val activity = AndroidHost.launch()
            val root = activity.window.decorView
            // If the titles never appear, the failure message lists every text on screen.
            assertTrue(AndroidHost.texts(root).toString(), AndroidHost.runUntil {
                AndroidHost.texts(root).containsAll(listOf("Spring Issue", "Summer Issue"))
            })
            // No screenshot is taken unless the property is set.
            System.getProperty("screenshot.file")?.let { screenshot(activity, File(it)) }
        } finally {
            server.stop()
        }
    }

    @Test
    fun unreachableServerShowsTheEmptyLibrary() {
        // No server is started here, so the library's request has nothing to reach.
        val activity = AndroidHost.launch()
        val root = activity.window.decorView
        val empty = activity.getString(R.string.no_issues_available)
        assertTrue(AndroidHost.texts(root).toString(), AndroidHost.runUntil { empty in AndroidHost.texts(root) })
        assertTrue("Spring Issue" !in AndroidHost.texts(root))
        // An unreachable server must not close the activity.
        assertTrue(!activity.isFinishing)
    }

    private fun screenshot(activity: Activity, out: File) {
        val root = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        val w = metrics.widthPixels
        val h = metrics.heightPixels
        // Measured and laid out at exactly the screen's pixel size, so the drawing covers the
        // whole screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Android pixels and TYPE_INT_ARGB both pack colour as ARGB ints, so setRGB takes the
        // array unchanged, row length w.
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, w, h, pixels, 0, w)
        // Creates any missing folders, so the property can name a new path.
        out.absoluteFile.parentFile.mkdirs()
        ImageIO.write(image, "png", out)
        println("Library screen -> ${out.absolutePath}")
    }
}
