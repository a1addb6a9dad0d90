/*
 * Launches the app the way a home screen does and saves a picture of its first window. The launch
 * intent comes from the package manager, must name MainActivity, and is reused to build and set up
 * that activity. The main looper is then drained so layout finishes before the decor view is drawn
 * into a bitmap and compressed to PNG.
 */
package cen.xiaoyuan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import cen.xiaoyuan.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app as a launcher does: the manifest's LAUNCHER activity under the manifest's App, on a
 *  landscape tablet; the window is saved to target/start.png.  Alone: mvn -B -ntp test -Dtest=LaunchApp */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class LaunchApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as App
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<MainActivity>, intent)
            .setup().get()
        // Each idle runs the tasks posted during the previous pass, so layout has settled before
        // the decor view's width and height size the bitmap.
        repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/start.png")
        out.outputStream().use { assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        println("start: ${activity.javaClass.name} in ${app.javaClass.name} -> ${out.absolutePath}")
    }
}
