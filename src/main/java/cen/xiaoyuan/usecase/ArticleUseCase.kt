/*
 * Passes straight through to TextDao: inserting suspends on the DAO, and querying returns the
 * DAO's Flow of article lists unchanged.
 */
package cen.xiaoyuan.usecase

import cen.xiaoyuan.data.Article
import cen.xiaoyuan.data.TextDao
import kotlinx.coroutines.flow.Flow
import javax.inject.Inject

class ArticleUseCase @Inject constructor(private val textDao: TextDao) {
    suspend fun insertArticles(articles: List<Article>) = textDao.insertArticles(articles)

    fun queryArticles(): Flow<List<Article>> = textDao.queryArticles()
}
