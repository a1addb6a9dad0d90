/*
 * Checks, under Robolectric with native graphics, how String.split lays practice text into rows of
 * cells and how ChinesePinYinCalligraphyFactory counts pages and moves between them. The split
 * tests pass a cell size and a sheet width and compare the returned string, where each character
 * appears once for each cell it fills. The factory test sets the measured size, grid and padding,
 * then watches pageCount, pageNumber and the page callback as the page is turned and as settings
 * that change the page capacity are switched.
 */
package cen.xiaoyuan

import cen.xiaoyuan.factory.ChinesePinYinCalligraphyFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** How the text is laid into rows (String.split) and how the factory counts and turns pages. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SheetRulesTest {

    @Test
    fun splitFillsRows() {
        // Cells of 10 on a width of 40 give rows of 4.
        assertEquals("一一一一二二二二", "一二".split(true, false, 10, 40))
        // Multi mode writes each chunk of a row twice, the last one padded with spaces.
        assertEquals("一二三一二三四五 四五 ", "一二三四五".split(false, false, 10, 30))
        // ignoreSymbol keeps only the Han characters.
        assertEquals("一一一二二二", "一，a二!".split(true, true, 10, 30))
        // A width of 20 with cells of 10 gives rows of 2, so each character fills its own row;
        // with ignoreSymbol false the full-width comma is kept and filled like a Han character.
        assertEquals("一一，，", "一，".split(true, false, 10, 20))
        // No size, no width or a width below one cell leave the text as it is.
        for ((size, width) in listOf(0 to 40, 10 to 0, 10 to 9)) assertEquals("一二", "一二".split(true, false, size, width))
    }

    @Test
    fun divideSplitsEveryRowBetweenTwoCharacters() {
        // Each pair shares a row: the first takes the left half, the second starts at the middle
        // column (columns / 2); a lone last character takes half a row, or all of a narrow one.
        val cases = mapOf(
            8 to listOf("一一一一二二二二", "三三三三"),
            7 to listOf("一一一二二二二", "三三三"),
            4 to listOf("一一二二", "三三"),
            3 to listOf("一二二", "三三三"),
            2 to listOf("一二", "三三"),
        )
        for ((columns, rows) in cases) {
            // For 7 columns the middle column is 3, so the first character takes 3 cells and the
            // second takes 4; the lone third takes half a row, 3. For 3 columns the split is 1 and
            // 2, and the third fills all 3.
            assertEquals("$columns columns", rows.joinToString(""), "一二三".split(true, false, 10, columns * 10, true))
        }
    }

    @Test
    fun factoryCountsAndTurnsPages() {
        val factory = ChinesePinYinCalligraphyFactory(RuntimeEnvironment.getApplication())
        val calls = mutableListOf<Pair<Int, Int>>()
        factory.pageCallback = { page, count, _ -> calls += page to count }
        // Cells of 100 (grid 90 + padding 10): 9 columns, 5 rows.
        factory.measuredWidth = 1000
        factory.measuredHeight = 600
        factory.paddingSize = 10f
        factory.gridSize = 90f
        factory.text = "字".repeat(130)
        // 9 columns by 5 rows hold 45 characters, so 130 characters need 45 + 45 + 40, which is 3
        // pages.
        assertEquals(3, factory.pageCount) // 45 a page
        repeat(4) { factory.nextPage() }
        assertEquals(3, factory.pageNumber)
        // Four turns from page 1 stop at 3, and only the turns that moved are reported: an extra
        // nextPage on the last page adds no callback.
        assertEquals(listOf(2 to 3, 3 to 3), calls.takeLast(2))
        repeat(4) { factory.previousPage() }
        assertEquals(1, factory.pageNumber)
        factory.lastPage()
        assertEquals(3, factory.pageNumber)
        // Pinyin takes every other row: 2 rows of 9 hold 18 characters a page.
        factory.displayPinyin = true
        // 130 / 18 is 7.2, rounded up to 8 pages; page 3 stays current and the callback reports it
        // with the new count.
        assertEquals(8, factory.pageCount)
        assertEquals(3 to 8, calls.last())
        factory.displayPinyin = false
        // Multi mode needs rows in pairs: 5 rows become 4.
        factory.isSingle = false
        // 4 rows of 9 hold 36 characters, and 130 / 36 is 3.6, rounded up to 4.
        assertEquals(4, factory.pageCount)
        factory.isSingle = true
        assertEquals(3, factory.pageCount)
        // A page past the new end falls back to the first, from a bigger sheet or a shorter text.
        factory.lastPage()
        // A grid of 40 gives cells of 50: 20 columns by 12 rows hold 240 characters, so the whole
        // text fits on one page and page 3 no longer exists.
        factory.gridSize = 40f
        assertEquals(1 to 1, factory.pageNumber to factory.pageCount)
        factory.gridSize = 90f
        factory.lastPage()
        factory.text = "字"
        assertEquals(1 to 1, factory.pageNumber to factory.pageCount)
    }
}
