/*
 * Drives the about screen under Robolectric. It opens the screen from the preview toolbar, taps
 * each preference row, and checks the dialog text, the started intents, the folder resets and the
 * donation row. row and tap find a preference's adapter position by key and scroll it into view
 * before clicking, and latestMessage reads and closes the newest dialog. Folder permissions are
 * granted before the activity starts, so saves skip the picker until a reset clears the stored
 * folder.
 */
package cen.xiaoyuan

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.get
import androidx.navigation.findNavController
import androidx.preference.PreferenceGroupAdapter
import cen.xiaoyuan.activity.MainActivity
import cen.xiaoyuan.fragment.PreviewFragment
import cen.xiaoyuan.fragment.uriPermission
import cen.xiaoyuan.preference.AboutPreferenceFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The about screen, reached from the preview toolbar, entry by entry. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AboutTest {
    private lateinit var activity: MainActivity
    private val about get() = activity.navFragment() as AboutPreferenceFragment

    /** The bound row at this list position, scrolled into view. */
    private fun row(pos: Int): View {
        // Scrolling first makes the RecyclerView bind a holder for off-screen positions; otherwise
        // findViewHolderForAdapterPosition returns null.
        about.listView.scrollToPosition(pos)
        idle()
        return about.listView.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun tap(key: Int) {
        // The adapter position is looked up from the key string, so the row index follows whatever
        // order the preferences are in.
        row((about.listView.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(activity.getString(key)))
            .performClick()
        idle()
    }

    private fun latestMessage(): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The dialog is dismissed after it is read, so the next tap's dialog is the one
        // ShadowDialog reports as latest.
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().also { dialog.dismiss(); idle() }
    }

    private fun asset(name: String) = activity.assets.open(name).bufferedReader().use { it.readText() }

    /** Saves in this format from the preview toolbar; true when the folder picker opened. */
    private fun saveOpensPicker(item: Int): Boolean {
        activity.toolbarButton(R.id.action_save)
        idle()
        // saveMenu is a private field of the preview fragment; it is read by reflection so the
        // test can pick a format from its popup.
        val popup = PreviewFragment::class.java.getDeclaredField("saveMenu").apply { isAccessible = true }
            .get(activity.preview) as PopupMenu
        popup.menu.performIdentifierAction(item, 0)
        // Up to 100 rounds of idling plus 10ms sleeps, roughly a second, for the picker request to
        // appear.
        repeat(100) {
            idle()
            // (the GitHub entry's ACTION_VIEW is in this queue too)
            shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE }?.let {
                // Cancelling the picker is enough here: the test only needs to see that a folder
                // was asked for.
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_CANCELED, null)
                idle()
                return true
            }
            // Stops early with false once activity.isRunning turns false, without waiting out the
            // remaining rounds.
            if (!activity.isRunning) return false
            Thread.sleep(10)
        }
        return false
    }

    @Test
    fun everyEntryOfTheAboutScreen() {
        skipIntro()
        // Both save folders are remembered, so saves go straight to them.
        val tree = DocumentsContract.buildTreeDocumentUri(TestDocsProvider.AUTHORITY, TestDocsProvider.ROOT_ID)
        RuntimeEnvironment.getApplication().contentResolver
            .takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        SpManager.putString(cen.xiaoyuan.Config.OPEN_DOCUMENT_TREE_PDF_FOLDER_KEY, tree.toString())
        SpManager.putString(cen.xiaoyuan.Config.OPEN_DOCUMENT_TREE_PICTURE_FOLDER_KEY, tree.toString())
        activity = startMain()

        activity.toolbarButton(R.id.action_about)
        idle()
        assertEquals(R.id.nav_about, activity.findNavController(R.id.nav_host).currentDestination?.id)
        assertEquals(View.OVER_SCROLL_NEVER, about.listView.overScrollMode)

        tap(R.string.about_key_version)
        assertEquals(asset("update.txt"), latestMessage())
        tap(R.string.about_key_library)
        assertEquals(asset("library.txt"), latestMessage())
        tap(R.string.about_key_help)
        assertEquals(asset("help.txt"), latestMessage())
        tap(R.string.about_key_font_package)
        assertEquals(activity.getString(R.string.about_font_package_detail), latestMessage())
        tap(R.string.privacy_policy_key)
        val appName = activity.getString(R.string.app_name)
        assertEquals(activity.getString(R.string.privacy_policy_content, appName, appName), latestMessage())

        // The developer link is expected as an ACTION_VIEW intent whose data is the URI parsed
        // from the detail string.
        tap(R.string.key_about_developer_github)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse(activity.getString(R.string.about_developer_github_detail)), view.data)

        // No market app: nothing starts and the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        tap(R.string.developer_key_coolapk)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.navFragment() is AboutPreferenceFragment)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)

        // Resetting a remembered folder brings the picker back.
        assertTrue(tree.toString().uriPermission)
        tap(R.string.about_key_reset_pdf_folder)
        assertTrue(saveOpensPicker(R.id.action_save_pdf))
        tap(R.string.about_key_reset_picture_folder)
        assertTrue(saveOpensPicker(R.id.action_save_picture))

        // The donation row shows and hides its codes on each tap.
        val adapter = about.listView.adapter as PreferenceGroupAdapter
        // The donation row is found by its preference class, and that position is reused for both
        // taps.
        val pay = (0 until adapter.itemCount).first { adapter.getItem(it) is cen.xiaoyuan.preference.PayCodePreference }
        // The first tap shows the codes and the second hides them. The row is fetched again after
        // each tap because the list may have rebound it.
        repeat(2) { i ->
            row(pay).performClick()
            idle()
            assertEquals(if (i == 0) View.VISIBLE else View.GONE,
                row(pay).findViewById<View>(R.id.image_root)!!.visibility)
        }
    }
}
