/*
 * Room row for one text; type holds an ArticleType key, and an id of 0 lets Room generate one on
 * insert.
 */
package cen.xiaoyuan.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Article(
    @PrimaryKey(autoGenerate = true)
    val id: Long,
    val author: String?,
    val title: String,
    val type: Int,
    val content: String
)
