/*
 * A color wheel that stores its selection as an adapter position (hue), a shade index and an
 * optional exact color set from outside. Touching the ring picks a position by its angle.
 * Decorators such as the shade slider change the selection through the Chain calls setShade and
 * setColor. The color setter finds the nearest adapter entry by weighted RGBA distance. Every
 * change ends in changed(), which redraws and pushes the resulting color to each decorator except
 * the one that caused it.
 */
package cen.xiaoyuan.picker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import cen.xiaoyuan.R
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * A ring with one arc per adapter position and a pointer on the selected one. The centre shows
 * the current color; with history enabled its left half shows the history color instead.
 */
class LobsterPicker @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Chain {
    /**
     * Decorators are notified in the order they were added. One added twice is notified twice.
     */
    private val decorators = ArrayList<ColorDecorator>()
    private val colorAdapter: ColorAdapter
    /**
     * Only select() and pick() write this, and both keep it below colorAdapter.size().
     */
    private var hue = 0
    /**
     * setShade clamps this to hue's shade count. pick() carries it over to a new position through
     * shadeOf().
     */
    private var shadeIndex = 0

    /**
     * A color set from outside that no position and shade hold exactly. It stays shown until the
     * user picks a position or shade.
     */
    private var exactColor: Int? = null
    private var historyEnabled: Boolean
    /**
     * Fills the left half of the centre and becomes the color when a press on that half is
     * released there.
     */
    private var historyColor = Color.BLACK

    private val historyRadius: Float
    private val pointerRadius: Float
    private val shadowRadius: Float
    private val wheelRadius: Float
    private val thickness: Float

    /** Below 1 when the view got less room than the wheel asks for. */
    private var wheelScale = 1f
    /**
     * True only for a gesture that went down on the ring. Moves then keep picking by angle.
     */
    private var dragging = false
    /**
     * True only for a gesture that went down on the left half of the centre while history is on.
     */
    private var pressingHistory = false

    private val oval = RectF()
    private val pointer: PointerPaint
    /**
     * The arcs are stroked, so each one is a band thickness wide, centred on wheelRadius.
     */
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.LobsterPicker, defStyleAttr, 0)
        historyEnabled = a.getBoolean(R.styleable.LobsterPicker_color_history_enabled, false)
        historyRadius = a.getDimension(R.styleable.LobsterPicker_color_history_radius,
            resources.getDimension(R.dimen.color_history_radius))
        pointerRadius = a.getDimension(R.styleable.LobsterPicker_color_wheel_pointer_radius,
            resources.getDimension(R.dimen.color_wheel_pointer_radius))
        shadowRadius = a.getDimension(R.styleable.LobsterPicker_color_wheel_pointer_shadow_radius,
            resources.getDimension(R.dimen.color_wheel_pointer_shadow_radius))
        wheelRadius = a.getDimension(R.styleable.LobsterPicker_color_wheel_radius,
            resources.getDimension(R.dimen.color_wheel_radius))
        thickness = a.getDimension(R.styleable.LobsterPicker_color_wheel_thickness,
            resources.getDimension(R.dimen.color_wheel_thickness))
        val shadowColor = a.getColor(R.styleable.LobsterPicker_color_wheel_pointer_shadow,
            ContextCompat.getColor(context, R.color.lobsterpicker_pointer_shadow))
        // Without the attribute, the wheel falls back to default_pallete.
        val scheme = a.getResourceId(R.styleable.LobsterPicker_color_wheel_scheme, R.drawable.default_pallete)
        a.recycle()

        // A scheme resource that does not decode as a bitmap makes the constructor throw.
        colorAdapter = BitmapColorAdapter(resources, scheme)
        ringPaint.strokeWidth = thickness
        pointer = PointerPaint(pointerRadius, shadowRadius, shadowColor)
        // Shadow layers on shapes are drawn only in software before API 28.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Setting picks the closest position and shade; when none holds the color exactly, that
     * color is still the one shown and returned until the user picks another.
     */
    var color: Int
        get() = exactColor ?: colorAdapter.color(hue, shadeIndex)
        set(value) {
            select(value)
            // The caller is null, so every decorator hears about the change, unlike with
            // setColor(caller, …).
            changed(null)
        }

    fun setColorHistoryEnabled(enabled: Boolean) {
        historyEnabled = enabled
        invalidate()
    }

    fun setHistory(color: Int) {
        historyColor = color
        invalidate()
    }

    /**
     * The decorator is told the current color at once.
     */
    fun addDecorator(decorator: ColorDecorator) {
        decorators.add(decorator)
        // A slider added here gets the chain and color at once, before any change happens.
        decorator.onColorChanged(this, color)
    }

    override fun getAdapter(): ColorAdapter = colorAdapter

    override fun getAdapterPosition(): Int = hue

    override fun getShadePosition(): Int = shadeIndex

    override fun setShade(position: Int) {
        // Example: if hue has 8 shades, setShade(10) gives 7 and setShade(-1) gives 0.
        val shade = position.coerceIn(0, colorAdapter.shades(hue) - 1)
        // While exactColor is set, the same index still goes through: it clears the exact color,
        // so the shown color snaps to the adapter entry.
        if (shade == shadeIndex && exactColor == null) return
        shadeIndex = shade
        exactColor = null
        changed(null)
    }

    override fun setColor(caller: ColorDecorator, color: Int) {
        select(color)
        // Passing the caller means the decorator that set the color is not told about its own
        // change.
        changed(caller)
    }

    private fun select(color: Int) {
        // Starting at MAX_VALUE makes the first entry always win at first. The strict < keeps the
        // earliest of equal matches, lowest position first and then lowest shade. With an empty
        // adapter, hue and shadeIndex keep their old values.
        var best = Int.MAX_VALUE
        for (position in 0 until colorAdapter.size()) {
            for (shade in 0 until colorAdapter.shades(position)) {
                val distance = distance(colorAdapter.color(position, shade), color)
                if (distance < best) {
                    best = distance
                    hue = position
                    shadeIndex = shade
                }
            }
        }
        // A zero-distance hit clears exactColor. Any other match keeps the requested color, which
        // the getter then returns instead of the adapter entry.
        exactColor = if (colorAdapter.color(hue, shadeIndex) == color) null else color
    }

    /**
     * Redraws and tells every decorator but the one that caused the change.
     */
    private fun changed(caller: ColorDecorator?) {
        invalidate()
        // The color is read once, so every decorator gets the same value even if one of them
        // changes the selection while being notified.
        val current = color
        for (decorator in decorators) {
            if (decorator !== caller) decorator.onColorChanged(this, current)
        }
    }

    /** Room the wheel needs from its centre, pointer and shadow included. */
    private val reach: Float
        get() = wheelRadius + thickness / 2 + pointerRadius + shadowRadius

    /**
     * Capping at wheelRadius - pointerRadius keeps the centre disc clear of the pointer. Example:
     * historyRadius 40, wheelRadius 60, pointerRadius 12 gives 40. With wheelRadius 48 it gives
     * 36.
     */
    private val centreRadius: Float
        get() = min(historyRadius, wheelRadius - pointerRadius)

    /**
     * The centre of the area inside the padding.
     */
    private val centreX: Float
        get() = paddingLeft + (width - paddingLeft - paddingRight) / 2f

    private val centreY: Float
        get() = paddingTop + (height - paddingTop - paddingBottom) / 2f

    /**
     * Example with 12 positions: position 0 sits at -90°, which is the top because canvas y grows
     * downward. Position 3 sits at 0°, on the right.
     */
    private fun angleOf(position: Int): Float = 360f * position / colorAdapter.size() - 90f

    /**
     * Clamps the current shade for a position that has fewer shades than the current one.
     */
    private fun shadeOf(position: Int): Int = min(shadeIndex, colorAdapter.shades(position) - 1)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example: a reach of 100.4 asks for 201 px plus padding. resolveSize then applies the
        // parent's EXACTLY or AT_MOST limit.
        val size = ceil(2 * reach).toInt()
        setMeasuredDimension(
            resolveSize(size + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(size + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val room = min(w - paddingLeft - paddingRight, h - paddingTop - paddingBottom) / 2f
        // The scale only ever shrinks the wheel. Example: reach 100 and room 80 give 0.8. Zero or
        // negative room keeps 1, which avoids a zero or negative scale.
        wheelScale = if (room > 0) min(1f, room / reach) else 1f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.translate(centreX, centreY)
        // Translate first and then scale, so everything below draws in unscaled units around the
        // origin.
        canvas.scale(wheelScale, wheelScale)

        val count = colorAdapter.size()
        // With zero positions the loop below draws nothing, so the division by zero does no harm
        // here.
        val sweep = 360f / count
        oval.set(-wheelRadius, -wheelRadius, wheelRadius, wheelRadius)
        for (position in 0 until count) {
            ringPaint.color = colorAdapter.color(position, shadeOf(position))
            // The slight overlap hides anti-aliasing seams between arcs.
            canvas.drawArc(oval, angleOf(position) - sweep / 2, sweep + 0.5f, false, ringPaint)
        }

        val current = color
        val radius = centreRadius
        oval.set(-radius, -radius, radius, radius)
        if (historyEnabled) {
            fillPaint.color = historyColor
            // Starting at 90° (bottom) and sweeping 180° clockwise covers the left half. The next
            // arc, from -90° to 90°, covers the right half. This matches the dx < 0 test in
            // onTouchEvent.
            canvas.drawArc(oval, 90f, 180f, true, fillPaint)
            fillPaint.color = current
            canvas.drawArc(oval, -90f, 180f, true, fillPaint)
        } else {
            fillPaint.color = current
            canvas.drawCircle(0f, 0f, radius, fillPaint)
        }

        // The pointer sits on the ring's centre line at the angle of the selected position, filled
        // with the current color, including an exact one.
        val angle = Math.toRadians(angleOf(hue).toDouble())
        val x = wheelRadius * cos(angle).toFloat()
        val y = wheelRadius * sin(angle).toFloat()
        pointer.draw(canvas, x, y, current)
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Offsets from the centre, in the unscaled units the wheel is drawn in.
        val dx = (event.x - centreX) / wheelScale
        val dy = (event.y - centreY) / wheelScale
        val distance = hypot(dx, dy)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The hit band reaches thickness/2 + pointerRadius on each side of wheelRadius.
                // Example: wheelRadius 100, thickness 20, pointerRadius 12 gives distances 78 to
                // 122.
                dragging = abs(distance - wheelRadius) <= thickness / 2 + pointerRadius
                // Only the left half of the centre counts, matching the half that shows the
                // history color.
                pressingHistory = !dragging && historyEnabled && distance <= centreRadius && dx < 0
                // Returning false means the view gets no further events of this gesture.
                if (!dragging && !pressingHistory) return false
                // Keeps the scroll view from taking over a drag along the ring.
                parent?.requestDisallowInterceptTouchEvent(true)
                if (dragging) pick(dx, dy)
            }
            MotionEvent.ACTION_MOVE -> if (dragging) pick(dx, dy)
            MotionEvent.ACTION_UP -> {
                // The release must still be on the history half. Assigning through the setter
                // notifies every decorator.
                if (pressingHistory && distance <= centreRadius && dx < 0) color = historyColor
                dragging = false
                pressingHistory = false
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                pressingHistory = false
            }
        }
        // Returning true keeps this view receiving the rest of any gesture it accepted.
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    /**
     * Selects the position nearest to the angle of the touch, keeping the shade where it can.
     */
    private fun pick(dx: Float, dy: Float) {
        val count = colorAdapter.size()
        // Without this guard, an empty adapter would divide by zero below.
        if (count == 0) return
        val sweep = 360f / count
        // Degrees clockwise from the top, where position 0 sits.
        val degrees = (Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() + 450f) % 360f
        // Adding half a sweep rounds to the nearest position. Example with 12 positions: a touch
        // on the right gives atan2 0°, plus 450 mod 360 makes 90, and (90+15)/30 gives position 3.
        // At 350°, (350+15)/30 gives 12, and % count wraps that to 0.
        val position = ((degrees + sweep / 2) / sweep).toInt() % count
        // Dragging within the same position changes nothing unless an exact color has to be
        // cleared.
        if (position == hue && exactColor == null) return
        hue = position
        // shadeOf still reads the old shadeIndex, so the shade row carries over, clamped to the
        // new position's shade count.
        shadeIndex = shadeOf(position)
        exactColor = null
        changed(null)
    }

    companion object {
        /**
         * Each channel differs by at most 255, so the sum stays at or below 10 * 65025 = 650250,
         * well inside Int. Example: black against opaque pure red gives 3 * 255² = 195075.
         */
        private fun distance(a: Int, b: Int): Int {
            val red = Color.red(a) - Color.red(b)
            val green = Color.green(a) - Color.green(b)
            val blue = Color.blue(a) - Color.blue(b)
            val alpha = Color.alpha(a) - Color.alpha(b)
            // Weighted roughly by how strongly the eye tells each channel apart.
            return 3 * red * red + 4 * green * green + 2 * blue * blue + alpha * alpha
        }
    }
}
