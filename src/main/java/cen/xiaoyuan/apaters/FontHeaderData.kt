/*
 * Holds one collapsible font-type header, with its item count, type and expanded state, and builds
 * its label.
 */
package cen.xiaoyuan.apaters

import android.content.Context
import cen.xiaoyuan.R
import cen.xiaoyuan.data.FontType

class FontHeaderData(private val count: Int ,val fontType: FontType, var expanded: Boolean){

    fun label(context: Context) =
            context.getString(R.string.header_label_with_count, context.getString(fontType.stringId), count)
}
