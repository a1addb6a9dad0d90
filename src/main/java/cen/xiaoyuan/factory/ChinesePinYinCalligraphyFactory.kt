/*
 * Lays out a printable handwriting practice sheet: a grid of cells, a guide pattern in each cell
 * chosen by dashType, the characters of text drawn in a solid paint or a faint copy paint, and an
 * optional pinyin band above each character row. invalidate works out the column and row counts,
 * the centring offsets and the page count, and then drawContent draws the grid row by row before
 * the text and pinyin of one page. Every coordinate is multiplied by canvasBase, so the same
 * layout can be drawn at a larger scale for export. While print is set, invalidate recalculates
 * the layout without drawing. textChanged fills the pinyin list that pinyin() reads by character
 * index.
 */
package cen.xiaoyuan.factory

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Path.Direction.CW
import android.graphics.Rect

import cen.xiaoyuan.views.DashType

import com.github.houbb.pinyin.constant.enums.PinyinStyleEnum
import com.github.houbb.pinyin.util.PinyinHelper

/**
 * Works as a subclass of CalligraphyFactory and reads its layout fields (measureSize, paddingSize,
 * gridSize, offsets, paints, paths). Each setter below re-runs invalidate, so changing one option
 * rebuilds the page layout straight away.
 */
class ChinesePinYinCalligraphyFactory(context: Context) : CalligraphyFactory(context) {
    /**
     * Solid paint for pinyin over model cells. Its colour follows textColor, and its size is
     * two-thirds of the character stroke size.
     */
    private val pinYinPaint: Paint
    /**
     * Pinyin paint for tracing cells. It keeps the text RGB but uses the textCopyAlpha alpha.
     */
    private val pinYinCopyPaint: Paint
    var displayPinyin = false
        set(value) {
            field = value
            // Passes true because turning pinyin on or off halves or restores the row count, which
            // changes pageCount, so the page callback must report the new count.
            invalidate(true)
        }
    var isTextDivide = false
        set(value) {
            field = value
            invalidate(false)
        }
    var pinyinCopy = false
        set(value) {
            field = value
            invalidate(false)
        }
    var isSingle = true
        set(value) {
            field = value
            invalidate(false)
        }
    var dashType = DashType.TIAN
        set(value) {
            field = value
            invalidate(false)
        }


    /**
     * Copies only the RGB channels of the new colour into the copy paint and replaces the alpha
     * with textCopyAlpha. For example, 0xFF112233 with an alpha of 80 becomes argb(80, 0x11, 0x22,
     * 0x33).
     */
    override fun textColorChanged(value: Int) {
        pinYinPaint.color = value
        pinYinCopyPaint.color = Color.argb(
            textCopyAlpha,
            (value shr 16) and 0xFF,
            (value shr 8) and 0xFF,
            (value shr 0) and 0xFF
        )
    }

    override fun textStrokeSizeChanged(value: Float) {
        // Pinyin is two-thirds the size of the characters. A stroke size of 60 gives pinyin at 40.
        pinYinPaint.textSize = 2 * (value / 3)
        pinYinCopyPaint.textSize = 2 * (value / 3)
    }

    /**
     * Rebuilds the copy paint colour from the current textColor when only the alpha changes, so
     * the RGB stays in step with the solid paint.
     */
    override fun textCopyAlphaChanged(value: Int) {
        pinYinCopyPaint.color = Color.argb(
            value,
            (textColor shr 16) and 0xFF,
            (textColor shr 8) and 0xFF,
            (textColor shr 0) and 0xFF
        )
    }

    override fun invalidate(fromUser: Boolean) {
        // Counts the whole cells that fit after subtracting the padding. For example, a width of
        // 1000 with padding 20 and measureSize 98 gives 980 / 98 = 10 columns.
        textColumnLength = ((measuredWidth - paddingSize) / measureSize).toInt()
        textRowLength = ((measuredHeight - paddingSize) / measureSize).toInt()
        // Centres the grid: half of the space left over after the whole cells, plus half the
        // padding, all scaled by canvasBase.
        heightOffset = ((measuredHeight * canvasBase) - (textRowLength * measureSize * canvasBase)) / 2 + paddingSize * canvasBase / 2
        widthOffset = ((measuredWidth * canvasBase) - (textColumnLength * measureSize * canvasBase)) / 2 + paddingSize * canvasBase / 2
        // With pinyin shown, each character row needs a pinyin row of its own, so only half the
        // rows can hold characters.
        if (displayPinyin) {
            textRowLength /= 2
        }
        // In the alternating mode, text() pairs each model row with the copy row below it, so an
        // odd final row is dropped to keep the pairs whole.
        if (!isSingle && textRowLength % 2 == 1) {
            textRowLength -= 1
        }
        // This guard avoids dividing by zero when the view is too small for a single cell.
        if (textColumnLength * textRowLength != 0) {
            // Works out pageCount as a ceiling division. For example, 25 characters on pages of 10
            // × 2 cells gives count 1, and since 20 < 25 the result is 2 pages.
            val count = totalLen / (textColumnLength * textRowLength)
            pageCount = if (textColumnLength * count * textRowLength < totalLen) {
                count + 1
            } else {
                count
            }
            // This is the only place that pulls an out-of-range page back. A page number above
            // pageCount restarts at 1.
            if (pageNumber > pageCount) {
                pageNumber = 1
            }
            if (fromUser) pageCallback?.invoke(pageNumber, pageCount, true)
        }
        // During an export transaction only the measurements are refreshed. Nothing is drawn here.
        if (print) {
            return
        }
        onDraw(Canvas())
    }

    /**
     * Switches the copy characters and the copy pinyin together between outlined and filled
     * glyphs.
     */
    fun copyStrokeEnable(isStroke: Boolean) {
        val type = if (isStroke) {
            Paint.Style.STROKE
        } else {
            Paint.Style.FILL
        }
        copyPaint.style = type
        pinYinCopyPaint.style = type
        invalidate(false)
    }

    /**
     * Draws a given page number instead of pageNumber. When isEmpty is true, only the grid is
     * drawn.
     */
    fun drawPdf(isEmpty: Boolean, canvas: Canvas, page: Int) {
        drawContent(isEmpty, canvas, page)
    }

    /**
     * Keeps invalidate from drawing while the block runs. Afterwards, print stays set to whatever
     * the block returns.
     */
    fun beginTransactionPrintPdf(block: () -> Boolean) {
        print = true
        print = block.invoke()
    }

    /**
     * Scales every coordinate and stroke by base and re-lays out the page while drawing is
     * suppressed, then runs the export block. After that it restores scale 1 and lays out again,
     * and that second invalidate draws only if the block returned false.
     */
    fun beginTransactionPrintPicture(base: Float, block: () -> Boolean) {
        print = true
        canvasBase = base
        resetParams()
        invalidate(false)
        print = block.invoke()
        canvasBase = 1f
        resetParams()
        invalidate(false)
    }

    /**
     * Recomputes the character size, the line widths and the dash pattern for the current
     * canvasBase. The dash pattern is a dash twice the stroke width followed by a gap of one
     * stroke width.
     */
    private fun resetParams() {
        textStrokeSize = 2 * (gridSize / 3) * canvasBase
        strokePaint.strokeWidth = strokeSize * canvasBase
        dashPaint.strokeWidth = strokeSize * canvasBase
        copyPaint.strokeWidth = strokeSize * canvasBase
        dashPaint.pathEffect = DashPathEffect(floatArrayOf(2 * strokeSize * canvasBase, strokeSize * canvasBase), 0f)
    }

    /**
     * The paging methods change only pageNumber. They neither redraw nor call the page callback.
     */
    fun previousPage() {
        pageNumber -= 1
    }

    fun firstPage() {
        pageNumber = 1
    }

    fun nextPage() {
        pageNumber += 1
    }

    fun lastPage() {
        pageNumber = pageCount
    }

    private val pinyin = arrayListOf<String>()
    /**
     * Spaces become '#' before conversion so that the result can be split on spaces into one token
     * per input character. The '#' is then turned back into a space. pinyin() indexes this list by
     * character position, so the tokens must line up with text.
     */
    override
    fun textChanged() {
        val result = PinyinHelper.toPinyin(text.replace(" ", "#"), PinyinStyleEnum.DEFAULT)
        pinyin.clear()
        pinyin.addAll(result.split(" ").map { it.replace("#", " ") })
    }

    private fun drawContent(isEmpty: Boolean, canvas: Canvas, page: Int = -1) {
        // Fills the whole canvas with the background colour before the grid and the text are
        // drawn.
        canvas.drawColor(canvasColor)
        for (row in 0 until textRowLength) {
            // Both paths are cleared for each row, so every row's outlines and guides are drawn
            // and then discarded before the next row starts.
            strokePath.reset()
            dashPath.reset()
            // With pinyin on, character cells sit at grid row 2·row+1 and pinyin boxes at 2·row.
            // For example, page row 1 puts its characters on grid row 3 and its pinyin on grid row
            // 2.
            val pinYinRow = if (displayPinyin) row + 1 else 0
            for (column in 0 until textColumnLength) {
                // NONE, HENG_XIAN and XU_XIAN get no cell border. Every other pattern gets a solid
                // outline.
                if (dashType != DashType.NONE && dashType != DashType.HENG_XIAN && dashType != DashType.XU_XIAN) {
                    drawStroke(move(strokePath, column, row + pinYinRow, strokeSize * canvasBase), column, row + pinYinRow)
                }
                drawDash(
                    if (dashType == DashType.HENG_XIAN) {
                        strokePath
                    } else {
                        dashPath
                    }, column, row + pinYinRow, strokeSize * canvasBase, offset * canvasBase
                )
                if (displayPinyin) {
                    drawPinyinStroke(move(strokePath, column, row + row, strokeSize * canvasBase), column, row + row)
                }
            }
            canvas.drawPath(dashPath, dashPaint)
            canvas.drawPath(strokePath, strokePaint)
        }
        if (isEmpty) {
            return
        }
        // skip is the number of text rows on earlier pages. A page of -1 means the current
        // pageNumber. For example, page 2 with 2 rows gives skip = 2.
        val skip = if (page != -1) {
            (page - 1) * textRowLength
        } else {
            textRowLength * (pageNumber - 1)
        }
        for (row in 0 until textRowLength) {
            val pinYinRow = if (displayPinyin) row + 1 else 0
            for (column in 0 until textColumnLength) {
                text(canvas, column, row, row + pinYinRow, skip)
                if (displayPinyin) {
                    pinyin(canvas, column, row, row + row, skip)
                }
            }
        }
    }


    /**
     * Adds the pinyin box, which starts a quarter cell below the top of its grid row and is
     * shifted down by strokeOffset. Two dividing lines are then drawn inside it, giving the usual
     * four-line writing band.
     */
    private fun drawPinyinStroke(path: Path, column: Int, row: Int): Path {
        val strokeOffset = paddingSize * canvasBase - strokePaint.strokeWidth
        // The quarter-cell gap at the top of the pinyin box.
        val standardSpace = measureSize * canvasBase / 4
        path
            .addRect(
                widthOffset + (measureSize * canvasBase) * column + (paddingSize * canvasBase) / 2,
                heightOffset + (measureSize * canvasBase) * row + (paddingSize * canvasBase) /
                        2 + standardSpace + strokeOffset,
                widthOffset + (measureSize * canvasBase) * (column + 1) - (paddingSize * canvasBase) /
                        2,
                heightOffset + (measureSize * canvasBase) * (row + 1) -
                        (paddingSize * canvasBase) / 2 + strokeOffset,
                CW
            )
        // Draws the dividing lines at one and two dashSize below the top of the box, splitting it
        // into three bands.
        drawPinyinDash(path, column, row, 1f)
        drawPinyinDash(path, column, row, 2f)
        return path
    }

    /**
     * Draws one horizontal line across the cell. Its height is set by base multiples of dashSize.
     */
    private fun drawPinyinDash(path: Path, column: Int, row: Int, base: Float): Path {
        var strokeOffset = paddingSize * canvasBase - (strokePaint.strokeWidth)
        val standardSpace = (gridSize + paddingSize) * canvasBase / 4
        // Three-quarters of the grid size is split into three bands, less one line width.
        val dashSize = gridSize * canvasBase * 0.75f / 3 - strokePaint.strokeWidth
        return path.apply {
            moveTo(
                widthOffset + (measureSize * canvasBase) * column + (paddingSize * canvasBase) /
                        2,
                heightOffset + (measureSize * canvasBase) * row + (paddingSize * canvasBase) /
                        2 + strokeOffset + standardSpace
                        + dashSize * base,
            )
            lineTo(
                widthOffset + (measureSize * canvasBase) * (column + 1) - (paddingSize * canvasBase) /
                        2,
                heightOffset + (measureSize * canvasBase) * row + (paddingSize * canvasBase) /
                        2 + strokeOffset + standardSpace
                        + dashSize * base,
            )
        }
    }

    fun onDraw(canvas: Canvas) {
        drawContent(false, canvas)
    }

    /**
     * Draws one character in its cell. The index into text is (skip + row) × columns + column. For
     * example, with 10 columns, skip 2, row 0 and column 3, the index is 23. Cells past the end of
     * text stay empty.
     */
    private fun text(canvas: Canvas, column: Int, row: Int, drawRow: Int, skip: Int) {
        val textRow = skip + row
        if (textColumnLength * textRow + column < totalLen) {
            val textPaint = if (isSingle) {
                // In single mode, column 0 holds the model character and every other column is for
                // tracing. With isTextDivide set, the middle column also holds a model, so 10
                // columns give models at columns 0 and 5.
                if (column == 0 || (isTextDivide && column == textColumnLength / 2)) {
                    textPaint
                } else {
                    copyPaint
                }
            } else {
                // In alternating mode, rows 0, 2, 4 … on the page are models and the row under
                // each is its tracing copy.
                if ((row + 1) % 2 != 0) {
                    textPaint
                } else {
                    copyPaint
                }
            }
            // The x position is the cell centre less half of textStrokeSize, which is the
            // character width used here. The y baseline is the cell centre plus three-tenths of
            // the font's line height.
            canvas.drawText(
                text[textRow * textColumnLength + column].toString(), widthOffset + (measureSize * canvasBase) / 2 +
                        (measureSize * canvasBase) * column - textStrokeSize /
                        2,
                heightOffset + (measureSize * canvasBase) * drawRow + (measureSize * canvasBase) /
                        2 + (height(textPaint) / 10) * 3,
                textPaint
            )
        }
    }

    /**
     * Draws the pinyin for one cell in the band above the character. It picks model or copy paint
     * with the same rules as text().
     */
    private fun pinyin(canvas: Canvas, column: Int, row: Int, drawRow: Int, skip: Int) {
        val textRow = skip + row
        if (textColumnLength * textRow + column < totalLen) {
            val textPaint = if (isSingle) {
                if (column == 0 || (isTextDivide && column == textColumnLength / 2)) {
                    pinYinPaint
                } else {
                    pinYinCopyPaint
                }
            } else {
                if ((row + 1) % 2 != 0) {
                    pinYinPaint
                } else {
                    pinYinCopyPaint
                }
            }
            // Copy cells show pinyin only when pinyinCopy is enabled.
            if (textPaint == pinYinCopyPaint && !pinyinCopy) {
                return
            }
            val index = textRow * textColumnLength + column
            // A short or empty pinyin list gives an empty string instead of an index error.
            val pinyinText = if (index < pinyin.size) pinyin[index] else ""
            // Characters without a pinyin reading come back unchanged and are skipped
            if (pinyinText == text[index].toString()) {
                return
            }
            val bounds = Rect()
            // Measures the real text bounds so that the syllable can be centred by its width.
            textPaint.getTextBounds(pinyinText, 0, pinyinText.length, bounds)
            val standardSpace = (gridSize + paddingSize) * canvasBase / 4
            canvas.drawText(
                pinyinText,
                widthOffset + (measureSize * canvasBase) / 2 +
                        (measureSize * canvasBase) * column - bounds.width() /
                        2f,
                heightOffset + (measureSize * canvasBase) * drawRow + (measureSize * canvasBase) /
                        2 + (bounds.height() / 10) * 3 + standardSpace / 2 + paddingSize * canvasBase,
                textPaint
            )
        }
    }

    /**
     * Font line height, as descent plus the size of ascent plus leading. ascent is negative in
     * Android font metrics, hence the abs call.
     */
    private fun height(paint: Paint): Float {
        return paint.fontMetrics.descent + kotlin.math.abs(paint.fontMetrics.ascent) + paint.fontMetrics.leading
    }

    /**
     * Draws a diagonal from top-left to bottom-right. Both ends are pulled in by offset, and the
     * start is also shifted by the stroke size.
     */
    private fun drawDashLineLeftTopToRightDown(
        path: Path, column: Int, row: Int, offset: Float, strokeSize: Float
    ): Path {
        return path.apply {
            moveTo(
                widthOffset + (measureSize * canvasBase) * column + (paddingSize * canvasBase) /
                        2 + strokeSize + offset,
                heightOffset + (measureSize * canvasBase) * row + (paddingSize * canvasBase) /
                        2 + strokeSize - strokeSize / 4
            )
            lineTo(
                widthOffset + (measureSize * canvasBase) * (column + 1) - (paddingSize * canvasBase) /
                        2 - offset,
                heightOffset + (measureSize * canvasBase) * (row + 1) - (paddingSize * canvasBase) /
                        2 - offset
            )
        }
    }

    /**
     * Draws the other diagonal, from top-right to bottom-left, with the same offsets and the
     * stroke-size shift on the lower-left end.
     */
    private fun drawDashLineRightTopToLeftDown(
        path: Path, column: Int, row: Int, offset: Float, strokeSize: Float
    ): Path {
        return path.apply {
            moveTo(
                widthOffset + (measureSize * canvasBase) * (column + 1) - (paddingSize * canvasBase) /
                        2 - offset,
                heightOffset + (measureSize * canvasBase) * row + (paddingSize * canvasBase) /
                        2 + offset
            )
            lineTo(
                widthOffset + (measureSize * canvasBase) * column + (paddingSize * canvasBase) /
                        2 + offset + strokeSize,
                heightOffset + (measureSize * canvasBase) * (row + 1) - (paddingSize * canvasBase) /
                        2 - offset
            )
        }
    }

    /**
     * Draws a full-width horizontal line at gridSize / base below the cell top. A base of 2 gives
     * the middle, 3 and 1.5 give the third lines, and 4/3 gives three-quarters of the way down.
     */
    private fun drawDashLineLeftToRight(path: Path, column: Int, row: Int, base: Float): Path {
        return path.apply {
            moveTo(
                widthOffset + (measureSize * canvasBase) * column + (paddingSize * canvasBase) /
                        2,
                heightOffset + (measureSize * canvasBase) * row + gridSize * canvasBase / base + (paddingSize * canvasBase) /
                        2
            )
            lineTo(
                widthOffset + (measureSize * canvasBase) * (column + 1) - (paddingSize * canvasBase) /
                        2,
                heightOffset + (measureSize * canvasBase) * row + gridSize * canvasBase / base + (paddingSize * canvasBase) /
                        2
            )
        }
    }


    /**
     * Draws a vertical line at gridSize / base from the cell's left edge, trimmed by offset at
     * both ends.
     */
    private fun drawDashLineTopToDown(
        path: Path, column: Int, row: Int, offset: Float, base: Float
    ): Path {
        return path.apply {
            moveTo(
                widthOffset + (measureSize * canvasBase) * column + gridSize * canvasBase / base + (paddingSize * canvasBase) /
                        2,
                heightOffset + (measureSize * canvasBase) * row + (paddingSize * canvasBase) /
                        2 + offset
            )
            lineTo(
                widthOffset + (measureSize * canvasBase) * column + gridSize * canvasBase / base + (paddingSize * canvasBase) /
                        2,
                heightOffset + (measureSize * canvasBase) * (row + 1) - (paddingSize * canvasBase) /
                        2 - offset
            )
        }
    }


    /**
     * Moves the path's pen to the cell's top-left corner, adjusted by the stroke size, before the
     * border rectangle is added.
     */
    private fun move(path: Path, column: Int, row: Int, strokeSize: Float): Path {
        return path.apply {
            moveTo(
                widthOffset + (measureSize * canvasBase) * column + (paddingSize * canvasBase) /
                        2 + strokeSize,
                heightOffset + (measureSize * canvasBase) * row + (paddingSize * canvasBase) /
                        2 - strokeSize / 2
            )
        }
    }

    /**
     * Adds the closed cell border, inset by half the padding on each side.
     */
    private fun drawStroke(path: Path, column: Int, row: Int): Path {
        return path.apply {
            addRect(
                widthOffset + (measureSize * canvasBase) * column + (paddingSize * canvasBase) /
                        2,
                heightOffset + (measureSize * canvasBase) * row + (paddingSize * canvasBase) /
                        2,
                widthOffset + (measureSize * canvasBase) * (column + 1) -
                        (paddingSize * canvasBase) / 2,
                heightOffset + (measureSize * canvasBase) * (row + 1) -
                        (paddingSize * canvasBase) / 2,
                CW
            )
        }
    }

    /**
     * Turns dashType into guide lines. Several patterns are built from others: HUI_TIAN is TIAN
     * plus the inner square, and the BIG variants grow that square by gridSize / 8.
     */
    private fun drawDash(path: Path, column: Int, row: Int, strokeSize: Float, offset: Float) {
        when (dashType) {
            DashType.TIAN -> {
                drawTian(path, column, row, offset)
            }
            DashType.HUI_TIAN -> {
                drawHuiTian(path, column, row, offset)
            }
            DashType.BIG_HUI_TIAN -> {
                drawDHuiTian(path, column, row, offset)
            }
            DashType.MI -> {
                drawMi(path, column, row, strokeSize, offset)
            }
            DashType.HUI_MI -> {
                drawHuiMi(path, column, row, strokeSize, offset)
            }
            DashType.BIG_HUI_MI -> {
                drawDHuiMi(path, column, row, strokeSize, offset)
            }
            DashType.JING_YUAN -> {
                drawJingYuan(path, column, row, strokeSize, offset)
            }
            DashType.JIU -> {
                drawJiu(path, column, row, offset)
            }
            DashType.HUI -> {
                drawHui(path, column, row)
            }
            DashType.BIG_HUI -> {
                drawDHui(path, column, row)
            }
            DashType.JING -> {
                drawJing(path, column, row, offset)
            }
            DashType.ZHENG_YUAN -> {
                drawZhengYuan(path, column, row, offset)
            }
            DashType.XU_XIAN -> {
                // HENG_XIAN and XU_XIAN both draw a single line three-quarters of the way down.
                // They differ only in the path and paint that drawContent passes in.
                drawXuXian(path, column, row, 4f / 3)
            }
            DashType.HENG_XIAN -> {
                drawHengXian(path, column, row, 4f / 3)
            }
            else -> {
                drawFang(path)
            }
        }
    }

    /**
     * Draws the TIAN cross, an inner square grown by gridSize / 16, and four short diagonals
     * joining each cell corner to the matching corner of that square.
     */
    private fun drawZhengYuan(path: Path, column: Int, row: Int, offset: Float) {
        drawTian(path, column, row, offset)
        drawRect(path, column, row, gridSize * canvasBase / 16)
        // Equals the distance from the border corner to the grown square's corner. The square's
        // edge lies at measureSize / 4 less gridSize / 16 inside the padded border.
        val innerSize = measureSize * canvasBase / 4 - gridSize * canvasBase / 16
        path.apply {
            moveTo(
                widthOffset + (measureSize * canvasBase) * column + (paddingSize * canvasBase) /
                        2,
                heightOffset + (measureSize * canvasBase) * row + (paddingSize * canvasBase) /
                        2
            )
            lineTo(
                widthOffset + (measureSize * canvasBase) * column + (paddingSize * canvasBase) /
                        2 + innerSize,
                heightOffset + (measureSize * canvasBase) * row + (paddingSize * canvasBase) /
                        2 + innerSize
            )
            moveTo(
                widthOffset + (measureSize * canvasBase) * (column + 1) - (paddingSize * canvasBase) /
                        2,
                heightOffset + (measureSize * canvasBase) * (row + 1) - (paddingSize * canvasBase) /
                        2
            )
            lineTo(
                widthOffset + (measureSize * canvasBase) * (column + 1) - (paddingSize * canvasBase) /
                        2 - innerSize,
                heightOffset + (measureSize * canvasBase) * (row + 1) - (paddingSize * canvasBase) /
                        2 - innerSize
            )
            moveTo(
                widthOffset + (measureSize * canvasBase) * (column + 1) - (paddingSize * canvasBase) /
                        2,
                heightOffset + (measureSize * canvasBase) * row + (paddingSize * canvasBase) /
                        2
            )
            lineTo(
                widthOffset + (measureSize * canvasBase) * (column + 1) - (paddingSize * canvasBase) /
                        2 - innerSize,
                heightOffset + (measureSize * canvasBase) * row + (paddingSize * canvasBase) /
                        2 + innerSize
            )
            moveTo(
                widthOffset + (measureSize * canvasBase) * column + (paddingSize * canvasBase) /
                        2,
                heightOffset + (measureSize * canvasBase) * (row + 1) - (paddingSize * canvasBase) /
                        2
            )
            lineTo(
                widthOffset + (measureSize * canvasBase) * column + (paddingSize * canvasBase) /
                        2 + innerSize,
                heightOffset + (measureSize * canvasBase) * (row + 1) - (paddingSize * canvasBase) /
                        2 - innerSize
            )
        }
    }

    private fun drawFang(path: Path) {
        if (path.isEmpty) {
        }
    }

    /**
     * This is the inner square inset by a quarter cell on each side; base pushes every edge
     * outward. ZhengYuan uses gridSize/16 and the big variants use gridSize/8.
     */
    private fun drawRect(path: Path, column: Int, row: Int, base: Float = 0f): Path {
        // Adds a square from one quarter to three quarters of the cell, each edge pushed outward
        // by base. A base of 0 gives the plain inner square.
        return path.apply {
            addRect(
                widthOffset + (measureSize * canvasBase) * column + (measureSize * canvasBase) /
                        4 + (paddingSize * canvasBase) / 2 - base,
                heightOffset + (measureSize * canvasBase) * row + (measureSize * canvasBase) /
                        4 + (paddingSize * canvasBase) / 2 - base,
                widthOffset + (measureSize * canvasBase) * column + (measureSize * canvasBase) /
                        4 * 3 - (paddingSize * canvasBase) / 2 + base,
                heightOffset + (measureSize * canvasBase) * row + (measureSize * canvasBase) /
                        4 * 3 - (paddingSize * canvasBase) / 2 + base,
                CW
            )
        }
    }

    /**
     * Draws the TIAN guide: one horizontal and one vertical line through the middle of the cell.
     */
    private fun drawTian(
        path: Path, column: Int, row: Int, offset: Float
    ): Path {
        return drawDashLineTopToDown(
            drawDashLineLeftToRight(path, column, row, 2f), column, row, offset, 2f
        )
    }

    private fun drawHuiTian(
        path: Path, column: Int, row: Int, offset: Float
    ): Path {
        return drawRect(drawTian(path, column, row, offset), column, row)
    }

    private fun drawDHuiTian(
        path: Path, column: Int, row: Int, offset: Float
    ): Path {
        return drawRect(drawTian(path, column, row, offset), column, row, gridSize * canvasBase / 8)
    }

    /**
     * Draws the MI guide: both diagonals plus the middle cross.
     */
    private fun drawMi(
        path: Path, column: Int, row: Int, strokeSize: Float, offset: Float
    ): Path {
        return drawDashLineTopToDown(
            drawDashLineLeftToRight(
                drawDashLineRightTopToLeftDown(
                    drawDashLineLeftTopToRightDown(
                        path, column, row, offset, strokeSize
                    ), column, row, offset, strokeSize
                ), column, row, 2.0f
            ), column, row, offset, 2.0f
        )
    }

    private fun drawHuiMi(
        path: Path, column: Int, row: Int, strokeSize: Float, offset: Float
    ): Path {
        return drawRect(drawMi(path, column, row, strokeSize, offset), column, row)
    }

    private fun drawDHuiMi(
        path: Path, column: Int, row: Int, strokeSize: Float, offset: Float
    ): Path {
        return drawRect(drawMi(path, column, row, strokeSize, offset), column, row, gridSize * canvasBase / 8f)
    }

    /**
     * Draws the JIU guide: lines at one and two thirds in each direction, making a three-by-three
     * grid.
     */
    private fun drawJiu(
        path: Path, column: Int, row: Int, offset: Float
    ): Path {
        return drawDashLineTopToDown(
            drawDashLineTopToDown(
                drawDashLineLeftToRight(
                    drawDashLineLeftToRight(path, column, row, 3f), column, row, 1.5f
                ), column, row, offset, 3f
            ), column, row, offset, 1.5f
        )
    }

    private fun drawHui(
        path: Path, column: Int, row: Int
    ): Path {
        return drawRect(path, column, row)
    }

    private fun drawDHui(
        path: Path, column: Int, row: Int
    ): Path {
        return drawRect(path, column, row, gridSize * canvasBase / 8)
    }

    /**
     * Draws the JING guide: two horizontal and two vertical lines at the fixed gridSize divisors
     * below.
     */
    private fun drawJing(
        path: Path, column: Int, row: Int, offset: Float
    ): Path {
        return drawDashLineTopToDown(
            drawDashLineTopToDown(
                drawDashLineLeftToRight(
                    drawDashLineLeftToRight(path, column, row, 2.631579f), column, row, 1.6129032f
                ), column, row, offset, 2.631579f
            ), column, row, offset, 1.6129032f
        )
    }

    /**
     * Draws JING plus a circle centred in the cell, with a radius of three-quarters of half the
     * cell less the stroke size.
     */
    private fun drawJingYuan(
        path: Path, column: Int, row: Int, strokeSize: Float, offset: Float
    ) {
        drawJing(path, column, row, offset).addCircle(
            widthOffset + (measureSize * canvasBase) * column + (
                    gridSize * canvasBase
                    ) / 2 + strokeSize / 2 + (paddingSize * canvasBase) / 2,
            heightOffset + (measureSize * canvasBase) * row + (
                    gridSize * canvasBase
                    ) / 2 + (paddingSize * canvasBase) / 2,
            ((measureSize * canvasBase) / 2 - strokeSize) / 4 * 3,
            CW
        )
    }

    private fun drawHengXian(path: Path, column: Int, row: Int, base: Float) {
        drawDashLineLeftToRight(path, column, row, base)
    }

    private fun drawXuXian(path: Path, column: Int, row: Int, base: Float) {
        drawDashLineLeftToRight(path, column, row, base)
    }

    /**
     * Both pinyin paints start filled and anti-aliased, with no colour or size of their own until
     * textColorChanged and textStrokeSizeChanged set them.
     */
    init {
        pinYinPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        pinYinCopyPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }
    }
}
