/*
 * Checks the first-use flow and the TapTargetSequence behind it. On a fresh install the privacy
 * dialog shows first, and accepting it starts the main and preview tours, which the test taps
 * through by dispatching touch events to the TapTargetView overlay. Each finished tour is stored
 * as false and does not return on the next start. Declining the dialog finishes the activity and
 * leaves every flag set. A bare activity with two views then checks how a sequence steps, skips
 * null targets, ignores a second start and handles a tap outside the target.
 */
package cen.xiaoyuan

import android.app.Activity
import android.content.DialogInterface
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import cen.xiaoyuan.activity.MainActivity
import cen.xiaoyuan.fragment.PreviewFragment
import cen.xiaoyuan.target.TapTarget
import cen.xiaoyuan.target.TapTargetSequence
import cen.xiaoyuan.target.TapTargetView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config as RoboConfig

/** First use: privacy dialog, then the tours one target at a time; each shows until it finishes once. */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w1280dp-h800dp-land-mdpi")
class TourTest {

    /**
     * A showing tour step is the last child added to the window's decor view; any other last child
     * means no step is showing.
     */
    private fun Activity.overlay(): TapTargetView? =
        (window.decorView as ViewGroup).let { it.getChildAt(it.childCount - 1) as? TapTargetView }

    /** Taps the shown step on its target or, if not, in a corner away from it. */
    private fun Activity.tap(inside: Boolean) {
        val view = overlay()!!
        val area = view.targetArea
        assertFalse(area.isEmpty)
        // An outside tap uses a corner pixel: the left edge unless the target begins within 2 px
        // of it, otherwise the right edge, and the same for top and bottom.
        val x = if (inside) area.centerX() else if (area.left > 2f) 1f else view.width - 1f
        val y = if (inside) area.centerY() else if (area.top > 2f) 1f else view.height - 1f
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            val event = MotionEvent.obtain(t, t, it, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        idle()
    }

    /** Taps every step on its target and returns the steps' titles. */
    private fun Activity.tapThrough(): List<String> {
        val titles = mutableListOf<String>()
        // The cap of 20 ends the loop even if steps kept coming, so a tour that never ends cannot
        // hang the test.
        while (titles.size < 20) {
            val view = overlay() ?: break
            titles += view.target.title.toString()
            tap(true)
        }
        return titles
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun firstStartShowsPrivacyThenToursOnce() {
        // No skipIntro here, so the stored flags are those of a first install.
        val activity = startMain()
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        assertNull(activity.overlay())
        // The positive button accepts the policy, which starts the tours.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val s = { id: Int -> activity.getString(id) }
        assertEquals(listOf(
            s(R.string.tap_target_main_adjust), s(R.string.tap_target_main_preview),
            s(R.string.tap_target_preview_fab), s(R.string.tap_target_preview_fab_next),
            s(R.string.tap_target_preview_article), s(R.string.tap_target_preview_font),
            s(R.string.tap_target_preview_edit), s(R.string.tap_target_menu)
        ), activity.tapThrough())
        listOf("privacy_policy_show_key", Config.MAIN_TAP_TARGET, Config.PREVIEW_TAP_TARGET, Config.MENU_TAP_TARGET)
            .forEach { assertFalse(it, SpManager.getBoolean(it, true)) }

        // The article and font screens each show one step the first time they open.
        val toolbar = activity.preview.binding.toolbar
        listOf(R.id.action_article to R.string.tap_target_article, R.id.action_select_font to R.string.tap_target_font_folder)
            .forEach { (item, title) ->
                repeat(2) { time ->
                    (toolbar.menu.findItem(item).actionView as ViewGroup).getChildAt(0).performClick()
                    idle()
                    assertEquals(if (time == 0) listOf(s(title)) else emptyList<String>(), activity.tapThrough())
                    // Navigating up returns to the main screen before the next open.
                    activity.onSupportNavigateUp()
                    idle()
                }
            }
        assertFalse(SpManager.getBoolean(Config.ARTICLE_TAP_TARGET, true))
        assertFalse(SpManager.getBoolean(Config.FONT_TAP_TARGET, true))

        // The next start shows neither the dialog nor a tour.
        val again = startMain()
        // The latest dialog is still the accepted one, so no new dialog was shown.
        assertEquals(dialog, latestDialog())
        assertNull(again.overlay())
    }

    @Test
    fun neverFinishesAndAsksAgainNextStart() {
        val activity = startMain()
        val dialog = latestDialog()!!
        // The neutral button closes the app without accepting.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertNull(activity.overlay())
        // Neither the policy flag nor the main tour flag was cleared, so both show again.
        assertTrue(SpManager.getBoolean("privacy_policy_show_key", false))
        assertTrue(SpManager.getBoolean(Config.MAIN_TAP_TARGET, true))

        startMain()
        val next = latestDialog()!!
        // A new dialog instance, created by the next start.
        assertNotSame(dialog, next)
        assertTrue(next.isShowing)
    }

    @Test
    fun sequenceStepsCancelsAndFinishes() {
        // The same flow is run with and without continueOnCancel, to compare how a cancel is
        // reported.
        for (continueOnCancel in listOf(true, false)) {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val first = View(activity)
            val second = View(activity)
            activity.setContentView(FrameLayout(activity).apply {
                // The two views sit in opposite corners, so an outside tap from tap() lands away
                // from each target.
                addView(first, FrameLayout.LayoutParams(100, 100, Gravity.TOP or Gravity.START))
                addView(second, FrameLayout.LayoutParams(100, 100, Gravity.BOTTOM or Gravity.END))
            })
            idle()
            val events = mutableListOf<String>()
            val a = TapTarget.forView(first, "A")
            val b = TapTarget.forView(second, "B")
            // The null between a and b is skipped: the events name only A and B.
            val sequence = TapTargetSequence(activity).targets(a, null, b).continueOnCancel(continueOnCancel)
                .listener(object : TapTargetSequence.Listener {
                    override fun onSequenceFinish() { events += "finish" }
                    override fun onSequenceStep(lastTarget: TapTarget, targetClicked: Boolean) {
                        events += "step ${lastTarget.title} $targetClicked"
                    }
                    override fun onSequenceCanceled(lastTarget: TapTarget) { events += "cancel ${lastTarget.title}" }
                })
            sequence.start()
            // The second start adds no second overlay, as the count of TapTargetView children
            // checks.
            sequence.start()
            idle()
            val decor = activity.window.decorView as ViewGroup
            assertEquals(1, (0 until decor.childCount).count { decor.getChildAt(it) is TapTargetView })
            assertEquals(a, activity.overlay()!!.target)
            activity.tap(true)
            assertEquals(b, activity.overlay()!!.target)
            // Tapping outside B cancels it. With continueOnCancel that counts as an unclicked step
            // followed by finish; without it only the cancel is reported, and no finish.
            activity.tap(false)
            assertNull(activity.overlay())
            assertEquals(
                if (continueOnCancel) listOf("step A true", "step B false", "finish")
                else listOf("step A true", "cancel B"),
                events
            )
        }
    }
}
