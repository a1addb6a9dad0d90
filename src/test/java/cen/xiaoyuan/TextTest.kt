/*
 * Drives the edit screen end to end in a landscape tablet configuration. It types into the input
 * field or sets MainViewModel.chars directly, then undoes and redoes through the toolbar or the
 * view model. It checks that the preview sheet follows the model, and that the text survives a new
 * activity and comes in through ACTION_PROCESS_TEXT. Each test calls skipIntro first, so no dialog
 * or tour covers the screens.
 */
package cen.xiaoyuan

import android.content.Intent
import android.widget.EditText
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.get
import androidx.lifecycle.ViewModelProvider
import cen.xiaoyuan.activity.MainActivity
import cen.xiaoyuan.fragment.InputFragment
import cen.xiaoyuan.fragment.PreviewFragment
import cen.xiaoyuan.viewmodel.MainViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import cen.xiaoyuan.preference.SettingLiveData
import cen.xiaoyuan.preference.Settings

/** Practice text: the edit screen, its undo/redo history, text from other apps, keeping it over restarts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class TextTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Resolves the activity's own MainViewModel, the instance its fragments share.
     */
    private fun MainActivity.model() = ViewModelProvider(this)[MainViewModel::class.java]

    private fun MainActivity.sheetShows(text: String) {
        assertEquals(text, model().chars.value)
        val sheet = preview.calligraphy.text
        // str is what the sheet is given; the check runs after chars so a mismatch shows which
        // stage lost the text.
        assertEquals(model().str.value, sheet)
        // The sheet holds the laid-out form, in which characters are repeated and padded, so only
        // the first two characters are looked for.
        assertTrue(sheet, sheet.contains(text.take(2)))
    }

    @Test
    fun typeUndoRedoAndKeep() {
        skipIntro()
        var activity = startMain()
        activity.sheetShows(app.getString(R.string.default_content))
        activity.toolbarButton(R.id.action_edit)
        val input = activity.navFragment() as InputFragment
        val chars = input.requireView().findViewById<EditText>(R.id.chars)
        val toolbar = input.requireView().findViewById<Toolbar>(R.id.toolbar)
        // Each setText is followed by idle() so the two texts are recorded as separate history
        // entries.
        chars.setText("春眠不觉晓"); idle()
        chars.setText("春眠不觉晓处处闻啼鸟"); idle()
        activity.sheetShows("春眠不觉晓处处闻啼鸟")
        toolbar.menu.performIdentifierAction(R.id.action_undo, 0); idle()
        assertEquals("春眠不觉晓", chars.text.toString())
        toolbar.menu.performIdentifierAction(R.id.action_undo, 0); idle()
        // The second undo reaches the default content, the first entry of the history.
        activity.sheetShows(app.getString(R.string.default_content))
        toolbar.menu.performIdentifierAction(R.id.action_redo, 0); idle()
        assertEquals("春眠不觉晓", chars.text.toString())
        activity.sheetShows("春眠不觉晓")

        // A fresh activity in the same process shows the text that was current after the redo, so
        // the stored value, not the default, is loaded.
        activity = startMain()
        activity.sheetShows("春眠不觉晓")

        // Text shared by another app through ACTION_PROCESS_TEXT replaces the current text and is
        // saved under TEXT_CONTENT.
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "夜来风雨声")).setup()
        activity = controller.get().also { idle() }
        activity.sheetShows("夜来风雨声")
        assertEquals("夜来风雨声", SpManager.getString("TEXT_CONTENT", ""))
        // Text edited after the launch stays when the user leaves and comes back.
        activity.toolbarButton(R.id.action_edit)
        activity.navFragment().requireView().findViewById<EditText>(R.id.chars).setText("夜来风雨声花落知多少"); idle()
        // The controller goes through a restart; the edit must not be overwritten by the extra
        // still on the launch intent.
        controller.pause().stop().restart().start().resume(); idle()
        activity.sheetShows("夜来风雨声花落知多少")
        assertEquals("夜来风雨声花落知多少", SpManager.getString("TEXT_CONTENT", ""))
    }

    /** At either end of the history a further undo or redo changes nothing, and the next typed text
     *  still enters the history (new text is appended after the whole history). */
    @Test
    fun historyEnds() {
        skipIntro()
        val activity = startMain()
        activity.toolbarButton(R.id.action_edit)
        val model = activity.model()
        val first = app.getString(R.string.default_content)
        // Setting chars directly stands in for typing, so history is tested without the input
        // view.
        fun type(text: String) { model.chars.value = text; idle() }
        fun undo(expected: String) { model.undoString(); idle(); assertEquals(expected, model.chars.value) }
        fun redo(expected: String) { model.redoString(); idle(); assertEquals(expected, model.chars.value) }
        type("甲")
        // Redo at the newest entry leaves "甲".
        redo("甲")
        type("甲乙")
        undo("甲")
        undo(first)
        // Undo at the oldest entry keeps the default content.
        undo(first)
        type("丁")
        // New text goes after the whole history, so one undo from "丁" returns to "甲乙", the newest
        // earlier entry, not to the default.
        undo("甲乙")
        redo("丁")
    }
}
