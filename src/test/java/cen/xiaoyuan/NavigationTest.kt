/*
 * Drives MainActivity's two-pane layout to check three things: toolbar items open their screens in
 * the settings pane, navigating up returns to the settings destination, and keys and the pane
 * toggle behave as expected. setUp runs skipIntro before each test, and each test then calls
 * startMain. settle drains the main looper, advances its clock 300 ms for the pane animation, and
 * drains it again. The navigationTo checks fix the back stack rule. A target is pushed on top of
 * the settings, replaces any other screen, and is skipped when it is already current. Its block
 * still runs in each of those cases, but never for NO_ACTION.
 */
package cen.xiaoyuan

import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import cen.xiaoyuan.activity.MainActivity
import cen.xiaoyuan.activity.OptionAction
import cen.xiaoyuan.activity.navigationTo
import cen.xiaoyuan.fragment.ArticleFragment
import cen.xiaoyuan.fragment.FontFragment
import cen.xiaoyuan.fragment.InputFragment
import cen.xiaoyuan.fragment.PreviewFragment
import cen.xiaoyuan.preference.AboutPreferenceFragment
import cen.xiaoyuan.preference.SettingsPreferenceFragment
import cen.xiaoyuan.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The preview's toolbar opens screens in the settings pane, up returns to the settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class NavigationTest {

    @Before
    fun setUp() = skipIntro()

    private fun settle() {
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        idle()
    }

    /**
     * Opening a screen also slides the pane, so running posted tasks is not enough; settle lets
     * the animation clock run too.
     */
    private fun MainActivity.clickToolbar(itemId: Int) {
        toolbarButton(itemId)
        settle()
    }

    /**
     * This is a getter, so each access looks up the controller of the current nav_host again.
     */
    private val MainActivity.nav get() = findNavController(R.id.nav_host)

    @Test
    fun toolbarItemsOpenTheirScreensAndUpReturnsToSettings() {
        val activity = startMain()
        assertTrue(activity.navFragment() is SettingsPreferenceFragment)
        // Each pair is a toolbar item and the fragment class it must show. After each item, up
        // must land on nav_text_adjust, so the next item again starts from the settings.
        listOf(
            R.id.action_article to ArticleFragment::class.java,
            R.id.action_select_font to FontFragment::class.java,
            R.id.action_edit to InputFragment::class.java,
            R.id.action_about to AboutPreferenceFragment::class.java
        ).forEach { (item, screen) ->
            activity.clickToolbar(item)
            assertTrue("$item", screen.isInstance(activity.navFragment()))
            assertTrue(activity.slidingPaneHelper.display())
            assertTrue(activity.onSupportNavigateUp())
            idle()
            assertEquals(R.id.nav_text_adjust, activity.nav.currentDestination?.id)
            assertTrue(activity.navFragment() is SettingsPreferenceFragment)
        }

        // The menu button hides the pane; a toolbar item shows it again with its screen.
        activity.preview.binding.slidingPaneClick.performClick()
        settle()
        assertFalse(activity.slidingPaneHelper.display())
        activity.clickToolbar(R.id.action_select_font)
        assertTrue(activity.slidingPaneHelper.display())
        assertTrue(activity.navFragment() is FontFragment)
    }

    @Test
    fun optionLookupAndNavigationBranches() {
        // findOptionAction maps each of the four navigation items to its action. action_save and
        // an unknown id such as -1 both fall back to NO_ACTION rather than failing.
        assertEquals(OptionAction.ARTICLE_ACTION, OptionAction.findOptionAction(R.id.action_article))
        assertEquals(OptionAction.SELECT_FONT_ACTION, OptionAction.findOptionAction(R.id.action_select_font))
        assertEquals(OptionAction.EDIT_ACTION, OptionAction.findOptionAction(R.id.action_edit))
        assertEquals(OptionAction.ABOUT_ACTION, OptionAction.findOptionAction(R.id.action_about))
        assertEquals(OptionAction.NO_ACTION, OptionAction.findOptionAction(R.id.action_save))
        assertEquals(OptionAction.NO_ACTION, OptionAction.findOptionAction(-1))

        val nav = startMain().nav
        // This counts how often the block runs. The three navigationTo calls give 3 even though
        // the second one does not navigate, and NO_ACTION adds none.
        var blocks = 0
        // From the settings: the screen opens on top of them.
        navigationTo(nav, R.id.nav_font) { blocks++ }
        idle()
        assertEquals(R.id.nav_font, nav.currentDestination?.id)
        assertEquals(R.id.nav_text_adjust, nav.previousBackStackEntry?.destination?.id)
        // Already there: nothing is navigated, the block still runs.
        val entry = nav.currentBackStackEntry
        navigationTo(nav, R.id.nav_font) { blocks++ }
        idle()
        assertSame(entry, nav.currentBackStackEntry)
        // From another screen: it is replaced, so the settings stay right below.
        navigationTo(nav, R.id.nav_article) { blocks++ }
        idle()
        assertEquals(R.id.nav_article, nav.currentDestination?.id)
        assertEquals(R.id.nav_text_adjust, nav.previousBackStackEntry?.destination?.id)
        assertEquals(3, blocks)
        // NO_ACTION neither navigates nor runs the block.
        OptionAction.NO_ACTION.action(nav) { blocks++ }
        assertEquals(3, blocks)
        assertEquals(R.id.nav_article, nav.currentDestination?.id)
    }

    @Test
    fun backTogglesPaneOnSettingsAndKeysAreSwallowedWhileSaving() {
        val activity = startMain()
        // onKeyDown returns false when a key falls through to the default handling, and true when
        // the activity consumes it.
        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // On the settings with the pane shown, a volume key goes on to the default handling and back hides the pane.
        val volume = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volume))
        settle()
        assertTrue(activity.slidingPaneHelper.display())
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        settle()
        assertFalse(activity.slidingPaneHelper.display())
        // With the pane hidden, the key goes on to the default handling and the pane stays hidden.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, key))
        settle()
        assertFalse(activity.slidingPaneHelper.display())
        // On another screen a key does not touch the pane.
        activity.clickToolbar(R.id.action_about)
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, key))
        settle()
        assertTrue(activity.slidingPaneHelper.display())
        // While saving every key, back included, is taken and does nothing.
        activity.onSupportNavigateUp()
        idle()
        // After saveIndicator(true) on the activity-scoped view model, the activity reports
        // isRunning. From then on, keys are consumed and the pane stays as it was.
        ViewModelProvider(activity)[MainViewModel::class.java].saveIndicator(true)
        idle()
        assertTrue(activity.isRunning)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, key))
        settle()
        assertTrue(activity.slidingPaneHelper.display())
        // Back would normally hide the pane here. It returned true, yet the pane is still shown
        // and the activity is not finishing, so the key was swallowed.
        assertFalse(activity.isFinishing)
    }
}
