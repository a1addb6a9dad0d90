/*
 * Asks the user, after a picture is saved, whether to view or share the PNG.
 */
package cen.xiaoyuan.fragment

import android.content.Intent
import android.net.Uri
import cen.xiaoyuan.R

// 显示保存成功的弹窗
suspend fun PreviewFragment.alertPictureUri(picName: String, uri: Uri?) {
    // A null uri leaves both buttons doing nothing; only the intent action differs.
    alerter(getString(R.string.open_picture_uri_message_compat, picName),
        getString(R.string.open_uri_pos), getString(R.string.open_uri_neg),
        // 正向按钮操作：显示
        { uri?.let { open(it, Intent.ACTION_VIEW, "image/png") } },
        // 负向按钮操作：分享
        { uri?.let { open(it, Intent.ACTION_SEND, "image/png") } }
    )
}
