/*
 * Routes a chosen uri to the picture or PDF saver according to isPictureUri.
 */
package cen.xiaoyuan.fragment

import android.net.Uri

suspend fun PreviewFragment.saveUri(isPictureUri: Boolean, uri: Uri) {
    if (isPictureUri) savePictureToUri(uri) else savePdfToUri(uri)
}
