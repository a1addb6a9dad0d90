/*
 * Exercises saving from the preview toolbar's save popup into a folder chosen with the
 * document-tree picker. choose reaches PreviewFragment's private saveMenu PopupMenu by reflection
 * and fires an item. pickAndAnswer waits for the picker to launch, answers it with pickFolder, and
 * presses a button on the remember dialog. awaitFile waits until the folder holds the expected
 * number of files and the save has stopped running. The tests cover the three save kinds, a
 * remembered folder versus a one-time folder, a folder that disappears, empty text, a cancelled
 * picker and a blank PDF with a set page count.
 */
package cen.xiaoyuan

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.ProviderInfo
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.get
import cen.xiaoyuan.activity.MainActivity
import cen.xiaoyuan.fragment.PreviewFragment
import cen.xiaoyuan.preference.Settings
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Saving from the preview toolbar: the save popup's three items, the folder picker and the remember dialog. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class SaveTest {
    private lateinit var activity: MainActivity
    /**
     * Both lateinit fields are set by start, which each test must call first. Until then, preview
     * and files throw UninitializedPropertyAccessException.
     */
    private lateinit var folder: File
    private val preview get() = activity.preview
    /**
     * The folder is listed again on every access and sorted by name. A missing folder lists as
     * empty through orEmpty.
     */
    private val files get() = folder.listFiles().orEmpty().sortedBy { it.name }

    private fun start() {
        skipIntro()
        folder = docsFolder("save")
        activity = startMain()
    }

    /** Taps the toolbar's save button, then the popup item id. */
    private fun choose(id: Int) {
        activity.toolbarButton(R.id.action_save)
        // Reflection ties this to the field's name: if saveMenu is renamed, getDeclaredField
        // throws NoSuchFieldException.
        val popup = PreviewFragment::class.java.getDeclaredField("saveMenu").apply { isAccessible = true }
            .get(preview) as PopupMenu
        // performIdentifierAction returns false when no item has this id or the item is not
        // handled, so a wrong id fails here rather than later.
        assertTrue(popup.menu.performIdentifierAction(id, 0))
        idle()
    }

    /** Expects the folder picker, picks the folder and answers the remember dialog with button. */
    private fun pickAndAnswer(button: Int) {
        // The picker is started for a result asynchronously, so the test waits until a started
        // activity is pending before answering it.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        activity.pickFolder()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(button).performClick()
        idle()
    }

    private fun awaitFile(count: Int, ext: String): File {
        // The wait also requires isRunning to clear, so the toast and indicator checks below see
        // the state after the save, not during it.
        waitFor { files.size == count && !activity.isRunning }
        val f = files.last { it.name.endsWith(ext) }
        assertTrue(f.name, f.name.matches(Regex("字帖_\\d+\\.$ext")))
        assertTrue(f.length() > 0)
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(f.name))
        assertEquals(View.GONE, activity.binding.saveIndicator.visibility)
        return f
    }

    /**
     * Counts page objects in the raw PDF: "/Type /Page" followed by a word boundary, with the
     * lookahead rejecting the "/Type /Pages" tree node. ISO-8859-1 maps every byte to one char, so
     * binary streams do not disturb the reading.
     */
    private fun pdfPages(f: File) = Regex("/Type /Page\\b(?!s)").findAll(f.readText(Charsets.ISO_8859_1)).count()

    @Test
    fun savesPictureAndBothPdfsIntoThePickedFolderAndRemembersIt() {
        start()
        choose(R.id.action_save_picture)
        pickAndAnswer(DialogInterface.BUTTON_POSITIVE)
        val png = awaitFile(1, "png")
        val bmp = BitmapFactory.decodeFile(png.path)
        val c = preview.calligraphy
        // The PNG is three times the calligraphy view's measured size in each direction; a 400x600
        // view gives a 1200x1800 image.
        assertEquals(c.measuredWidth * 3, bmp.width)
        assertEquals(c.measuredHeight * 3, bmp.height)

        choose(R.id.action_save_pdf)
        pickAndAnswer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(c.pageCount, pdfPages(awaitFile(2, "pdf")))

        // Both folders are remembered now: no picker, no dialog.
        choose(R.id.action_save_pdf_normal)
        // The normal PDF has pdfEmptyCount pages, whereas the PDF saved before it matches the
        // sheet's pageCount.
        assertEquals(preview.viewModel.pdfEmptyCount.value, pdfPages(awaitFile(3, "pdf")))
        choose(R.id.action_save_picture)
        awaitFile(4, "png")
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    @Test
    fun useOnceAsksAgainWhileRememberGoesStraightTwice() {
        start()
        choose(R.id.action_save_pdf)
        pickAndAnswer(DialogInterface.BUTTON_NEGATIVE)
        awaitFile(1, "pdf")
        // The one-time answer stores no folder key, so the fallback "null" comes back, and it
        // keeps no persisted permission.
        assertEquals("null", SpManager.getString(cen.xiaoyuan.Config.OPEN_DOCUMENT_TREE_PDF_FOLDER_KEY, "null"))
        assertTrue(RuntimeEnvironment.getApplication().contentResolver.persistedUriPermissions.isEmpty())

        choose(R.id.action_save_picture)
        pickAndAnswer(DialogInterface.BUTTON_NEGATIVE)
        awaitFile(2, "png")
        // "仅本次" again: the picker comes back
        choose(R.id.action_save_picture)
        pickAndAnswer(DialogInterface.BUTTON_POSITIVE)
        awaitFile(3, "png")
        val remembered = SpManager.getString(cen.xiaoyuan.Config.OPEN_DOCUMENT_TREE_PICTURE_FOLDER_KEY, "null")
        // Later saves write into the folder, so the kept grant must allow writing.
        assertTrue(RuntimeEnvironment.getApplication().contentResolver.persistedUriPermissions
            .any { it.uri.toString() == remembered && it.isWritePermission })
        // With the folder remembered, two more saves go straight to files 4 and 5 without a
        // picker.
        repeat(2) { i ->
            choose(R.id.action_save_picture)
            awaitFile(4 + i, "png")
        }
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        // Once the remembered folder is gone the save ends there: no file, the indicator off, keys free.
        folder.deleteRecursively()
        choose(R.id.action_save_picture)
        waitFor { !activity.isRunning && activity.binding.saveIndicator.visibility == View.GONE }
        assertTrue(files.isEmpty())
    }

    @Test
    fun emptyTextAndCancelledPickerEndCleanlyAndBlankPdfHasTheSetPageCount() {
        start()
        // Clearing chars empties str only after the view model processes it, so the test waits for
        // that before saving.
        preview.viewModel.chars.value = ""
        waitFor { preview.viewModel.str.value.isEmpty() }
        choose(R.id.action_save_pdf)
        // With empty text, the PDF save stops before it launches the picker.
        waitFor { !activity.isRunning && activity.binding.saveIndicator.visibility == View.GONE }
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        assertTrue(files.isEmpty())
        // A cancelled folder picker ends the save as well: no dialog, no file, indicator off.
        val dialogs = ShadowDialog.getShownDialogs().size
        choose(R.id.action_save_picture)
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Cancelling hands the picker's own intent back with RESULT_CANCELED and no data.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        waitFor { !activity.isRunning && activity.binding.saveIndicator.visibility == View.GONE }
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertTrue(files.isEmpty())

        // A blank sheet needs no text; while it saves the indicator shows and keys are swallowed.
        // Settings' live data keep the preferences of the first test in this JVM, so the count
        // ("set_key_pdf_page_number") is set through them and put back afterwards.
        Settings.PDF_PAGE_COUNT.putValue(3)
        try {
            idle()
            choose(R.id.action_save_pdf_normal)
            waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
            assertTrue(activity.isRunning)
            assertEquals(View.VISIBLE, activity.binding.saveIndicator.visibility)
            // Idle, a key on the settings screen would fold the pane away; mid-save it is swallowed.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
            // Half a second covers the pane animation, so a pane that is still shown afterwards
            // proves that back did nothing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            assertTrue(activity.slidingPaneHelper.display())
            activity.pickFolder()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            // The blank PDF has exactly the three pages set above.
            assertEquals(3, pdfPages(awaitFile(1, "pdf")))
        } finally {
            // The count is restored in finally, so later tests in the same JVM see the resource
            // default even when an assertion fails.
            Settings.PDF_PAGE_COUNT.putValue(activity.resources.getInteger(R.integer.pdf_page_number_default))
        }
    }
}
