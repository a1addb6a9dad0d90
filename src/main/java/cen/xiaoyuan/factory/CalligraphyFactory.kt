/*
 * Abstract base for a paginated calligraphy practice grid. It holds the text, the page state, the
 * grid geometry and the shared Paint objects. Each property setter pushes its value into those
 * paints, recomputes any derived sizes, calls an open hook and then invalidate. Subclasses
 * implement invalidate, may override the hooks, and must set textRowLength and textColumnLength
 * before text can be paginated. Paging changes are reported through pageCallback.
 */
package cen.xiaoyuan.factory

import android.content.Context
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

abstract class CalligraphyFactory(val context: Context) : CoroutineScope {
    override val coroutineContext: CoroutineContext = Dispatchers.IO

    protected var print = false

    var pageNumber = 1
        set(value) {
            // Only pages 1..pageCount are accepted. Out-of-range values are ignored silently, with
            // no callback and no redraw.
            if (value > 0 && value < pageCount + 1) {
                field = value
                pageCallback?.invoke(value, pageCount, false)
                invalidate()
            }
        }
    var pageCount = 1

    var text: String = ""
        set(value) {
            field = value
            totalLen = value.length
            // Pagination is skipped while either grid dimension is still zero, so pageCount keeps
            // its previous value.
            if (textColumnLength * textRowLength != 0) {
                // Number of pages needed to hold the whole text, rounded up
                var count = totalLen / (textColumnLength * textRowLength)
                // Ceiling division. For example, 25 characters on a 4x5 grid give 25/20 = 1, and
                // since 20 < 25 the count becomes 2.
                if (textColumnLength * count * textRowLength < totalLen) count++
                pageCount = count
                // Goes through the pageNumber setter, so the reset is range-checked and reported
                // to the callback.
                if (pageNumber > count) pageNumber = 1
                // Here the third argument is true, while the pageNumber setter passes false.
                pageCallback?.invoke(pageNumber, pageCount, true)
            }
            invalidate()
            textChanged()
        }

    var strokeSize = 1.0F
        set(value) {
            // The stored width is one fifth of the input, but the hook receives the raw input. For
            // example, 5 gives a width of 1, an offset of 0.75 and a dash of 2 on, 1 off.
            field = value / 5
            offset = 3 * field / 4
            strokePaint.strokeWidth = field
            dashPaint.strokeWidth = field
            copyPaint.strokeWidth = field
            dashPaint.pathEffect = DashPathEffect(floatArrayOf(2 * field, field), 0F)
            strokeSizeChanged(value)
            invalidate()
        }
    /**
     * This default uses the same rounding formula as the dp extensions. Initializers bypass
     * setters, so measureSize and textStrokeSize stay 0 until gridSize or paddingSize is assigned.
     */
    var gridSize: Float = (context.resources.displayMetrics.density * 60) + 0.5F
        set(value) {
            field = value
            measureSize = paddingSize + value
            // Glyphs take two thirds of a cell, for example 60 for a 90px grid. Assigning through
            // the setter updates both text paints.
            textStrokeSize = value / 3 * 2
            gridSizeChanged(value)
            invalidate()
        }
    var paddingSize: Float = (context.resources.displayMetrics.density * 4) + 0.5F
        set(value) {
            field = value
            measureSize = value + gridSize
            invalidate()
        }
    var textTypeface: Typeface = Typeface.DEFAULT
        set(value) {
            field = value
            copyPaint.typeface = value
            textPaint.typeface = value
            invalidate()
        }
    var textCopyAlpha = 64
        set(value) {
            field = value
            // Keeps the RGB of textColor and replaces only the alpha, so the copy text is a faded
            // version of the main text.
            copyPaint.color = Color.argb(
                value,
                textColor shr 16 and 0xff,
                textColor shr 8 and 0xff,
                textColor and 0xff
            )
            textCopyAlphaChanged(value)
            invalidate()
        }
    var textColor = Color.BLACK
        set(value) {
            field = value
            textPaint.color = value
            // Rebuilds the copy colour with the current textCopyAlpha, so both colour setters stay
            // consistent whichever is called last.
            copyPaint.color = Color.argb(
                textCopyAlpha,
                value shr 16 and 0xff,
                value shr 8 and 0xff,
                value and 0xff
            )
            textColorChanged(value)
            invalidate()
        }
    var canvasColor = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }
    var strokeColor = 0x35000000
        set(value) {
            field = value
            dashPaint.color = value
            strokePaint.color = value
            strokeColorChanged(value)
            invalidate()
        }

    protected var canvasBase = 1.0F

    protected val strokePath = Path()
    protected val dashPath = Path()
    /**
     * The paints start with Android defaults. Width, colour and size only reach them once the
     * matching property is assigned.
     */
    protected val dashPaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    protected val copyPaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    protected val textPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    protected val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    var pdfEmptyPageCount = 1

    var measuredHeight = 1
    var measuredWidth = 1
    protected var textRowLength = 0
    protected var textColumnLength = 0
    protected var totalLen = 0
    protected var offset = 0F
    protected var textStrokeSize = 0F
        set(value) {
            field = value
            copyPaint.textSize = value
            textPaint.textSize = value
            textStrokeSizeChanged(value)
            invalidate()
        }
    protected var measureSize = 0F
    protected var heightOffset = 0F
    protected var widthOffset = 0F
    /**
     * Receives the current page, the page count and a flag that is true only when text changed.
     */
    var pageCallback: ((pageNumber: Int, pageCount: Int, print: Boolean) -> Unit)? = null

    private val Float.dp: Float
        get() = this * context.resources.displayMetrics.density + 0.5F

    private val Int.dp: Float
        get() = this * context.resources.displayMetrics.density + 0.5F

    open fun gridSizeChanged(value: Float) {}

    /**
     * Every setter calls this with fromUser left as false.
     */
    abstract fun invalidate(fromUser: Boolean = false)

    open fun strokeColorChanged(value: Int) {}

    open fun strokeSizeChanged(value: Float) {}

    open fun textChanged() {}

    open fun textColorChanged(value: Int) {}

    open fun textCopyAlphaChanged(value: Int) {}

    open fun textStrokeSizeChanged(value: Float) {}
}
