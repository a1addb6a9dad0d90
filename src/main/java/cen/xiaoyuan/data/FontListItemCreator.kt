/*
 * Builds the flat font list: for each font type in the expanded-state map, it adds a header with
 * that section's item count and state, then the section's entries if it is expanded. TTF entries
 * come from document files, and every other type's entries come from application infos. Sections
 * appear in the map's iteration order.
 */
package cen.xiaoyuan.data

import android.content.pm.ApplicationInfo

import androidx.documentfile.provider.DocumentFile

import cen.xiaoyuan.apaters.FontHeaderData
import cen.xiaoyuan.apaters.FontListItem

class FontListItemCreator (
    private val ttfSummaries: List<DocumentFile>,
    private val apkSummaries: List<ApplicationInfo>,
    private val expandedStatesMap: MutableMap<FontType, Boolean>
) {
    fun execute(): MutableList<FontListItem> {
        val newList = mutableListOf<FontListItem>()
        expandedStatesMap.forEach { (fontType, isExpanded) ->
            when(fontType){
                FontType.TTF -> {
                    newList.add(
                        FontListItem.TypeHeader(
                            FontHeaderData(
                                ttfSummaries.size,
                                fontType,
                                isExpanded
                            )
                        )
                    )
                    // A collapsed section keeps its header, so its count still shows.
                    if(isExpanded)newList.addAll(ttfSummaries.map{FontListItem.TypeTTF(it)})
                }
                else ->{
                    newList.add(
                        FontListItem.TypeHeader(
                            FontHeaderData(
                                apkSummaries.size,
                                fontType,
                                isExpanded
                            )
                        )
                    )
                    if(isExpanded)newList.addAll(apkSummaries.map{FontListItem.TypePackage(it)})
                }
            }
        }
        return newList
    }

}
