/*
 * Saves the bitmap as a PNG, choosing the path by API level. On Q and above it inserts a
 * MediaStore record, writes the bitmap to its uri, clears the save indicator and, on success,
 * launches a view-or-share dialog in the given scope. Below Q it reuses a document-tree uri stored
 * in SpManager, or launches the document picker when none is stored.
 */
package cen.xiaoyuan.fragment

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import cen.xiaoyuan.R
import cen.xiaoyuan.SpManager
import cen.xiaoyuan.factory.ChinesePinYinCalligraphyFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 保存为图片
suspend fun PreviewFragment.saveAsPicture(
    factory: ChinesePinYinCalligraphyFactory,
    scope: CoroutineScope) {
    // SDK在Q及以上
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // display_name和description都使用带时间戳的文件名
        val name = "字帖_${System.currentTimeMillis()}.png"
        // relative_path设置为Pictures/Calligraphy
        // mime_type设置为image/png
        val contentValues = ContentValues().apply {
            // Display name and description share the timestamped name, which the success dialog
            // also shows.
            put("_display_name", name)
            put("description", name)
            put("mime_type", "image/png")
            // The relative path takes effect only from Q onward, which this branch ensures.
            put("relative_path", "Pictures/Calligraphy")
        }
        // 使用contentValues在external collection中创建指向该对象位置和url的记录
        factory.context.contentResolver.insert(MediaStore.Images.Media
            .EXTERNAL_CONTENT_URI, contentValues)?.let { uri ->
            // 将bitmap写入到新创建的记录指向的uri中
            saveBitmapToPicture(requireContext(), bitmap, uri) { success, uriAfter ->
                viewModel.saveIndicator(false)
                // The indicator is cleared either way; a failed write shows no dialog.
                if (success)
                    // The dialog runs in a coroutine launched from the passed scope, not inline in
                    // the callback.
                    scope.launch {
                        // 弹窗：保存成功
                        alerter(getString(R.string.open_picture_uri_message, name),
                            getString(R.string.open_uri_pos),
                            getString(R.string.open_uri_neg),
                            // 正向按钮操作：显示
                            { uriAfter?.let { open(it, Intent.ACTION_VIEW, "image/png") } },
                            // 负向按钮操作：分享
                            { uriAfter?.let { open(it, Intent.ACTION_SEND, "image/png") } }
                        )
                    }
            }
        }
        // sdk在Q以下
    } else {
        // 从SpManager中保存的uri获取SAF
        val uriString = SpManager.getString("OPEN_DOCUMENT_TREE_PICTURE_FOLDER_KEY", "null")
        // 若为非null
        if (uriString != "null") {
            // 获取SAF的Uri
            val uri = Uri.parse(uriString)
            // 保存
            savePictureToUri(uri)
            // 若为null，启动创建文档
        } else createPictureDocument.launch(null)
    }
}
