/*
 * Callback that views the held URI as a PNG image; a null URI makes it a no-op.
 */
package cen.xiaoyuan.fragment

import android.content.Intent
import android.net.Uri

class PreviewOpenPictureAction(
    private val uri: Uri?,
    private val fragment: PreviewFragment
) : () -> Unit {
    override fun invoke() {
        uri?.let {
            fragment.open(it, Intent.ACTION_VIEW, "image/png")
        }
    }
}
