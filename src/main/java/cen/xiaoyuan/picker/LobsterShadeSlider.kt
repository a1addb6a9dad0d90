/*
 * A horizontal bar that shows and sets the shade of a Chain's current position. The chain
 * registers with it through onColorChanged, and every chain change redraws the bar. A touch or
 * drag maps x to a shade index and calls chain.setShade. That notifies every decorator, this one
 * included, so the bar redraws through the same onColorChanged path. With no chain, or a position
 * with no shades, the bar shows the scheme image and no pointer.
 */
package cen.xiaoyuan.picker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import cen.xiaoyuan.R
import kotlin.math.ceil

/**
 * A bar of the shades of the chain's current position, with a pointer on the current shade.
 * Until a chain reports to it, the bar shows its scheme image.
 */
class LobsterShadeSlider @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), ColorDecorator {
    /**
     * Stays null until the first onColorChanged, which a picker sends from addDecorator. Touches
     * are refused until then.
     */
    private var chain: Chain? = null
    /**
     * The last color the chain reported. It fills the pointer.
     */
    private var color = Color.BLACK
    private var dragging = false

    /**
     * The preferred bar length. Only onMeasure reads it.
     */
    private val length: Float
    private val pointerRadius: Float
    private val shadowRadius: Float
    private val thickness: Float
    /**
     * Null if the resource does not decode. The bar is then left empty while there is no chain.
     */
    private val scheme: Bitmap?

    private val track = RectF()
    private val clip = Path()
    /**
     * Bitmap filtering smooths the scheme image as it is stretched into the track.
     */
    private val barPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val pointer: PointerPaint

    init {
        // The first attribute set holds the attributes shared by sliders. The second holds the
        // scheme for this slider alone.
        var a = context.obtainStyledAttributes(attrs, R.styleable.LobsterSlider, defStyleAttr, 0)
        length = a.getDimension(R.styleable.LobsterSlider_color_slider_length,
            resources.getDimension(R.dimen.color_slider_length))
        pointerRadius = a.getDimension(R.styleable.LobsterSlider_color_slider_pointer_radius,
            resources.getDimension(R.dimen.color_slider_pointer_radius))
        shadowRadius = a.getDimension(R.styleable.LobsterSlider_color_slider_pointer_shadow_radius,
            resources.getDimension(R.dimen.color_slider_pointer_shadow_radius))
        thickness = a.getDimension(R.styleable.LobsterSlider_color_slider_thickness,
            resources.getDimension(R.dimen.color_slider_thickness))
        a.recycle()
        a = context.obtainStyledAttributes(attrs, R.styleable.LobsterShadeSlider, defStyleAttr, 0)
        val schemeId = a.getResourceId(R.styleable.LobsterShadeSlider_color_slider_scheme,
            R.drawable.default_shader_pallete)
        a.recycle()

        // With inScaled off, the image keeps its pixel size whatever the screen density.
        scheme = BitmapFactory.decodeResource(resources, schemeId, BitmapFactory.Options().apply { inScaled = false })
        pointer = PointerPaint(pointerRadius, shadowRadius,
            ContextCompat.getColor(context, R.color.lobsterpicker_pointer_shadow))
        // Shadow layers on shapes are drawn only in software before API 28.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun onColorChanged(chain: Chain, color: Int) {
        // The slider follows whichever chain reported last.
        this.chain = chain
        this.color = color
        invalidate()
    }

    /** Room kept at each end and above and below the bar for the pointer and its shadow. */
    private val inset: Float
        get() = pointerRadius + shadowRadius

    private fun layoutTrack() {
        val centreY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        // Both ends are inset, so the pointer on the first or last shade still fits. Example:
        // width 300, no padding, inset 14 gives a track from 14 to 286.
        track.set(paddingLeft + inset, centreY - thickness / 2, width - paddingRight - inset, centreY + thickness / 2)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for length plus room for the pointer at both ends, and exactly the pointer's
        // height.
        setMeasuredDimension(
            resolveSize(ceil(length + 2 * inset).toInt() + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(ceil(2 * inset).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The track is recomputed on every draw, so it always matches the current size and
        // padding.
        layoutTrack()
        // A view too narrow for the insets draws nothing, the pointer included.
        if (track.width() <= 0) return
        clip.reset()
        // A corner radius of thickness/2 gives the bar round ends.
        clip.addRoundRect(track, thickness / 2, thickness / 2, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        val chain = chain
        val position = chain?.getAdapterPosition() ?: 0
        val shades = chain?.getAdapter()?.shades(position) ?: 0
        if (chain != null && shades > 0) {
            // The shades split the track into equal segments. Example: a track 300 wide with 10
            // shades gives steps of 30.
            val step = track.width() / shades
            for (shade in 0 until shades) {
                barPaint.color = chain.getAdapter().color(position, shade)
                val left = track.left + shade * step
                canvas.drawRect(left, track.top, left + step, track.bottom, barPaint)
            }
        } else if (scheme != null) {
            canvas.drawBitmap(scheme, null, track, barPaint)
        }
        canvas.restore()

        if (chain != null && shades > 0) {
            // The pointer sits at the middle of the current shade's segment. Example: shade 2 of
            // 10 on a track 300 wide lies at left + 75.
            val x = track.left + (chain.getShadePosition() + 0.5f) * track.width() / shades
            val y = track.centerY()
            pointer.draw(canvas, x, y, color)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no chain the gesture is not consumed, so it goes to other views.
        val chain = chain ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                // Keeps the scroll view from taking over a drag along the bar.
                parent?.requestDisallowInterceptTouchEvent(true)
                pick(chain, event.x)
            }
            MotionEvent.ACTION_MOVE -> if (dragging) pick(chain, event.x)
            MotionEvent.ACTION_UP -> {
                // performClick fires only for a gesture that went down on this view.
                if (dragging) {
                    pick(chain, event.x)
                    performClick()
                }
                dragging = false
            }
            MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private fun pick(chain: Chain, x: Float) {
        // Reads the shade count live, because the chain's position may have changed since the last
        // draw.
        val shades = chain.getAdapter().shades(chain.getAdapterPosition())
        layoutTrack()
        if (shades <= 0 || track.width() <= 0) return
        // Example: track left 14, width 300, 10 shades, x = 109 gives 95/300*10 = 3.17, so shade
        // 3. A touch left or right of the track clamps to the first or last shade.
        val shade = ((x - track.left) / track.width() * shades).toInt().coerceIn(0, shades - 1)
        // The chain skips a shade it already shows.
        chain.setShade(shade)
    }
}
