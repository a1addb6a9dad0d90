/*
 * Describes one article-type header with its count and expanded state, and formats its label with
 * the count.
 */
package cen.xiaoyuan.apaters

import android.content.Context
import cen.xiaoyuan.R
import cen.xiaoyuan.data.ArticleType

data class HeaderData(val count: Int, val articleType: ArticleType, var expanded: Boolean){
    fun label(context: Context) =
        context.getString(R.string.header_label_with_count, context.getString(articleType.stringId), count)

}
