/*
 * Lays out and draws Chinese calligraphy practice sheets. The view is split into a grid of square
 * cells sized to fit it, each cell gets a chosen guide pattern, and up to one character of the
 * inherited text goes in each cell. invalidate works out how many cells fit and the offsets that
 * center them. drawContent then draws borders and guide lines row by row and places the
 * characters, picking textPaint or copyPaint for each cell. All geometry is multiplied by
 * canvasBase, so beginTransactionPrintPicture can scale the sheet and later restore scale 1. While
 * print is true, invalidate only recomputes the layout.
 */
package cen.xiaoyuan.factory

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.abs

import cen.xiaoyuan.views.DashType

class ChineseCalligraphyFactory(context: Context) : CalligraphyFactory(context) {

    /**
     * Selects the guide pattern. Each setter here calls invalidate so a change is laid out and
     * redrawn at once.
     */
    var dashType: DashType = DashType.TIAN
        set(value) {
            field = value
            invalidate(false)
        }

    /**
     * In single mode, true makes the middle column use textPaint too, so a row holds textPaint
     * characters at column 0 and at column textColumnLength / 2.
     */
    var isTextDivide: Boolean = false
        set(isTextDivide) {
            field = isTextDivide
            invalidate(false)
        }

    /**
     * True: only column 0 (and the middle column when divided) uses textPaint. False: rows
     * alternate between textPaint and copyPaint, which is why invalidate keeps the row count even.
     */
    var isSingle: Boolean = true
        set(isSingle) {
            field = isSingle
            invalidate(false)
        }

    override fun invalidate(fromUser: Boolean) {
        // Counts whole cells that fit after padding; width 1000, padding 20 and measureSize 98
        // give (1000 - 20) / 98 = 10 columns.
        textColumnLength = ((measuredWidth - paddingSize) / measureSize).toInt()
        textRowLength = ((measuredHeight - paddingSize) / measureSize).toInt()

        // In alternating mode rows come in textPaint/copyPaint pairs, so an odd count such as 7
        // drops to 6.
        if (!isSingle && textRowLength % 2 == 1)
            textRowLength--

        heightOffset = (measuredHeight * canvasBase - textRowLength.toFloat() * measureSize * canvasBase) / 2 + paddingSize * canvasBase / 2
        widthOffset = (measuredWidth * canvasBase - textColumnLength.toFloat() * measureSize * canvasBase) / 2 + paddingSize * canvasBase / 2
        // Inside a print transaction only the layout is refreshed and drawing is left to the
        // transaction's block.
        if (print) return
        onDraw(Canvas())
    }

    /**
     * Switches copyPaint characters between outlined and filled glyphs.
     */
    fun copyStrokeEnable(isStroke: Boolean) {
        copyPaint.style = if (isStroke) Paint.Style.STROKE else Paint.Style.FILL
        invalidate(false)
    }

    /**
     * Draws one sheet for an explicit 1-based page instead of pageNumber; isEmpty true gives the
     * grid without text.
     */
    fun drawPdf(isEmpty: Boolean, canvas: Canvas, page: Int) {
        drawContent(isEmpty, canvas, page)
    }

    /**
     * print stays true while block runs so invalidate does not redraw, and afterwards print takes
     * block's return value.
     */
    fun beginTransactionPrintPdf(block: () -> Boolean) {
        print = true
        print = block()
    }

    /**
     * Scales all geometry by base (2 doubles cell size, strokes and offsets), recomputes layout,
     * runs block with print set, then returns to scale 1 and lays out again. The last invalidate
     * redraws only if block returned false.
     */
    fun beginTransactionPrintPicture(base: Float, block: () -> Boolean) {
        print = true
        canvasBase = base
        resetParams()
        invalidate(false)

        print = block()
        canvasBase = 1f
        resetParams()
        invalidate(false)
    }

    /**
     * Derives line widths and the dash pattern from strokeSize at the current scale. strokeSize 2
     * with canvasBase 1 gives 2 px lines and dashes of 4 on, 2 off. It runs whenever canvasBase
     * changes, before the layout is recomputed.
     */
    private fun resetParams() {
        textStrokeSize = gridSize / 3 * 2 * canvasBase
        strokePaint.strokeWidth = strokeSize * canvasBase
        dashPaint.strokeWidth = strokeSize * canvasBase
        copyPaint.strokeWidth = strokeSize * canvasBase
        dashPaint.pathEffect = DashPathEffect(floatArrayOf(strokeSize * canvasBase * 2, strokeSize * canvasBase), 0F)
    }

    /**
     * These page methods step or set pageNumber; the range 1..pageCount is not enforced here.
     */
    fun previousPage() {
        pageNumber--
    }

    fun firstPage() {
        pageNumber = 1
    }

    fun nextPage() {
        pageNumber++
    }

    fun lastPage() {
        pageNumber = pageCount
    }

    /**
     * Both paths are reset and drawn once per row, so all cells of a row share two Path objects.
     */
    private fun drawContent(isEmpty: Boolean, canvas: Canvas, page: Int = -1) {
        canvas.drawColor(canvasColor)
        repeat(textRowLength) { row ->
            strokePath.reset()
            dashPath.reset()
            repeat(textColumnLength) { column ->
                if (dashType != DashType.NONE && dashType != DashType.HENG_XIAN && dashType != DashType.XU_XIAN)
                    drawStroke(move(strokePath, column, row, strokeSize * canvasBase), column, row)
                // HENG_XIAN puts its line into strokePath so it is drawn solid. XU_XIAN draws the
                // same geometry into dashPath, so it comes out dashed.
                drawDash(if (dashType == DashType.HENG_XIAN) strokePath else dashPath, column, row, strokeSize * canvasBase, offset * canvasBase)
            }
            // Dashed guides are drawn first and solid borders on top.
            canvas.drawPath(dashPath, dashPaint)
            canvas.drawPath(strokePath, strokePaint)
        }
        if (!isEmpty) {
            // pageOffset counts rows, not cells. Page 2 with 6 rows skips 6 rows, so row 0, column
            // 3 with 8 columns reads text index (0 + 6) * 8 + 3 = 51.
            repeat(textRowLength) { row ->
                repeat(textColumnLength) { column ->
                    text(canvas, column, row, ((if (page != -1) page - 1 else pageNumber - 1) * textRowLength))
                }
            }
        }
    }

    /**
     * Draws the current pageNumber with text.
     */
    fun onDraw(canvas: Canvas) {
        drawContent(false, canvas)
    }

    /**
     * Picks the paint per cell and draws the character at the running index only while it is below
     * totalLen. With 10 columns and isTextDivide, columns 0 and 5 get textPaint.
     */
    private fun text(canvas: Canvas, column: Int, row: Int, pageOffset: Int) {
        val paint: Paint = if (isSingle) {
            if (column == 0 || (isTextDivide && column == textColumnLength / 2)) textPaint else copyPaint
        } else {
            if ((row + 1) % 2 == 0) copyPaint else textPaint
        }
        // x is the cell center moved left by half of textStrokeSize. y is the cell center lowered
        // by 3/10 of the font's line height.
        if ((row + pageOffset) * textColumnLength + column < totalLen) canvas.drawText(text[(row + pageOffset) * textColumnLength + column].toString(),
                widthOffset + measureSize * canvasBase / 2 + measureSize * canvasBase * column - textStrokeSize / 2,
                heightOffset + measureSize * canvasBase * row + measureSize * canvasBase / 2 + height(paint) / 10 * 3, paint)
    }

    /**
     * Line height from font metrics: descent plus the absolute ascent plus leading.
     */
    private fun height(paint: Paint) = paint.fontMetrics.descent + abs(paint.fontMetrics.ascent) + paint.fontMetrics.leading

    /**
     * Cell diagonal from top-left to bottom-right, inset by offset. The start is also shifted
     * right by strokeSize and placed strokeSize * 3/4 below the inner top edge.
     */
    private fun drawDashLineLeftTopToRightDown(path: Path, column: Int, row: Int, offset: Float, strokeSize: Float): Path {
        path.moveTo(widthOffset + measureSize * canvasBase * column + paddingSize * canvasBase / 2 + strokeSize + offset,
                heightOffset + measureSize * canvasBase * row + paddingSize * canvasBase / 2 + strokeSize - strokeSize / 4)
        path.lineTo(widthOffset + measureSize * canvasBase * (column + 1) - paddingSize * canvasBase / 2 - offset,
                heightOffset + measureSize * canvasBase * (row + 1) - paddingSize * canvasBase / 2 - offset)
        return path
    }

    /**
     * Opposite diagonal, from top-right to bottom-left, inset by offset, with the end shifted
     * right by strokeSize.
     */
    private fun drawDashLineRightTopToLeftDown(path: Path, column: Int, row: Int, offset: Float, strokeSize: Float): Path {
        path.moveTo(widthOffset + measureSize * canvasBase * (column + 1) - paddingSize * canvasBase / 2 - offset,
                heightOffset + measureSize * canvasBase * row + paddingSize * canvasBase / 2 + offset)
        path.lineTo(widthOffset + measureSize * canvasBase * column + paddingSize * canvasBase / 2 + offset + strokeSize,
                heightOffset + measureSize * canvasBase * (row + 1) - paddingSize * canvasBase / 2 - offset)
        return path
    }

    /**
     * Horizontal line across the cell at gridSize / base below the inner top. base 2 gives half of
     * gridSize, 3 and 3/2 give thirds, and 4/3 gives three quarters. 2.631579 and 1.6129032 give
     * about 0.38 and 0.62.
     */
    private fun drawDashLineLeftToRight(path: Path, column: Int, row: Int, base: Float): Path {
        path.moveTo(widthOffset + measureSize * canvasBase * column + paddingSize * canvasBase / 2,
                heightOffset + measureSize * canvasBase * row + gridSize * canvasBase / base + paddingSize * canvasBase / 2)
        path.lineTo(widthOffset + measureSize * canvasBase * (column + 1) - paddingSize * canvasBase / 2,
                heightOffset + measureSize * canvasBase * row + gridSize * canvasBase / base + paddingSize * canvasBase / 2)
        return path
    }

    /**
     * Vertical counterpart at gridSize / base from the inner left edge, trimmed by offset at the
     * top and bottom.
     */
    private fun drawDashLineTopToDown(path: Path, column: Int, row: Int, offset: Float, base: Float): Path {
        path.moveTo(widthOffset + measureSize * canvasBase * column + gridSize * canvasBase / base + paddingSize * canvasBase / 2,
                heightOffset + measureSize * canvasBase * row + paddingSize * canvasBase / 2 + offset)
        path.lineTo(widthOffset + measureSize * canvasBase * column + gridSize * canvasBase / base + paddingSize * canvasBase / 2,
                heightOffset + measureSize * canvasBase * (row + 1) - paddingSize * canvasBase / 2 - offset)
        return path
    }

    /**
     * Starts a new contour near the cell's top-left corner; drawStroke then adds the border as its
     * own rectangle contour.
     */
    private fun move(path: Path, column: Int, row: Int, strokeSize: Float): Path {
        path.moveTo(widthOffset + measureSize * canvasBase * column + paddingSize * canvasBase / 2 + strokeSize, heightOffset + measureSize * canvasBase * row + paddingSize * canvasBase / 2 - strokeSize / 2)
        return path
    }

    /**
     * Border square is the cell minus half the padding on each side, so measureSize 100 with
     * padding 20 gives a square 80 wide.
     */
    private fun drawStroke(path: Path, column: Int, row: Int): Path {
        path.addRect(widthOffset + measureSize * canvasBase * column + paddingSize * canvasBase / 2, heightOffset + measureSize * canvasBase * row + paddingSize * canvasBase / 2, widthOffset + measureSize * canvasBase * (column + 1) - paddingSize * canvasBase / 2,
                heightOffset + measureSize * canvasBase * (row + 1) - paddingSize * canvasBase / 2, Path.Direction.CW)
        return path
    }

    /**
     * Adds one cell's inner lines to path. Any type without its own branch falls to drawFang and
     * adds nothing.
     */
    private fun drawDash(path: Path, column: Int, row: Int, strokeSize: Float, offset: Float) {
        when (dashType) {
            DashType.TIAN -> drawTian(path, column, row, offset)
            DashType.HUI_TIAN -> drawHuiTian(path, column, row, offset)
            DashType.BIG_HUI_TIAN -> drawDHuiTian(path, column, row, offset)
            DashType.MI -> drawMi(path, column, row, strokeSize, offset)
            DashType.HUI_MI -> drawHuiMi(path, column, row, strokeSize, offset)
            DashType.BIG_HUI_MI -> drawDHuiMi(path, column, row, strokeSize, offset)
            DashType.JING_YUAN -> drawJingYuan(path, column, row, strokeSize, offset)
            DashType.JIU -> drawJiu(path, column, row, offset)
            DashType.HUI -> drawHui(path, column, row)
            DashType.BIG_HUI -> drawDHui(path, column, row)
            DashType.JING -> drawJing(path, column, row, offset)
            DashType.ZHENG_YUAN -> drawZhengYuan(path, column, row, offset)
            DashType.XU_XIAN -> drawXuXian(path, column, row, 4F / 3)
            DashType.HENG_XIAN -> drawHengXian(path, column, row, 4F / 3)
            else -> drawFang(path)
        }
    }

    /**
     * Tian cross, a central square grown by gridSize/16, and four ties from the cell corners to
     * that square.
     */
    private fun drawZhengYuan(path: Path, column: Int, row: Int, offset: Float) {
        val tianPath = drawTian(path, column, row, offset)
        drawRect(tianPath, column, row, gridSize * canvasBase / 16)
        // Tie length on each axis, from the cell's inner corner to the grown square's corner. On
        // the left the square starts at measureSize/4 + padding/2 - gridSize/16 and the tie at
        // padding/2, so the difference is measureSize/4 - gridSize/16.
        val sliceFactor = measureSize * canvasBase / 4 - gridSize * canvasBase / 16

        tianPath.moveTo(widthOffset + measureSize * canvasBase * column + paddingSize * canvasBase / 2, heightOffset + measureSize * canvasBase * row + paddingSize * canvasBase / 2)
        tianPath.lineTo(widthOffset + measureSize * canvasBase * column + paddingSize * canvasBase / 2 + sliceFactor, heightOffset + measureSize * canvasBase * row + paddingSize * canvasBase / 2 + sliceFactor)

        tianPath.moveTo(widthOffset + measureSize * canvasBase * (column + 1) - paddingSize * canvasBase / 2, heightOffset + measureSize * canvasBase * (row + 1) - paddingSize * canvasBase / 2)
        tianPath.lineTo(widthOffset + measureSize * canvasBase * (column + 1) - paddingSize * canvasBase / 2 - sliceFactor, heightOffset + measureSize * canvasBase * (row + 1) - paddingSize * canvasBase / 2 - sliceFactor)

        tianPath.moveTo(widthOffset + measureSize * canvasBase * (column + 1) - paddingSize * canvasBase / 2, heightOffset + measureSize * canvasBase * row + paddingSize * canvasBase / 2)
        tianPath.lineTo(widthOffset + measureSize * canvasBase * (column + 1) - paddingSize * canvasBase / 2 - sliceFactor, heightOffset + measureSize * canvasBase * row + paddingSize * canvasBase / 2 + sliceFactor)

        tianPath.moveTo(widthOffset + measureSize * canvasBase * column + paddingSize * canvasBase / 2, heightOffset + measureSize * canvasBase * (row + 1) - paddingSize * canvasBase / 2)
        tianPath.lineTo(widthOffset + measureSize * canvasBase * column + paddingSize * canvasBase / 2 + sliceFactor, heightOffset + measureSize * canvasBase * (row + 1) - paddingSize * canvasBase / 2 - sliceFactor)
    }

    /**
     * Central square from measureSize/4 + padding/2 to measureSize * 3/4 - padding/2 inside the
     * cell, grown by offset on each side. measureSize 100, padding 20 and offset 0 give 35..65.
     */
    private fun drawRect(path: Path, column: Int, row: Int, offset: Float = 0F): Path {
        path.addRect(widthOffset + measureSize * canvasBase * column + measureSize * canvasBase / 4 + paddingSize * canvasBase / 2 - offset,
                heightOffset + measureSize * canvasBase * row + measureSize * canvasBase / 4 + paddingSize * canvasBase / 2 - offset,
                widthOffset + measureSize * canvasBase * column + measureSize * canvasBase / 4 * 3 - paddingSize * canvasBase / 2 + offset,
                heightOffset + measureSize * canvasBase * row + measureSize * canvasBase / 4 * 3 - paddingSize * canvasBase / 2 + offset,
                Path.Direction.CW)
        return path
    }

    private fun drawFang(path: Path) {
        // Plain square grid: only the outer stroke, no inner lines
        path.isEmpty
    }

    /**
     * Cross through gridSize/2 in both directions.
     */
    private fun drawTian(path: Path, column: Int, row: Int, offset: Float): Path {
        return drawDashLineTopToDown(drawDashLineLeftToRight(path, column, row, 2F), column, row, offset, 2F)
    }

    private fun drawHuiTian(path: Path, column: Int, row: Int, offset: Float): Path {
        return drawRect(drawTian(path, column, row, offset), column, row, 0F)
    }

    /**
     * Same as drawHuiTian, but the square is grown by gridSize/8 on each side.
     */
    private fun drawDHuiTian(path: Path, column: Int, row: Int, offset: Float): Path {
        return drawRect(drawTian(path, column, row, offset), column, row, gridSize * canvasBase / 8)
    }

    /**
     * Both diagonals plus the tian cross.
     */
    private fun drawMi(path: Path, column: Int, row: Int, strokeSize: Float, offset: Float): Path {
        return drawDashLineTopToDown(drawDashLineLeftToRight(drawDashLineRightTopToLeftDown(drawDashLineLeftTopToRightDown(path, column, row, offset, strokeSize), column, row, offset, strokeSize), column, row, 2F), column, row, offset, 2F)
    }

    private fun drawHuiMi(path: Path, column: Int, row: Int, strokeSize: Float, offset: Float): Path {
        return drawRect(drawMi(path, column, row, strokeSize, offset), column, row, 0F)
    }

    private fun drawDHuiMi(path: Path, column: Int, row: Int, strokeSize: Float, offset: Float): Path {
        return drawRect(drawMi(path, column, row, strokeSize, offset), column, row, gridSize * canvasBase / 8)
    }

    /**
     * Lines at gridSize/3 and 2/3 in each direction, dividing the cell into nine parts.
     */
    private fun drawJiu(path: Path, column: Int, row: Int, offset: Float): Path {
        return drawDashLineTopToDown(drawDashLineTopToDown(drawDashLineLeftToRight(drawDashLineLeftToRight(path, column, row, 3F), column, row, 3F / 2), column, row, offset, 3F), column, row, offset, 3F / 2)
    }

    private fun drawHui(path: Path, column: Int, row: Int): Path {
        return drawRect(path, column, row, 0F)
    }

    private fun drawDHui(path: Path, column: Int, row: Int): Path {
        return drawRect(path, column, row, gridSize * canvasBase / 8)
    }

    /**
     * Two lines in each direction at about 0.38 and 0.62 of gridSize.
     */
    private fun drawJing(path: Path, column: Int, row: Int, offset: Float): Path {
        return drawDashLineTopToDown(drawDashLineTopToDown(drawDashLineLeftToRight(drawDashLineLeftToRight(path, column, row, 2.631579F), column, row, 1.6129032F), column, row, offset, 2.631579F), column, row, offset, 1.6129032F)
    }

    /**
     * Jing lines plus a circle with radius 3/4 of (half the cell less strokeSize); measureSize 100
     * and strokeSize 2 give (50 - 2) * 3/4 = 36. The center sits strokeSize/2 right of gridSize/2.
     */
    private fun drawJingYuan(path: Path, column: Int, row: Int, strokeSize: Float, offset: Float) {
        drawJing(path, column, row, offset)
        path.addCircle(widthOffset + measureSize * canvasBase * column + gridSize * canvasBase / 2 + strokeSize / 2 + paddingSize * canvasBase / 2,
                heightOffset + measureSize * canvasBase * row + gridSize * canvasBase / 2 + paddingSize * canvasBase / 2,
                (measureSize * canvasBase / 2 - strokeSize) / 4 * 3, Path.Direction.CW)
    }

    /**
     * One line at 3/4 of gridSize (base 4/3); it is solid because drawContent passes strokePath.
     */
    private fun drawHengXian(path: Path, column: Int, row: Int, base: Float) {
        drawDashLineLeftToRight(path, column, row, base)
    }

    /**
     * Same line as drawHengXian; it is dashed because drawContent passes dashPath.
     */
    private fun drawXuXian(path: Path, column: Int, row: Int, base: Float) {
        drawDashLineLeftToRight(path, column, row, base)

    }
}
