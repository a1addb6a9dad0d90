/*
 * Wraps the three kinds of rows the font list shows; each gives an id for diffing from the wrapped
 * object's hashCode, except headers, which all share Long.MIN_VALUE.
 */
package cen.xiaoyuan.apaters

import android.content.pm.ApplicationInfo
import androidx.documentfile.provider.DocumentFile

sealed class FontListItem{
    abstract val id: Long

    data class TypeTTF(val documentFile: DocumentFile) : FontListItem(){
        override val id: Long = documentFile.hashCode().toLong()
    }

    data class TypePackage(val applicationInfo: ApplicationInfo) : FontListItem(){
        override val id: Long = applicationInfo.hashCode().toLong()
    }

    data class TypeHeader(val header: FontHeaderData) : FontListItem(){
        override val id: Long = Long.MIN_VALUE
    }
}
