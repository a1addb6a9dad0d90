/*
 * Holds the article list state: stored articles, a per-ArticleType expanded flag and a search
 * keyword are combined into display items, recomputed whenever any of the three changes. Articles
 * are seeded by parsing JSON text read through readText and inserting it via the use case; search
 * and toggleExpandedState only replace flow values.
 */
package cen.xiaoyuan.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cen.xiaoyuan.readText
import cen.xiaoyuan.whileViewSubscribed
import cen.xiaoyuan.apaters.ArticleTypeAdapter
import cen.xiaoyuan.apaters.HeaderData
import cen.xiaoyuan.apaters.ListItem
import cen.xiaoyuan.data.Article
import cen.xiaoyuan.data.ArticleType
import cen.xiaoyuan.data.ListItemsCreator
import cen.xiaoyuan.usecase.ArticleUseCase
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ArticleViewModel @Inject constructor(
    private val articleUseCase: ArticleUseCase
) : ViewModel() {

    private val articles = articleUseCase.queryArticles()

    /**
     * Each Article element of the parsed array goes through ArticleTypeAdapter instead of
     * reflection.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Article::class.java, ArticleTypeAdapter())
        .create()


    fun insertArticles(context: Context, block: (Boolean) -> Unit) {
        viewModelScope.launch {

            val articles = gson.fromJson(
                context.readText("dt.tgz"),
                Array<Article>::class.java
            ).toMutableList()

           articleUseCase.insertArticles(articles)
            // Runs only after the insert finishes and always receives true; an exception while
            // parsing or inserting skips it.
            block(true)
        }
    }

    // 使用 StateFlow 来持有列表项的展开/折叠状态
    private val expandedStatesMap = MutableStateFlow(enumValues<ArticleType>().associateWith { false })

    /**
     * An empty keyword disables filtering.
     */
    private val keyWord = MutableStateFlow("")

    /**
     * Shared under the whileViewSubscribed policy, emitting an empty list until the first combined
     * result.
     */
    val listItems: StateFlow<List<ListItem>> = combine(articles, expandedStatesMap, keyWord) { articles, expandedStateMap, key ->
        ListItemsCreator(articles.filter { filter(it, key) }, expandedStateMap).execute()
    }.stateIn(
        viewModelScope,
        whileViewSubscribed,
        emptyList()
    )

    fun search(key: String) {
        keyWord.value = key
    }

    private fun filter(article: Article, key: String): Boolean {
        if (key == "") {
            return true
        }
        // Case-sensitive substring match on title, content or the author text with spaces removed,
        // so key "ab" matches author "a b".
        return article.title.contains(key) or
                article.author.toString().replace(" ", "").trim().contains(key) or
                article.content.contains(key)
    }

    fun toggleExpandedState(headerData: HeaderData) {
        // A copy is needed because StateFlow skips values equal to the current one, so reassigning
        // the same mutated map would not emit.
        val expandedStateMap = expandedStatesMap.value.toMutableMap()
        // Unknown types are ignored, though the initial map holds every ArticleType set to false.
        expandedStateMap[headerData.articleType]?.let { isExpanded ->
            expandedStateMap[headerData.articleType] = !isExpanded
            expandedStatesMap.value = expandedStateMap
        }
    }
}
