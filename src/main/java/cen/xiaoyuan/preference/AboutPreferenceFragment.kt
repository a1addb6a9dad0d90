/*
 * Builds the about screen from an XML resource and maps each preference's click to one action. The
 * actions are: showing the privacy policy through the host activity, opening a link taken from a
 * preference summary, resetting saved folder choices to their defaults, showing bundled text files
 * in dialogs, and opening the app's store page. Dialog text is read by readIni and shown by the
 * base class's showDialog. The click helpers find preferences by key, so they must run after
 * setPreferencesFromResource has loaded the screen.
 */
package cen.xiaoyuan.preference

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.annotation.StringRes
import cen.xiaoyuan.Config
import cen.xiaoyuan.R
import cen.xiaoyuan.SpManager
import cen.xiaoyuan.activity.MainActivity
import cen.xiaoyuan.readText

class AboutPreferenceFragment : BasePreferenceFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.about, rootKey)
        // The cast assumes this fragment is hosted by MainActivity.
        click(R.string.privacy_policy_key) { (requireActivity() as MainActivity).showPrivacyPolicy(true) }
        click(R.string.key_about_developer_github) {
            // If the summary is null, the click does nothing.
            it.summary?.let { summary ->
                openUrl(summary)
            }
        }


        click(R.string.about_key_version) { updateLog() }
        click(R.string.about_key_library) { library() }
        // Overwrites the stored folder choice with its default value, so the next folder pick
        // starts from the default again.
        click(R.string.about_key_reset_pdf_folder) {
            SpManager.putString(Config.OPEN_DOCUMENT_TREE_PDF_FOLDER_KEY, Config.OPEN_DOCUMENT_TREE_PDF_FOLDER_DEF)
        }
        click(R.string.about_key_reset_picture_folder) {
            SpManager.putString(Config.OPEN_DOCUMENT_TREE_PICTURE_FOLDER_KEY, Config.OPEN_DOCUMENT_TREE_PICTURE_FOLDER_DEF)
        }
        click(R.string.about_key_help) { showDialog(R.string.about_help, "help.txt") }
        click(R.string.developer_key_coolapk) { toMarket() }
        click(R.string.about_key_font_package) {
            // The base showDialog takes the message first and the title second, so the detail text
            // goes first here.
            showDialog( getString(R.string.about_font_package_detail), getString(R.string.about_font_package))
        }
    }

    private fun openUrl(url: CharSequence) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))
    }


    private fun updateLog() {
        showDialog(R.string.update_title, "update.txt")
    }

    private fun library() {
        showDialog(R.string.about_library, "library.txt")
    }

    /**
     * Overload that takes a title resource and a file name, reads the file's text and passes it to
     * the base class's string-based showDialog.
     */
    private fun showDialog(@StringRes titleId: Int, name: String) {
        showDialog(readIni(name), getString(titleId))
    }

    private fun readIni(name: String): String = requireContext().readText(name)

    /**
     * Restricting the intent to Config.MARKET means startActivity throws if that app cannot handle
     * it. The exception is swallowed, so the click then has no effect.
     */
    private fun toMarket() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=" + requireContext().packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setPackage(Config.MARKET)
        try {
            requireContext().startActivity(intent)
        } catch (e: Exception) {
            // ignore
        }
    }
}
