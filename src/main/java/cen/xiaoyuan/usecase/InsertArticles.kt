/*
 * Hands a list of articles to TextDao's suspending insert, adding no logic of its own.
 */
package cen.xiaoyuan.usecase

import cen.xiaoyuan.data.Article
import cen.xiaoyuan.data.TextDao
import javax.inject.Inject

class InsertArticles @Inject constructor(private val textDao: TextDao) {

	suspend operator fun invoke(articles: List<Article>) {
		textDao.insertArticles(articles)
	}

}
