/*
 * Draws a dimming overlay with a rounded cut-out around one target and a text box beside it, and
 * turns the first tap or back press into one dismissal. showFor waits for the target and then
 * attaches the view to the decor view. onLayout maps the target's screen bounds into view
 * coordinates, builds the even-odd dim path and lays out the text, and onDraw only paints what
 * onLayout computed. dismiss detaches the view and calls the listener, and the dismissed flag
 * makes sure this happens once.
 */
package cen.xiaoyuan.target

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.max
import kotlin.math.min

/**
 * Full-window overlay for one target: dims everything but the target, writes the title and
 * description beside it, and reports the first tap (on the target or not), then removes itself.
 */
@SuppressLint("ViewConstructor")
class TapTargetView(
    context: Context,
    val target: TapTarget,
    private val listener: Listener
) : View(context) {

    fun interface Listener {
        fun onTargetDismissed(clicked: Boolean)
    }

    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK.setColorAlpha(0.7f)
    }
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK.setColorAlpha(0.8f)
    }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = context.dp(2).toFloat()
    }
    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = context.sp(20).toFloat()
        typeface = Typeface.DEFAULT_BOLD
    }
    private val descriptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE.setColorAlpha(0.9f)
        textSize = context.sp(16).toFloat()
    }

    /**
     * An icon without bounds gets its intrinsic size, so centring it on its bounds centre in
     * onDraw works. Tinting mutates the drawable first, so the white filter is not shared with
     * other drawables built from the same state.
     */
    private val icon = target.icon?.let { icon ->
        if (icon.bounds.isEmpty) icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
        if (target.shouldTintTarget) {
            icon.mutate().apply { colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN) }
        } else icon
    }

    // The highlighted area in this view's coordinates; empty when the target has no bounds.
    private val hole = RectF()
    private var holeRadius = 0f
    private val dimPath = Path()

    private val textBox = RectF()
    private val textPadding = context.dp(12)
    private val textGap = context.dp(8)
    private var titleLayout: StaticLayout? = null
    private var descriptionLayout: StaticLayout? = null

    /**
     * Set by the first dismiss, so a later tap or back key neither removes the view again nor
     * calls the listener twice.
     */
    private var dismissed = false

    init {
        // Being clickable lets the view take whole touch streams. Being focusable in touch mode
        // lets requestFocus succeed while the user is touching the screen.
        isClickable = true
        isFocusableInTouchMode = true
    }

    /**
     * A copy of the highlighted area in this view's coordinates; a tap inside it is a click.
     */
    val targetArea: RectF
        get() = RectF(hole)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Focus lets the back key cancel the step.
        requestFocus()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val location = IntArray(2)
        // The target's bounds are in screen coordinates; subtracting this view's own screen
        // position maps them into view coordinates.
        getLocationOnScreen(location)
        // Reset first, so a target with null or empty bounds leaves the hole empty: nothing is cut
        // out and the text box is centred.
        hole.setEmpty()
        target.bounds?.let { bounds ->
            if (bounds.isEmpty) return@let
            hole.set(bounds)
            hole.offset(-location[0].toFloat(), -location[1].toFloat())
            val margin = context.dp(8).toFloat()
            // The negative inset grows the hole by 8dp on every side, so a 48dp square target
            // becomes a 64dp square.
            hole.inset(-margin, -margin)
        }
        // The radius is half the shorter side, capped at 32dp. A 40×100dp hole gets 20dp, which
        // gives a pill shape; a 100×120dp hole gets min(50, 32) = 32dp. An empty hole gets 0.
        holeRadius = min(min(hole.width(), hole.height()) / 2f, context.dp(32).toFloat())
        dimPath.reset()
        // Even-odd filling leaves the hole undimmed.
        dimPath.fillType = Path.FillType.EVEN_ODD
        dimPath.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        if (!hole.isEmpty) dimPath.addRoundRect(hole, holeRadius, holeRadius, Path.Direction.CW)
        layoutText()
    }

    private fun layoutText() {
        // Cleared first so that an early return leaves no text; onDraw then skips the box because
        // titleLayout is null.
        titleLayout = null
        descriptionLayout = null
        textBox.setEmpty()
        // When no root insets are available, every limit falls back to the 16dp margin alone.
        val insets = ViewCompat.getRootWindowInsets(this)
            ?.getInsets(WindowInsetsCompat.Type.systemBars())
        val margin = context.dp(16)
        val leftLimit = (margin + (insets?.left ?: 0)).toFloat()
        val rightLimit = (width - margin - (insets?.right ?: 0)).toFloat()
        val topLimit = (margin + (insets?.top ?: 0)).toFloat()
        val bottomLimit = (height - margin - (insets?.bottom ?: 0)).toFloat()
        // The text width is the space between the limits minus padding on both sides, capped at
        // 360dp. On a 1280dp-wide view with no insets this is min(1248 - 24, 360) = 360.
        val textWidth = min((rightLimit - leftLimit).toInt() - 2 * textPadding, context.dp(360))
        // When the view is too narrow for any text, nothing is laid out and only the dim, the icon
        // and the ring are drawn.
        if (textWidth <= 0) return

        val title = staticLayout(target.title, titlePaint, textWidth)
        // An empty description is treated like none, so no gap is added below the title.
        val description = target.description?.takeIf { it.isNotEmpty() }
            ?.let { staticLayout(it, descriptionPaint, textWidth) }
        titleLayout = title
        descriptionLayout = description

        val boxWidth = (textWidth + 2 * textPadding).toFloat()
        val boxHeight = (title.height + (description?.let { textGap + it.height } ?: 0) +
            2 * textPadding).toFloat()
        val spacing = context.dp(16)
        val below = hole.bottom + spacing
        val above = hole.top - spacing - boxHeight
        // With no hole the box is centred vertically. Otherwise it goes below the target if it
        // ends within the bottom limit, then above it if it starts within the top limit. For
        // example, with hole.bottom = 600, a 150-high box and 16 spacing, "below" needs 766 ≤
        // bottomLimit. A box taller than the free space is still held at the top limit.
        val boxTop = when {
            hole.isEmpty -> (height - boxHeight) / 2f
            below + boxHeight <= bottomLimit -> below
            above >= topLimit -> above
            // No room on either side (a large target): the roomier side, overlapping the target.
            bottomLimit - hole.bottom >= hole.top - topLimit -> bottomLimit - boxHeight
            else -> topLimit
        }.coerceAtLeast(topLimit)
        val centerX = if (hole.isEmpty) width / 2f else hole.centerX()
        // The box is centred on the hole, then clamped between the side limits. max() keeps the
        // range valid when the box is wider than the space, and pins it to the left limit.
        val boxLeft = (centerX - boxWidth / 2f).coerceIn(leftLimit, max(leftLimit, rightLimit - boxWidth))
        textBox.set(boxLeft, boxTop, boxLeft + boxWidth, boxTop + boxHeight)
    }

    private fun staticLayout(text: CharSequence, paint: TextPaint, width: Int): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()

    /**
     * Drawing order: the dim path, then the icon centred in the hole, then the ring, then the text
     * box on top of everything.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(dimPath, dimPaint)
        if (!hole.isEmpty) {
            icon?.let { icon ->
                val save = canvas.save()
                // Moves the icon's bounds centre onto the hole's centre. save and restoreToCount
                // undo the translation before the ring is drawn.
                canvas.translate(
                    hole.centerX() - icon.bounds.exactCenterX(),
                    hole.centerY() - icon.bounds.exactCenterY()
                )
                icon.draw(canvas)
                canvas.restoreToCount(save)
            }
            canvas.drawRoundRect(hole, holeRadius, holeRadius, ringPaint)
        }
        // A missing title layout means layoutText found no room, so neither the box nor any text
        // is drawn.
        val title = titleLayout ?: return
        val radius = context.dp(8).toFloat()
        canvas.drawRoundRect(textBox, radius, radius, boxPaint)
        val save = canvas.save()
        canvas.translate(textBox.left + textPadding, textBox.top + textPadding)
        title.draw(canvas)
        descriptionLayout?.let {
            // The description starts below the title plus textGap, the same amounts that
            // layoutText added into the box height.
            canvas.translate(0f, (title.height + textGap).toFloat())
            it.draw(canvas)
        }
        canvas.restoreToCount(save)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            // Only lifting the finger dismisses the view. The tap counts as a click when it lands
            // inside the hole, including the 8dp margin.
            dismiss(hole.contains(event.x, event.y))
        }
        // Every touch is consumed so nothing under the overlay reacts.
        return true
    }

    /**
     * Back key-down is claimed so that the matching key-up comes to onKeyUp, where the step is
     * cancelled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyUp(keyCode, event)
        dismiss(false)
        return true
    }

    /**
     * Removes the overlay and reports the step once; clicked tells a tap on the target from a
     * cancel.
     */
    fun dismiss(clicked: Boolean) {
        if (dismissed) return
        dismissed = true
        (parent as? ViewManager)?.removeTargetView(this)
        listener.onTargetDismissed(clicked)
    }

    companion object {

        /**
         * Waits for the target to be ready, then adds the overlay as the last child of the
         * activity's decor view. A finishing activity gets no overlay and no callback.
         */
        @JvmStatic
        fun showFor(activity: Activity, target: TapTarget, listener: Listener) {
            // The finishing and destroyed checks run when the onReady block runs, not when showFor
            // is called.
            target.onReady {
                if (activity.isFinishing || activity.isDestroyed) return@onReady
                // A decor view that is not a ViewGroup also leads to no overlay and no callback.
                val decor = activity.window.decorView as? ViewGroup ?: return@onReady
                decor.addView(
                    TapTargetView(activity, target, listener),
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
            }
        }
    }
}
