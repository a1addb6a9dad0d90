/*
 * Room access to articles: a bulk insert, and a Flow that re-emits every row when the table
 * changes.
 */
package cen.xiaoyuan.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TextDao {
    @Insert
    suspend fun insertArticles(articles: List<Article>)

    @Query("SELECT * FROM article")
    fun queryArticles(): Flow<List<Article>>
}
