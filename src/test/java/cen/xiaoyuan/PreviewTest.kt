/*
 * Checks that the drawn sheet in the right pane tracks the text, the page buttons, the zoom and
 * every stored preference. The sheet is read back as the ImageView's bitmap and compared with
 * sameAs. The extended FAB's label gives the page and zoom in the form "page/total zoom%". Changes
 * go in through SpManager and the default SharedPreferences, and idle runs after each one so
 * observers redraw before the next read.
 */
package cen.xiaoyuan

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import cen.xiaoyuan.activity.MainActivity
import cen.xiaoyuan.views.ZoomLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The sheet in the right pane follows the text, the page buttons and every setting. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class PreviewTest {

    /**
     * The cast throws if the image holds anything but a BitmapDrawable, so this also checks that a
     * sheet was drawn.
     */
    private fun MainActivity.sheet(): Bitmap =
        (requireViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap

    private fun MainActivity.label(): String = requireViewById<ExtendedFloatingActionButton>(R.id.fab_next).text.toString()

    /**
     * Samples every fourth pixel in each direction and counts those that are not pure white, as a
     * cheap measure of how much was drawn. A 100x100 bitmap gives 25 x 25 = 625 samples.
     */
    private fun Bitmap.inked(): Int {
        var n = 0
        for (x in 0 until width step 4) for (y in 0 until height step 4) if (getPixel(x, y) != Color.WHITE) n++
        return n
    }

    @Test
    fun sheetFollowsTextPagesSettingsAndPane() {
        skipIntro()
        val activity = startMain()
        val first = activity.sheet()
        assertTrue("default text is drawn", first.inked() > 100)
        assertEquals("1/5 100%", activity.label())

        // A longer text (as the input screen stores it) gives more pages: one row a character, 5 rows a page.
        SpManager.putString("TEXT_CONTENT", ("，" + activity.getString(R.string.default_content)).repeat(4))
        idle()
        // Four copies, each led by a comma, are expected to fill 20 pages, four times the 5 pages
        // of the default text.
        val pages = 20
        assertEquals("1/$pages 100%", activity.label())
        val page1 = activity.sheet()
        activity.requireViewById<View>(R.id.fab_next).performClick(); idle()
        assertEquals("2/$pages 100%", activity.label())
        assertFalse("page 2 is drawn", page1.sameAs(activity.sheet()))
        // Long presses jump to the ends: fab_next goes to the last page and fab to the first.
        // Plain clicks stop at those bounds.
        activity.requireViewById<View>(R.id.fab_next).performLongClick(); idle()
        assertEquals("$pages/$pages 100%", activity.label())
        activity.requireViewById<View>(R.id.fab_next).performClick(); idle()
        assertEquals("no page past the last", "$pages/$pages 100%", activity.label())
        activity.requireViewById<View>(R.id.fab).performLongClick(); idle()
        assertEquals("1/$pages 100%", activity.label())
        activity.requireViewById<View>(R.id.fab).performClick(); idle()
        assertEquals("no page before the first", "1/$pages 100%", activity.label())
        assertTrue("page 1 again", page1.sameAs(activity.sheet()))
        // zoomTo changes only the percentage in the label, not the page.
        activity.requireViewById<ZoomLayout>(R.id.zoom).zoomTo(2f); idle()
        assertEquals("the zoom follows", "1/$pages 200%", activity.label())
        // The pane button is clicked twice, hiding the pane and then showing it. Each toggle must
        // bring the zoom back to 100%, and the 300 ms let the slide finish.
        repeat(2) {
            activity.requireViewById<View>(R.id.sliding_pane_click).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); idle()
            assertEquals("the pane button resets the zoom", "1/$pages 100%", activity.label())
        }

        // Each stored setting redraws the sheet differently.
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // Each edit is compared with the sheet left by the previous one, so an edit that stored a
        // value the sheet already reflected would fail.
        val changes = listOf<Pair<String, android.content.SharedPreferences.Editor.() -> Unit>>(
            "ignore symbols" to { putBoolean("set_key_ignore_symbol", true) },
            "divide" to { putBoolean("set_key_divide", true) },
            "single mode" to { putBoolean("set_key_single_mode", false) },
            "grid type" to { putString("set_key_dash_type", "MI") },
            "pinyin" to { putBoolean("set_key_display_pinyin", true) },
            "pinyin copy" to { putBoolean("set_key_pinyin_copy", true) },
            "outline" to { putBoolean("set_key_text_copy_mode", true) },
            "alpha" to { putInt("set_key_text_copy_alpha", 200) },
            "text colour" to { putInt("set_key_text_color", Color.BLUE) },
            "background" to { putInt("set_key_picture_background_color", Color.YELLOW) },
            "grid colour" to { putInt("set_key_stroke_color", Color.GREEN) },
            "stroke size" to { putInt("set_key_stroke_size", 30) },
            "grid size" to { putInt("set_key_grid_size", 80) },
            "padding" to { putInt("set_key_grid_padding", 30) },
        )
        var before = activity.sheet()
        for ((name, change) in changes) {
            prefs.edit(action = change); idle()
            val after = activity.sheet()
            assertFalse("$name changes the sheet", before.sameAs(after))
            before = after
        }

        // The pane button lets the sheet take the whole width, and gives the settings back.
        val right = activity.requireViewById<View>(R.id.sliding_pane_right)
        // The right pane starts at three quarters of its parent, with the division done first. For
        // a parent 1000 px wide, that is 1000 / 4 * 3 = 750.
        val full = (right.parent as View).width
        assertEquals(full / 4 * 3, right.width)
        // There are two clicks: the first widens the right pane to the full parent, and the second
        // restores three quarters.
        for (expected in listOf(full, full / 4 * 3)) {
            activity.requireViewById<View>(R.id.sliding_pane_click).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); idle()
            assertEquals(expected, right.width)
        }
    }
}
