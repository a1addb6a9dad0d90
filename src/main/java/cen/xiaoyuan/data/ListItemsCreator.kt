/*
 * Turns articles into a flat list of headers and rows grouped by type, with groups in the
 * expanded-state map's order.
 */
package cen.xiaoyuan.data

import cen.xiaoyuan.apaters.HeaderData
import cen.xiaoyuan.apaters.ListItem

class ListItemsCreator(
    private val articles: List<Article>,
    private val expandedStatesMap: Map<ArticleType, Boolean>
) {
    fun execute(): MutableList<ListItem> {
        val newList = mutableListOf<ListItem>()
        val groups = articles.groupBy { it.type }
        expandedStatesMap.forEach { (type, isExpanded) ->
            val list = groups[type.key]
            newList.add(ListItem.TypeHeader(HeaderData(list?.size ?: 0, type, isExpanded)))
            if (isExpanded) list?.let { newList.addAll(it.map { article -> ListItem.TypeArticle(article) }) }
        }
        return newList
    }

}
