/*
 * Sealed list-item type wrapping either an article or a group header, each with a Long id; every
 * header uses the same fixed id.
 */
package cen.xiaoyuan.apaters

import cen.xiaoyuan.data.Article

sealed class ListItem {
    data class TypeArticle(val article: Article):ListItem(){
        override val id = article.id
    }

    data class TypeHeader(val header: HeaderData):ListItem(){
        // Fixed id that no article uses
        override val id = Long.MIN_VALUE
    }
    abstract val id: Long
}
