/*
 * Draws a selectable tile that previews one writing-grid pattern, chosen with setGridType, and
 * overlays a check mark when the inherited checked state is set. onDraw hands off to drawGrid,
 * which draws a solid outer frame and then dispatches on dashType to helpers. The helpers build
 * richer patterns by stacking simpler ones: MI is TIAN plus both diagonals, and HUI_TIAN is TIAN
 * plus an inset square. Each helper places its lines from measuredWidth and measuredHeight, inset
 * by gridStrokeWidth, and draws guides dashed. Both colors are read from the theme once, at
 * construction.
 */
package cen.xiaoyuan.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import androidx.transition.R
import kotlin.math.sqrt

class GridSwitchView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CheckableView(context, attrs, defStyleAttr) {
    private var dashType: DashType = DashType.TIAN
    /**
     * Resolved once when the view is built. These two must stay declared above the paints, because
     * Kotlin initializes properties in declaration order and the paints read them.
     */
    private val gridColor = getThemeColor(R.attr.colorControlNormal)
    private val checkedColor = getThemeColor(R.attr.colorPrimary)
    /**
     * Check-mark path, built lazily on the first checked draw and reused afterwards, so it keeps
     * the size measured at that moment.
     */
    private var path: Path? = null

    fun setGridType(type: DashType) {
        dashType = type
        invalidate()
    }

    /**
     * Declared above the paints that read it; moved below them, the paints would get a width of 0.
     */
    private val gridStrokeWidth = 4f

    private val paint: Paint = Paint().apply {
        color = gridColor
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeWidth = gridStrokeWidth
    }

    private val textPaint: Paint = Paint().apply {
        color = gridColor
        style = Paint.Style.FILL
        isAntiAlias = true
        strokeWidth = gridStrokeWidth
    }

    /**
     * 0 means not yet computed. It is set from the width on the first NONE draw and kept
     * afterwards.
     */
    private var noneTextSize = 0f

    private val checkedPaint: Paint = Paint().apply {
        color = checkedColor
        style = Paint.Style.STROKE
        strokeWidth = 2 * gridStrokeWidth
        isAntiAlias = true
    }

    private val dashPaint: Paint = Paint().apply {
        color = gridColor
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeWidth = gridStrokeWidth
        // Dashes are 8 px long with 4-px gaps.
        pathEffect = DashPathEffect(floatArrayOf(2 * gridStrokeWidth, gridStrokeWidth), 0f)
    }

    override fun onDraw(canvas: Canvas) {
        drawGrid(canvas)
    }

    /**
     * Only HENG_XIAN and XU_XIAN skip the frame, and FANG draws nothing beyond it. The check mark
     * is drawn last, so it sits above the grid.
     */
    private fun drawGrid(canvas: Canvas) {
        // 方是默认没有底纹的，所以不处理
        // 如果没有辅助线，也是不处理
        if (dashType != DashType.XU_XIAN && dashType != DashType.HENG_XIAN) {
            // 画外框
            drawRectAny(canvas, 0f, isDash = false)
        }
        when (dashType) {
            DashType.TIAN -> drawTian(canvas)
            DashType.HUI_TIAN -> drawHuiTian(canvas)
            DashType.BIG_HUI_TIAN -> drawDHuiTian(canvas)
            DashType.MI -> drawMi(canvas)
            DashType.HUI_MI -> drawHuiMi(canvas)
            DashType.BIG_HUI_MI -> drawDHuiMi(canvas)
            DashType.FANG -> {}
            DashType.JING -> drawJing(canvas)
            DashType.JING_YUAN -> drawJingYuan(canvas)
            DashType.ZHENG_YUAN -> drawZhengYuan(canvas)
            DashType.HUI -> drawHui(canvas)
            DashType.BIG_HUI -> drawDHui(canvas)
            DashType.JIU -> drawJiu(canvas)
            DashType.HENG_XIAN -> drawHengXian(canvas)
            DashType.XU_XIAN -> drawXuXian(canvas)
            else -> {
                // Only NONE reaches this branch. For a 100-px square, the text size is 50 and the
                // character is drawn at x 25 with its baseline at y 50 + 12.5 + 4 = 66.5.
                if (noneTextSize == 0f) {
                    noneTextSize = measuredWidth / 2.0f
                    textPaint.textSize = noneTextSize
                }
                canvas.drawText(
                    "无",
                    measuredWidth / 2.0f - noneTextSize / 2.0f,
                    measuredHeight / 2.0f + noneTextSize / 4.0f + gridStrokeWidth,
                    textPaint
                )
            }
        }
        if (isChecked) {
            check(canvas)
        }
    }

    /**
     * For a 100×100 view the path runs from (25, 50) down to (45, 70) and then up to (75, 25). It
     * is stroked at twice the grid width.
     */
    private fun check(canvas: Canvas) {
        // オブジェクトを生成する
        if (path == null) {
            path = Path().apply {
                moveTo(1 * measuredWidth / 4.0f, 2 * measuredHeight / 4.0f)
                lineTo(
                    1 * measuredWidth / 4.0f + (measuredWidth / 2.0f) / 5.0f * 2.0f,
                    2 * measuredHeight / 4.0f + (measuredHeight / 2.0f) / 5.0f * 2.0f
                )
                lineTo(3 * measuredWidth / 4.0f, 1 * measuredHeight / 4.0f)
            }
        }
        canvas.drawPath(path!!, checkedPaint)
    }

    // 井
    private fun drawJing(canvas: Canvas): Canvas {
        // The lines sit at 38% and 62% of the inner span. For height 100 they fall at y = 4 +
        // 36.48 = 40.48 and 4 + 59.52 = 63.52.
        drawLineLeftToRight(canvas, (measuredHeight - gridStrokeWidth) / 100f * 38f)
        drawLineLeftToRight(canvas, (measuredHeight - gridStrokeWidth) / 100f * 62f)
        drawLineTopToDown(canvas, (measuredWidth - gridStrokeWidth) / 100f * 38f)
        drawLineTopToDown(canvas, (measuredWidth - gridStrokeWidth) / 100f * 62f)
        return canvas
    }

    // 井圆
    private fun drawJingYuan(canvas: Canvas): Canvas {
        drawJing(canvas)
        // Dashed circle centered in the view, with a radius of four-fifths of (half the width
        // minus one stroke): 36.8 for width 100.
        drawCircleAny(canvas, (measuredWidth / 2.0f - gridStrokeWidth) / 5.0f * 4.0f)
        return canvas
    }

    // 四角的斜线
    private fun drawZheng(canvas: Canvas): Canvas {
        // Length is a quarter of the diagonal of the stroke-inset square, less one stroke: width
        // 100 gives sqrt(2·92²)/4 - 4 ≈ 28.5. That value is used directly as a coordinate, so each
        // dashed stub runs from a corner inset by 4 to about 28.5 from that corner on both axes.
        val length = sqrt(2.0 * ((measuredWidth - 2 * gridStrokeWidth) * (measuredWidth - 2 * gridStrokeWidth)))
            .toFloat() / 4.0f - gridStrokeWidth
        canvas.drawLine(
            gridStrokeWidth,
            gridStrokeWidth,
            length,
            length,
            dashPaint
        )
        canvas.drawLine(
            1 * measuredWidth - gridStrokeWidth,
            gridStrokeWidth,
            1 * measuredWidth - length,
            length,
            dashPaint
        )
        canvas.drawLine(
            1 * measuredWidth - gridStrokeWidth,
            1 * measuredHeight - gridStrokeWidth,
            1 * measuredWidth - length,
            1 * measuredHeight - length,
            dashPaint
        )
        canvas.drawLine(
            gridStrokeWidth,
            1 * measuredHeight - gridStrokeWidth,
            length,
            1 * measuredHeight - length,
            dashPaint
        )
        return canvas
    }

    // 回
    private fun drawHui(canvas: Canvas): Canvas {
        // Dashed square inset by a quarter of the width plus the stroke on every side: 29 to 71
        // for a 100-px view.
        return drawRectAny(canvas, 1 * measuredWidth / 4f)
    }

    // 大回
    private fun drawDHui(canvas: Canvas): Canvas {
        // Same square with an eighth-width inset: 16.5 to 83.5 for 100 px.
        return drawRectAny(canvas, 1 * measuredWidth / 8f)
    }

    // 九宫
    private fun drawJiu(canvas: Canvas): Canvas {
        // Lines at thirds of the inner span: for 100 px, at 4 + 32 = 36 and 4 + 64 = 68.
        drawLineLeftToRight(canvas, (measuredHeight - gridStrokeWidth) / 3f)
        drawLineLeftToRight(canvas, 2 * (measuredHeight - gridStrokeWidth) / 3f)
        drawLineTopToDown(canvas, (measuredWidth - gridStrokeWidth) / 3f)
        drawLineTopToDown(canvas, 2 * (measuredWidth - gridStrokeWidth) / 3f)
        return canvas
    }

    // 米
    private fun drawMi(canvas: Canvas): Canvas {
        drawTian(canvas)
        drawLineLeftTopToRightDown(canvas)
        drawRightTopToLeftDown(canvas)
        return canvas
    }

    // 米回
    private fun drawHuiMi(canvas: Canvas): Canvas {
        drawHuiTian(canvas)
        drawLineLeftTopToRightDown(canvas)
        drawRightTopToLeftDown(canvas)
        return canvas
    }

    // 大米回
    private fun drawDHuiMi(canvas: Canvas): Canvas {
        drawDHuiTian(canvas)
        drawLineLeftTopToRightDown(canvas)
        drawRightTopToLeftDown(canvas)
        return canvas
    }

    // 田
    private fun drawTian(canvas: Canvas): Canvas {
        // Offset is half of (size minus one stroke), so for 100 px the cross sits at 52 on both
        // axes.
        drawLineLeftToRight(canvas, (measuredHeight - gridStrokeWidth) / 2f)
        drawLineTopToDown(canvas, (measuredWidth - gridStrokeWidth) / 2f)
        return canvas
    }

    // 回田
    private fun drawHuiTian(canvas: Canvas): Canvas {
        drawTian(canvas)
        drawRectAny(canvas, 1 * measuredWidth / 4f)
        return canvas
    }

    // 大回田
    private fun drawDHuiTian(canvas: Canvas): Canvas {
        drawTian(canvas)
        drawRectAny(canvas, 1 * measuredWidth / 8f)
        return canvas
    }

    // 正圆
    private fun drawZhengYuan(canvas: Canvas): Canvas {
        // Draws the inset square, the center cross and the four corner stubs from drawZheng; no
        // circle is drawn.
        drawHuiTian(canvas)
        drawZheng(canvas)
        return canvas
    }

    // 虚线
    private fun drawXuXian(canvas: Canvas): Canvas {
        // Offset 92 puts this dashed line at y 96 for height 100, where the skipped frame's bottom
        // edge would be. HENG_XIAN draws the same line solid.
        return drawLineLeftToRight(canvas, measuredHeight - 2 * gridStrokeWidth)
    }

    // 横线
    private fun drawHengXian(canvas: Canvas): Canvas {
        return drawSolidLineLeftToRight(canvas, measuredHeight - 2 * gridStrokeWidth)
    }


    /**
     * inset moves all four sides in, on top of the stroke width. The default isDash draws dashed. Only
     * the outer frame passes false to get the solid paint.
     */
    private fun drawRectAny(canvas: Canvas, inset: Float, isDash: Boolean = true): Canvas {
        canvas.drawRect(
            gridStrokeWidth + inset,
            gridStrokeWidth + inset,
            measuredWidth - gridStrokeWidth - inset,
            measuredHeight - gridStrokeWidth - inset,
            if (isDash) {
                dashPaint
            } else {
                paint
            }
        )
        return canvas
    }

    private fun drawCircleAny(canvas: Canvas, radius: Float): Canvas {
        canvas.drawCircle(
            measuredWidth / 2.0f,
            measuredHeight / 2.0f,
            radius,
            dashPaint
        )
        return canvas
    }

    /**
     * Runs between the stroke-inset corners, from (4, 4) to (width - 4, height - 4); the next
     * method draws the mirror.
     */
    private fun drawLineLeftTopToRightDown(canvas: Canvas): Canvas {
        canvas.drawLine(
            gridStrokeWidth,
            gridStrokeWidth,
            measuredWidth.toFloat() - gridStrokeWidth,
            measuredHeight.toFloat() - gridStrokeWidth,
            dashPaint
        )
        return canvas
    }

    private fun drawRightTopToLeftDown(canvas: Canvas): Canvas {
        canvas.drawLine(
            measuredWidth.toFloat() - gridStrokeWidth,
            gridStrokeWidth,
            gridStrokeWidth,
            measuredHeight.toFloat() - gridStrokeWidth,
            dashPaint
        )
        return canvas
    }

    /**
     * offset is measured from the stroke-inset edge, so the drawn y is gridStrokeWidth + offset.
     */
    private fun drawLineLeftToRight(canvas: Canvas, offset: Float): Canvas {
        canvas.drawLine(
            gridStrokeWidth,
            gridStrokeWidth + offset,
            measuredWidth.toFloat() - gridStrokeWidth,
            gridStrokeWidth + offset,
            dashPaint
        )
        return canvas
    }

    private fun drawSolidLineLeftToRight(canvas: Canvas, offset: Float): Canvas {
        canvas.drawLine(
            gridStrokeWidth,
            gridStrokeWidth + offset,
            measuredWidth.toFloat() - gridStrokeWidth,
            gridStrokeWidth + offset,
            paint
        )
        return canvas
    }

    /**
     * Vertical counterpart of drawLineLeftToRight: offset is added to the stroke inset on x.
     */
    private fun drawLineTopToDown(canvas: Canvas, offset: Float): Canvas {
        canvas.drawLine(
            gridStrokeWidth + offset,
            gridStrokeWidth,
            gridStrokeWidth + offset,
            measuredHeight.toFloat() - gridStrokeWidth,
            dashPaint
        )
        return canvas
    }

    /**
     * resolveSize uses the spec size under EXACTLY, the suggested minimum under UNSPECIFIED, and
     * the smaller of the two under AT_MOST. So wrap_content with no minimum size or background
     * gives 0.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = resolveSize(suggestedMinimumWidth, widthMeasureSpec)
        val heightSize = resolveSize(suggestedMinimumHeight, heightMeasureSpec)
        setMeasuredDimension(widthSize, heightSize)
    }

    /**
     * Reads one theme attribute into a TypedArray and falls back to Color.BLUE when the attribute
     * is not set. The array is recycled before returning.
     */
    private fun getThemeColor(attr: Int): Int {
        val resolvedAttr = TypedValue()
        val typedArray: TypedArray =
            context.obtainStyledAttributes(resolvedAttr.data, intArrayOf(attr))
        val color = typedArray.getColor(0, Color.BLUE)
        typedArray.recycle()
        return color
    }
}
