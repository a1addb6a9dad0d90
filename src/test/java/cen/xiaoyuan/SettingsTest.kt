/*
 * Works the settings screen as a user would and checks three things. Values land in the default
 * SharedPreferences, a freshly started MainActivity reads them into MainViewModel and the
 * preferences, and the drawn sheet changes with them. Rows are reached through the list adapter's
 * PreferencePositionCallback and scrolled into view so that their view holder exists. Dialogs are
 * found as the last DialogFragment of a given fragment manager: the colour and grid dialogs live
 * in the settings fragment's child manager, and the list dialog lives in its parent. The
 * recreation test checks that open dialogs survive and still write their choice.
 */
package cen.xiaoyuan

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import cen.xiaoyuan.activity.MainActivity
import cen.xiaoyuan.picker.LobsterPicker
import cen.xiaoyuan.preference.SettingLiveData
import cen.xiaoyuan.preference.Settings
import cen.xiaoyuan.preference.SettingsPreferenceFragment
import cen.xiaoyuan.viewmodel.MainViewModel
import cen.xiaoyuan.views.ColorPreferenceView
import cen.xiaoyuan.views.DashType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The settings screen stores what is set on it, a new activity reads it back, and the sheet follows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class SettingsTest {

    /**
     * This is a getter, so each use reads the application's default preferences afresh.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun MainActivity.settings() = navFragment() as SettingsPreferenceFragment

    private fun MainActivity.sheet(): Bitmap = (findViewById<ImageView>(R.id.image)!!.drawable as BitmapDrawable).bitmap

    /** The bound row of the preference with this key, scrolled into view. */
    private fun SettingsPreferenceFragment.row(key: String): View {
        // The position is looked up by key. The RecyclerView binds only rows on screen, and
        // findViewHolderForAdapterPosition returns null for any other row, which would fail the
        // !!; scrolling and idling prevent that.
        val pos = (listView.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(key)
        listView.scrollToPosition(pos); idle()
        return listView.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun FragmentManager.shownDialog(): AlertDialog {
        idle()
        // last takes the most recently added DialogFragment, and the idle before it lets a dialog
        // that was just requested be committed.
        return fragments.filterIsInstance<DialogFragment>().last().dialog as AlertDialog
    }

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick(); idle()
    }

    private fun SettingsPreferenceFragment.swatch(key: String): Int =
        row(key).findViewById<ColorPreferenceView>(R.id.color_widget)!!.bgColor

    @Test
    fun settingsAreStoredReadOnRestartAndDrawn() {
        skipIntro()
        val activity = startMain()
        val settings = activity.settings()
        var sheet = activity.sheet()
        // Compares with the previous sheet and then advances it, so each step must change the
        // drawing relative to the step before.
        fun sheetChanged(what: String) {
            assertFalse("$what changes the sheet", sheet.sameAs(activity.sheet()))
            sheet = activity.sheet()
        }

        settings.row("set_key_display_pinyin").performClick(); idle()
        assertTrue(prefs.getBoolean("set_key_display_pinyin", false))
        sheetChanged("pinyin switch")

        // A key press on the grid size slider moves it up by one step.
        settings.row("set_key_grid_size").findViewById<SeekBar>(androidx.preference.R.id.seekbar)!!
            .onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)); idle()
        // The assertion only needs the stored size above 110, so it does not depend on the exact
        // step size.
        val gridSize = prefs.getInt("set_key_grid_size", 0)
        assertTrue("grid size $gridSize", gridSize > 110)
        sheetChanged("grid size slider")

        settings.row("set_key_save_picture_quality").performClick()
        // This dialog lives in the parent fragment manager. Clicking position 2 must store the
        // entry value "2".
        settings.parentFragmentManager.shownDialog().listView.performItemClick(null, 2, 2); idle()
        assertEquals("2", prefs.getString("set_key_save_picture_quality", null))

        settings.row("set_key_text_color").performClick()
        val colour = Color.rgb(30, 90, 200)
        // The colour dialog lives in the child fragment manager. Setting the picker's color and
        // pressing the positive button stores the colour and updates the swatch.
        settings.childFragmentManager.shownDialog().apply {
            findViewById<LobsterPicker>(R.id.lobsterPicker)!!.color = colour
            press(DialogInterface.BUTTON_POSITIVE)
        }
        assertEquals(colour, prefs.getInt("set_key_text_color", 0))
        assertEquals(colour, settings.swatch("set_key_text_color"))
        sheetChanged("text colour")

        settings.row("set_key_dash_type").performClick()
        settings.childFragmentManager.shownDialog().apply {
            // The palette's positions follow the DashType ordinals, so MI is clicked by its
            // ordinal and stored by its name.
            findViewById<GridView>(R.id.palette)!!.performItemClick(null, DashType.MI.ordinal, 0L)
            press(DialogInterface.BUTTON_POSITIVE)
        }
        assertEquals("MI", prefs.getString("set_key_dash_type", null))
        assertEquals("米字格", settings.row("set_key_dash_type").findViewById<TextView>(R.id.grid_summary)!!.text)
        sheetChanged("grid type")

        // A new activity reads every stored value back into its view model, screen and sheet.
        val again = startMain()
        val model = ViewModelProvider(again)[MainViewModel::class.java]
        assertEquals(listOf<Any>(true, gridSize, colour, DashType.MI),
            listOf(model.displayPinyin.value, model.gridSize.value, model.textColor.value, model.dashType.value))
        val screen = again.settings()
        assertTrue(screen.findPreference<SwitchPreferenceCompat>("set_key_display_pinyin")!!.isChecked)
        assertEquals(gridSize, screen.findPreference<SeekBarPreference>("set_key_grid_size")!!.value)
        assertEquals("2", screen.findPreference<ListPreference>("set_key_save_picture_quality")!!.value)
        assertEquals(colour, screen.swatch("set_key_text_color"))
        assertEquals("米字格", screen.row("set_key_dash_type").findViewById<TextView>(R.id.grid_summary)!!.text)
        screen.row("set_key_dash_type").performClick()
        // The reopened grid dialog checks the position of the stored type.
        assertEquals(DashType.MI.ordinal, screen.childFragmentManager.shownDialog().findViewById<GridView>(R.id.palette)!!.checkedItemPosition)
        // sheet still holds the last drawing, so an identical bitmap here means the new activity
        // redraws from the stored values alone.
        assertTrue("same sheet as before", sheet.sameAs(again.sheet()))
    }

    /** A dialog that is open when the activity is recreated still saves its choice and keeps its colours. */
    @Test
    fun dialogsOutliveRecreation() {
        skipIntro()
        // The colour is stored before the activity starts, so the colour dialog must later open on
        // yellow.
        SpManager.putInt("set_key_picture_background_color", Color.YELLOW)
        // The activity is built directly to keep its controller, which recreate needs.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        controller.get().settings().apply {
            row("set_key_dash_type").performClick()
            // The palette pick is not confirmed before recreating. The pending choice must survive
            // and be saved by the positive button afterwards.
            childFragmentManager.shownDialog().findViewById<GridView>(R.id.palette)!!.performItemClick(null, DashType.MI.ordinal, 0L)
        }
        controller.recreate(); idle()
        // recreate replaces the activity and its fragments, so the settings fragment is fetched
        // again each time.
        var settings = controller.get().settings()
        settings.childFragmentManager.shownDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("MI", prefs.getString("set_key_dash_type", null))
        assertEquals("米字格", settings.row("set_key_dash_type").findViewById<TextView>(R.id.grid_summary)!!.text)

        settings.row("set_key_picture_background_color").performClick()
        controller.recreate(); idle()
        settings = controller.get().settings()
        settings.childFragmentManager.shownDialog().apply {
            assertEquals("opens on the stored colour", Color.YELLOW, findViewById<LobsterPicker>(R.id.lobsterPicker)!!.color)
            // The neutral button stores the default colour, which the assertions below expect to
            // be white.
            press(DialogInterface.BUTTON_NEUTRAL)
        }
        assertEquals(Color.WHITE, prefs.getInt("set_key_picture_background_color", 0))
        assertEquals(Color.WHITE, settings.swatch("set_key_picture_background_color"))
    }

    @Test
    fun colourDefaultsAndDivideDependency() {
        skipIntro()
        SpManager.putInt("set_key_picture_background_color", Color.YELLOW)
        val activity = startMain()
        val settings = activity.settings()
        // The swatch shows the stored colour, or the default when none is stored.
        assertEquals(Color.YELLOW, settings.swatch("set_key_picture_background_color"))
        // Nothing is stored for the stroke colour, so the swatch must show the integer resource
        // default.
        assertEquals(RuntimeEnvironment.getApplication().resources.getInteger(R.integer.stroke_color_default),
            settings.swatch("set_key_stroke_color"))
        // Closing the dialog keeps the colour; its default button restores the default colour.
        for ((button, expected) in listOf(DialogInterface.BUTTON_NEGATIVE to Color.YELLOW, DialogInterface.BUTTON_NEUTRAL to Color.WHITE)) {
            settings.row("set_key_picture_background_color").performClick()
            settings.childFragmentManager.shownDialog().apply {
                val picker = findViewById<LobsterPicker>(R.id.lobsterPicker)!!
                assertEquals("opens on the stored colour", Color.YELLOW, picker.color)
                picker.color = Color.BLUE
                press(button)
            }
            assertEquals(expected, prefs.getInt("set_key_picture_background_color", 0))
            assertEquals(expected, settings.swatch("set_key_picture_background_color"))
            assertEquals(expected, activity.sheet().getPixel(0, 0))
        }

        // The divide switch works only in single mode.
        val divide = settings.findPreference<SwitchPreferenceCompat>("set_key_divide")!!
        assertTrue(divide.isEnabled)
        // Turning single mode off disables divide, both on the preference and on its bound row
        // view.
        settings.row("set_key_single_mode").performClick(); idle()
        assertFalse(prefs.getBoolean("set_key_single_mode", true))
        assertFalse(divide.isEnabled)
        assertFalse(settings.row("set_key_divide").isEnabled)
        // Turning single mode back on enables divide again.
        settings.row("set_key_single_mode").performClick(); idle()
        assertTrue(divide.isEnabled)
    }
}
