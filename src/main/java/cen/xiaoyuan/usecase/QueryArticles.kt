/*
 * Returns TextDao's article query unchanged as a Flow, so collectors receive each list of articles
 * it emits.
 */
package cen.xiaoyuan.usecase

import cen.xiaoyuan.data.Article
import cen.xiaoyuan.data.TextDao
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

class QueryArticles @Inject constructor(private val textDao: TextDao) {

	operator fun invoke(): Flow<List<Article>> = textDao.queryArticles()

}
