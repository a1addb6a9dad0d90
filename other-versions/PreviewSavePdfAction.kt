/*
 * Saves the calligraphy as a PDF, and picks the route by Android version. On Q and later it
 * inserts a Downloads entry through MediaStore and writes the PDF into it with the fragment's
 * savePdfToDownloads. It then clears the save indicator and, on success, shows a dialog whose
 * positive choice views the file and whose other choice sends it. Below Q it reuses a folder URI
 * stored in SpManager, or launches the fragment's document picker when none is stored.
 */
package cen.xiaoyuan.fragment

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.RequiresApi

import cen.xiaoyuan.R
import cen.xiaoyuan.SpManager
import cen.xiaoyuan.factory.ChinesePinYinCalligraphyFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PreviewSavePdfAction(
    private val factory: ChinesePinYinCalligraphyFactory,
    private val fragment: PreviewFragment,
    private val isEmpty: Boolean
) {

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun savePdfQ(scope: CoroutineScope) {
        // The millisecond timestamp varies the file name from one save to the next.
        val fileName = "字帖_${System.currentTimeMillis()}.pdf"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Calligraphy")
        }
        // A null insert result ends the method before anything is written.
        val uri = factory.context.contentResolver
            .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return
        fragment.savePdfToDownloads(
            factory, isEmpty,
            fragment.requireContext(), uri
        ) { success, finalUri ->
            fragment.viewModel.saveIndicator(false)
            if (success) {
                // The dialog is shown from a coroutine in the caller's scope rather than directly
                // inside the save callback.
                scope.launch {
                    val name = fragment.getString(
                        R.string.open_pdf_uri_message,
                        fileName
                    )
                    val positive = fragment.getString(R.string.open_uri_pos)
                    val negative = fragment.getString(R.string.open_uri_neg)
                    fragment.alerter(name, positive, negative,
                        {
                            finalUri?.let {
                                fragment.open(it, Intent.ACTION_VIEW, "application/pdf")
                            }
                        }) {
                        finalUri?.let {
                            fragment.open(it, Intent.ACTION_SEND, "application/pdf")
                        }
                    }
                }
            }
        }
    }

    suspend operator fun invoke(scope: CoroutineScope) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            savePdfQ(scope)
        } else {
            val uriString = SpManager.getString(
                "OPEN_DOCUMENT_TREE_PDF_FOLDER_KEY", "null"
            )
            // "null" is the default returned when no folder was stored, so this branch means no
            // folder has been chosen yet.
            if (uriString == "null") {
                fragment.createPdfDocument.launch(null)
            } else {
                fragment.savePdfToUri(Uri.parse(uriString))
            }
        }
    }
}
