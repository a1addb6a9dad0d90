/*
 * Zooms and pans the first child by setting its scale and translation, never by changing its
 * layout. Every touch event passes through dispatchTouchEvent, which feeds the scale detector and
 * the drag tracker before normal dispatch. Once a pan or pinch is under way, onInterceptTouchEvent
 * takes the stream away from the children. Every change ends in update, which clamps the pan,
 * writes it to the child and notifies the listener; onLayout calls update again so the clamp
 * follows size changes.
 */
package cen.xiaoyuan.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.hypot

/**
 * Zooms and pans its first child by pinching and, once zoomed, by dragging. The child is scaled
 * about its top-left corner and kept covering its own unscaled bounds, so no empty space shows.
 */
class ZoomLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /** Current zoom, from 1f to [maxZoom]. */
    var zoom = 1f
        private set

    /** Never below 1f; lowering it below the current zoom zooms out to it. */
    var maxZoom = 4f
        set(value) {
            field = value.coerceAtLeast(1f)
            if (zoom > field) zoomTo(field)
        }

    private var enableZoom = true
    private var enableGestureZoom = true
    private var zoomListener: ((Float, Float, Float) -> Unit)? = null
    /** Child translation in pixels; zero or negative, as the pivot is the top-left corner. */
    private var panX = 0f
    private var panY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Pointer id of the finger that drives panning; lastX and lastY hold its last position in this
     * layout's coordinates.
     */
    private var activePointer = 0
    private var lastX = 0f
    private var lastY = 0f
    /**
     * True once the current gesture has become a pan or a pinch. While it is set,
     * onInterceptTouchEvent takes events from the children.
     */
    private var dragging = false

    private val scaleDetector = ScaleGestureDetector(context, object : SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // A finger left down after the pinch keeps panning without a new touch slop.
            dragging = true
            parent?.requestDisallowInterceptTouchEvent(true)
            return true
        }
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomAround(zoom * detector.scaleFactor, detector.focusX, detector.focusY, false)
            return true
        }
    })

    /** [zoom] receives the zoom, panX and panY each time one of them changes. */
    fun listener(zoom: ((Float, Float, Float) -> Unit)? = null) { zoomListener = zoom }

    /** Turning zoom off drops any zoom and pan and ignores all gestures. */
    fun isEnableZoom(enable: Boolean) {
        enableZoom = enable
        dragging = false
        if (!enable) update(1f, 0f, 0f, false)
    }

    /** Pinching only; dragging a zoomed child still works when this is off. */
    fun isEnableGestureZoom(enable: Boolean) { enableGestureZoom = enable }

    /** Back to zoom 1 with no pan; always calls the listener. */
    fun setDefaultZoomSize() = update(1f, 0f, 0f, true)

    /** Clamps to 1..[maxZoom], keeps the focus point still and calls the listener; off: no-op. */
    fun zoomTo(zoom: Float, focusX: Float = width / 2f, focusY: Float = height / 2f) {
        if (enableZoom) zoomAround(zoom, focusX, focusY, true)
    }

    private fun zoomAround(target: Float, focusX: Float, focusY: Float, notify: Boolean) {
        val z = target.coerceIn(1f, maxZoom)
        // The focus point is made relative to the child's left and top edges, because the pan is a
        // translation of the child.
        val fx = focusX - (getChildAt(0)?.left ?: 0)
        val fy = focusY - (getChildAt(0)?.top ?: 0)
        // Keeps the content under the focus point still. With child-relative focus f, old pan p
        // and zoom going from z0 to z, the new pan is f - (f - p) * z / z0. For example, f = 100,
        // p = 0 and zoom 1 → 2 gives -100, and content point 100 lands at -100 + 200 = 100.
        update(z, fx - (fx - panX) * z / zoom, fy - (fy - panY) * z / zoom, notify)
    }

    private fun update(newZoom: Float, newX: Float, newY: Float, notify: Boolean) {
        val child = getChildAt(0)
        // The pan ranges from child size × (1 - zoom) up to 0. A 1000px-wide child at zoom 2 may
        // move between -1000 and 0, so its scaled right edge never comes inside its original
        // bounds. At zoom 1 both ends are 0.
        val x = newX.coerceIn((child?.width ?: 0) * (1f - newZoom), 0f)
        val y = newY.coerceIn((child?.height ?: 0) * (1f - newZoom), 0f)
        // Compared before the fields are assigned, so the listener fires only on a real change
        // unless notify forces it.
        val changed = newZoom != zoom || x != panX || y != panY
        zoom = newZoom
        panX = x
        panY = y
        child?.apply {
            // The top-left pivot is what both the pan range and the focus formula in zoomAround
            // assume.
            pivotX = 0f
            pivotY = 0f
            scaleX = newZoom
            scaleY = newZoom
            translationX = x
            translationY = y
        }
        if (changed || notify) zoomListener?.invoke(newZoom, x, y)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        update(zoom, panX, panY, false) // re-clamps the pan to the new child size
    }

    /** Every event passes here exactly once, whether or not a child takes it. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (enableZoom) {
            if (enableGestureZoom) scaleDetector.onTouchEvent(ev)
            trackDrag(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun trackDrag(ev: MotionEvent) {
        var i = ev.actionIndex
        when (ev.actionMasked) {
            // A new gesture starts without dragging; the tracked pointer and its position are
            // recorded at the end of trackDrag.
            MotionEvent.ACTION_DOWN -> dragging = false
            MotionEvent.ACTION_POINTER_UP -> {
                if (ev.getPointerId(i) != activePointer) return
                // When the tracked finger lifts, index 1 takes over if index 0 lifted, otherwise
                // index 0 does. lastX and lastY are reset to that finger, so the pan does not
                // jump.
                i = if (i == 0) 1 else 0 // follow a finger that stays down
            }
            MotionEvent.ACTION_MOVE -> {
                // A negative index means the tracked pointer is not part of this event, so nothing
                // is recorded.
                i = ev.findPointerIndex(activePointer)
                if (i < 0) return
                val dx = ev.getX(i) - lastX
                val dy = ev.getY(i) - lastY
                // Crossing the slop only starts the drag: that move's distance is not applied, and
                // the position recorded below becomes the new origin. Later moves are added to the
                // pan, except while a pinch is in progress, when zoomAround sets the pan instead.
                if (!dragging) {
                    // The slop is measured from where the finger went down.
                    if (zoom <= 1f || hypot(dx, dy) <= touchSlop) return
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                } else if (!scaleDetector.isInProgress) update(zoom, panX + dx, panY + dy, false)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
            else -> return
        }
        activePointer = ev.getPointerId(i)
        lastX = ev.getX(i)
        lastY = ev.getY(i)
    }

    /**
     * Once a pan or pinch is under way this returns true, so a child that took the down gets a
     * cancel and the rest of the gesture goes to onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        enableZoom && (dragging || (enableGestureZoom && scaleDetector.isInProgress))

    /**
     * Claiming every event while zoom is on keeps the gesture coming here even when no child
     * handles the down.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = enableZoom || super.onTouchEvent(event)
}
