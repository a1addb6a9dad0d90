/*
 * Paints the round pointer shared by the wheel and the slider. Both paints are set up once, and
 * draw() only swaps the fill color before drawing the disc and then the rim.
 */
package cen.xiaoyuan.picker

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * The round pointer of the wheel and of the slider: a disc in the picked colour with a shadow and a
 * white rim. Its view must draw in software for the shadow before API 28.
 */
internal class PointerPaint(private val radius: Float, shadowRadius: Float, shadowColor: Int) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The shadow is offset downward by half its blur radius.
        setShadowLayer(shadowRadius, 0f, shadowRadius / 2, shadowColor)
    }
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = radius / 6
    }

    fun draw(canvas: Canvas, x: Float, y: Float, color: Int) {
        fill.color = color
        canvas.drawCircle(x, y, radius, fill)
        // The rim is inset by half its stroke, so its outer edge meets the disc's edge. Example:
        // radius 12 gives a stroke of 2 drawn at radius 11, covering 11 to 13.
        canvas.drawCircle(x, y, radius - rim.strokeWidth / 2, rim)
    }
}
