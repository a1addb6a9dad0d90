/*
 * Adds calligraphy pages to a PdfDocument, one per page number, each sized to the factory's
 * measured width and height and drawn by the factory.
 */
package cen.xiaoyuan.fragment

import android.graphics.pdf.PdfDocument
import cen.xiaoyuan.factory.ChinesePinYinCalligraphyFactory

// 绘制PDF
class PdfPageDrawer(
    // 是否为空字帖
    private val isEmpty: Boolean,
    private val factory: ChinesePinYinCalligraphyFactory,
    // 需要添加Page的pdf
    private val pdf: PdfDocument
): () -> Boolean {
    override fun invoke(): Boolean {
        // For example, a count of 3 gives pages 1, 2 and 3; a count below 1 gives no pages.
        val range = if (isEmpty)
            // 若为空字帖，设置range为1..pdfEmptyPageCount
            (1..factory.pdfEmptyPageCount)
        else
            // 若为非空字帖，设置range为1到pageCount
                (1..factory.pageCount)
        // Each page is finished before the next startPage, since PdfDocument allows one open page.
        for (i in range) {
            // 设置PageInfo，i即为Page的序号
            val pageInfo = PdfDocument.PageInfo.Builder(factory
                .measuredWidth, factory.measuredHeight, i).create()
            // 开始一个页面
            val page = pdf.startPage(pageInfo)
            // 获得页面的canvas
            // 在canvas上进行绘制
            factory.drawPdf(isEmpty, page.canvas, i)
            // 将绘制好的页面添加到pdf当中
            pdf.finishPage(page)
        }
        // The result is always false.
        return false
    }

}
