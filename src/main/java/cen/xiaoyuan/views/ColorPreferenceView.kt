/*
 * Paints a round color swatch: a disc filled with bgColor, then a ring of the same radius in white
 * under night mode or black otherwise. Assigning bgColor redraws the view, and night mode is read
 * from the current configuration on each draw.
 */
package cen.xiaoyuan.views

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class ColorPreferenceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val stroke = 4f
    private val paint: Paint = Paint()

    init {
        paint.isAntiAlias = true
        paint.strokeWidth = stroke
    }

    var bgColor: Int = Color.WHITE
        set(color) {
            field = color
            invalidate()
        }

    /**
     * Both circles use radius measuredWidth/2 - 8, e.g. 42 for a 100-px width, so the 4-px ring
     * spans 40 to 44; height never affects the radius. super.draw runs after the circles, so
     * anything View draws there lands on top of them.
     */
    override fun draw(canvas: Canvas) {
        val centerX = measuredWidth / 2.0f
        val centerY = measuredHeight / 2.0f
        var radius = measuredWidth / 2.0f - 2 * stroke
        paint.style = Paint.Style.FILL
        paint.color = bgColor
        canvas.drawCircle(centerX, centerY, radius, paint)

        radius = measuredWidth / 2.0f - 2 * stroke
        paint.style = Paint.Style.STROKE
        paint.color = if (isDarkMode) Color.WHITE else Color.BLACK
        canvas.drawCircle(centerX, centerY, radius, paint)

        super.draw(canvas)
    }

    private val isDarkMode: Boolean
        get() {
            val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            return currentNightMode == Configuration.UI_MODE_NIGHT_YES
        }
}
