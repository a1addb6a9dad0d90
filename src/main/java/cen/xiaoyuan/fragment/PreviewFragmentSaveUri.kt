/*
 * Sends a PreviewFragment save to either the picture or the PDF writer, chosen by isPicture.
 */
package cen.xiaoyuan.fragment

import android.net.Uri

private suspend fun PreviewFragment.saveToUri(isPicture: Boolean, destinationUri: Uri) {
    if (isPicture) {
        savePictureToUri(destinationUri)
    } else {
        savePdfToUri(destinationUri)
    }
}
