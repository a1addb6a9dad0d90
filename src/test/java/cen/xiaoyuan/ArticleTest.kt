/*
 * Checks the article library end to end under Robolectric, and checks the list builder directly.
 * The extension helpers open the article screen from the toolbar, read headers and titles from the
 * adapter's current list, and click rows after forcing a layout so view holders exist. The list
 * changes after an action returns, so each step waits with waitFor on the adapter contents before
 * asserting. readAndGroup runs the Gson adapter and ListItemsCreator without any activity.
 */
package cen.xiaoyuan

import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.core.view.get
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import cen.xiaoyuan.activity.MainActivity
import cen.xiaoyuan.apaters.ArticleTypeAdapter
import cen.xiaoyuan.apaters.HeaderData
import cen.xiaoyuan.apaters.ListItem
import cen.xiaoyuan.data.Article
import cen.xiaoyuan.data.ArticleType
import cen.xiaoyuan.data.ListItemsCreator
import cen.xiaoyuan.fragment.ArticleFragment
import cen.xiaoyuan.fragment.PreviewFragment
import cen.xiaoyuan.viewmodel.MainViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows

/** The article library: import, type headers, search, appending and replacing the practice text. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class ArticleTest {

    private fun MainActivity.openArticles(): ArticleFragment {
        toolbarButton(R.id.action_article)
        return navFragment() as ArticleFragment
    }

    private fun ArticleFragment.headers() =
        articleAdapter.currentList.filterIsInstance<ListItem.TypeHeader>().map { it.header }

    private fun ArticleFragment.titles() =
        articleAdapter.currentList.filterIsInstance<ListItem.TypeArticle>().map { it.article.title }

    /** Lays the list out and gives the row showing item [position]. */
    private fun ArticleFragment.row(position: Int): ViewGroup {
        val list = binding.recyclerView
        list.scrollToPosition(position)
        // measure(0, 0) passes UNSPECIFIED specs. The layout that follows keeps the list's current
        // size and binds the holder for the scrolled-to position without waiting for a frame.
        list.measure(0, 0)
        list.layout(0, 0, list.width, list.height)
        return list.findViewHolderForAdapterPosition(position)!!.itemView as ViewGroup
    }

    private fun ArticleFragment.clickRow(position: Int) {
        row(position).performClick()
        idle()
    }

    private fun ArticleFragment.clickHeader(type: ArticleType) =
        clickRow(articleAdapter.currentList.indexOfFirst { it is ListItem.TypeHeader && it.header.articleType == type })

    private fun ArticleFragment.search(key: String) {
        binding.search.setText(key)
        binding.search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
    }

    /** Taps the only article shown and picks [menuItem] from its popup menu. */
    private fun ArticleFragment.pick(menuItem: Int) {
        clickRow(articleAdapter.currentList.indexOfFirst { it is ListItem.TypeArticle })
        pickPopupItem(menuItem)
    }

    @Test
    fun importBrowseSearchAndUse() {
        skipIntro()
        var activity = startMain()
        val model = ViewModelProvider(activity)[MainViewModel::class.java]
        val preview = activity.preview
        var fragment = activity.openArticles()
        // The first start must yield 40 articles, which is 4 for each of the 10 types, as the next
        // two checks confirm.
        waitFor { fragment.headers().sumOf { it.count } == 40 }
        assertEquals(ArticleType.values().toList(), fragment.headers().map { it.articleType })
        assertTrue(fragment.headers().all { it.count == 4 })
        assertTrue(SpManager.getBoolean("DATA_BASE_CREATE", false))
        assertFalse(activity.isRunning)
        assertEquals(activity.getString(R.string.header_label_with_count, activity.getString(R.string.article_usual), 4),
            (fragment.row(0)[0] as TextView).text)
        // Row 0 is the USUAL header; expanding it adds its 4 rows to the 10 headers, giving 14.
        // Clicking it again collapses the list back to 10.
        fragment.clickRow(0)

        waitFor { fragment.articleAdapter.itemCount == 14 }
        fragment.clickHeader(ArticleType.USUAL)
        waitFor { fragment.articleAdapter.itemCount == 10 }

        // A title search leaves one match; its header is expanded so the single row can be tapped.
        fragment.search("蒹葭")
        waitFor { fragment.headers().sumOf { it.count } == 1 }
        fragment.clickHeader(fragment.headers().single { it.count == 1 }.articleType)
        waitFor { fragment.titles().isNotEmpty() }
        assertEquals(listOf("蒹葭"), fragment.titles())
        // Replace makes this article the whole practice text, so chars starts with its text and
        // the preview shows it.
        fragment.pick(R.id.article_replace)
        val first = model.chars.value
        assertTrue(first.startsWith("蒹葭苍苍"))
        assertTrue(preview.calligraphy.text.contains("蒹葭"))

        fragment.search("静夜思")
        // the 蒹葭 search also left one match: wait for the new one, a 唐诗
        waitFor { fragment.headers().firstOrNull { it.count == 1 }?.articleType == ArticleType.TANG }
        fragment.clickHeader(ArticleType.TANG)
        waitFor { fragment.titles() == listOf("静夜思") }
        fragment.pick(R.id.article_append)
        // Append keeps the previous text as a prefix and only adds to it.
        assertTrue(model.chars.value.startsWith(first) && model.chars.value.length > first.length)
        val both = model.chars.value
        assertEquals(model.str.value, preview.calligraphy.text)

        activity = startMain()   // a new start: no second import, and the appended text is kept
        assertEquals(both, ViewModelProvider(activity)[MainViewModel::class.java].chars.value)
        fragment = activity.openArticles()
        waitFor { fragment.headers().sumOf { it.count } > 0 }
        // The short sleep and idle give a second import, if one ran, time to show in the counts
        // before the total is checked.
        Thread.sleep(200); idle()
        assertEquals(40, fragment.headers().sumOf { it.count })
    }

    /** Search matches title, author (spaces removed) or text; a key matching nothing leaves empty headers. */
    @Test
    fun searchFilter() {
        skipIntro()
        val fragment = startMain().openArticles()
        waitFor { fragment.headers().sumOf { it.count } == 40 }
        fragment.search("李白")
        waitFor { fragment.headers().sumOf { it.count } == 2 }
        fragment.search("白露为霜")
        waitFor { fragment.headers().sumOf { it.count } == 1 }
        fragment.search("不在任何文章里")
        waitFor { fragment.headers().sumOf { it.count } == 0 }
        assertEquals(10, fragment.headers().size)
        fragment.search("")
        waitFor { fragment.headers().sumOf { it.count } == 40 }
    }

    /** The reader drops "id" (Room generates it) and takes any unknown key as the text; the list groups
     *  by type, shows rows only under expanded headers and leaves out types it has no header for. */
    @Test
    fun readAndGroup() {
        // Gson is built with ArticleTypeAdapter, so the JSON is read through the same rules as the
        // app uses.
        val gson = GsonBuilder().registerTypeAdapter(Article::class.java, ArticleTypeAdapter()).create()
        // Four records: one with an id and an author, one with an unknown "text" key and no
        // author, one of type 1, and one of type 99.
        val read = gson.fromJson("""[{"id":9,"author":"甲","title":"一","type":3,"content":"天"},
            {"title":"二","type":3,"text":"地"},{"id":1,"title":"三","type":1,"content":"玄"},
            {"title":"四","type":99,"content":"黄"}]""", Array<Article>::class.java).toList()
        assertEquals(Article(0, "甲", "一", 3, "天"), read[0])
        // A missing author reads as an empty string, and the "text" value becomes the content.
        assertEquals(Article(0, "", "二", 3, "地"), read[1])
        val expanded = ArticleType.values().associateWith { it == ArticleType.SONG }
        val items = ListItemsCreator(read, expanded).execute()
        // 12 items: 10 headers, one per ArticleType, plus the two rows under the only expanded
        // header, SONG. The type-99 record has no header and is left out.
        assertEquals(12, items.size)
        val headers = items.filterIsInstance<ListItem.TypeHeader>().map { it.header }
        assertEquals(HeaderData(1, ArticleType.USUAL, false), headers[0])
        assertEquals(HeaderData(2, ArticleType.SONG, true), headers[2])
        val song = items.indexOfFirst { it is ListItem.TypeHeader && it.header.articleType == ArticleType.SONG }
        assertEquals(listOf("一", "二"), items.subList(song + 1, song + 3).map { (it as ListItem.TypeArticle).article.title })
        // The next header follows right after the last SONG row, so collapsed types add no rows.
        assertTrue(items[song + 3] is ListItem.TypeHeader)
    }
}
