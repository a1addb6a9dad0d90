/*
 * Asks the user, after a PDF is saved, whether to view or share it.
 */
package cen.xiaoyuan.fragment

import android.content.Intent
import android.net.Uri
import cen.xiaoyuan.R

// 显示保存成功的弹窗
suspend fun PreviewFragment.alertPdfUri(filename: String, uri: Uri?) {
    // A null uri leaves both buttons doing nothing; only the intent action differs.
    alerter(getString(R.string.open_pdf_uri_message_compat, filename),
        getString(R.string.open_uri_pos), getString(R.string.open_uri_neg),
        // 正向按钮操作：显示
        { uri?.let { open(it, Intent.ACTION_VIEW, "application/pdf") } },
        // 负向按钮操作：分享
        { uri?.let { open(it, Intent.ACTION_SEND, "application/pdf") } }
    )
}
