package cen.xiaoyuan.fragment

import android.content.Context
import android.net.Uri
import android.widget.Toast
import cen.xiaoyuan.R
import cen.xiaoyuan.application

/**
 * True while the app holds a persisted permission for the Uri this string names.
 */
val String.uriPermission: Boolean
    get() = application.contentResolver.persistedUriPermissions.any { it.uri.toString() == this }

/**
 * A short message naming the saved file; uri is the written document.
 */
@Suppress("UNUSED_PARAMETER")
fun Context.toastReturn(fileName: String, uri: Uri?) =
    Toast.makeText(this, getString(R.string.save_toast, getString(R.string.saved), fileName), Toast.LENGTH_SHORT).show()
