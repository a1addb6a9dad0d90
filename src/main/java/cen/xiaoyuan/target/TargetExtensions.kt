/*
 * Helpers for view code: reading a private field by reflection, converting dp and sp to whole
 * pixels, resolving a theme attribute by name, running code once a view has a real size, removing
 * a view while ignoring errors, and scaling a colour's alpha. Each is a stand-alone extension with
 * no shared state.
 */
package cen.xiaoyuan.target

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewManager
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat

internal fun Any.getPrivateField(fieldName: String): Any? {
    // getDeclaredField looks only at the receiver's own runtime class, not its superclasses, and
    // throws if the name is absent.
    val field = this.javaClass.getDeclaredField(fieldName)
    field.isAccessible = true
    return field.get(this)
}

internal fun Context.dp(value: Int): Int =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(),
        resources.displayMetrics
    ).toInt()

internal fun Context.sp(value: Int): Int =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        value.toFloat(),
        resources.displayMetrics
    ).toInt()

internal fun Context.themeIntAttr(attr: String?): Int {
    // Returns -1 if there is no theme or the name is unknown in this package; otherwise the raw
    // data, following references.
    val theme = this.theme ?: return -1
    val value = TypedValue()
    val resId = resources.getIdentifier(attr, "attr", packageName)
    if (resId == 0) return -1
    theme.resolveAttribute(resId, value, true)
    return value.data
}

// Runs the runnable now if the view is laid out, otherwise after the next global layout.
internal fun View.onLaidOut(runnable: Runnable) {
    if (isLaidOuts()) {
        runnable.run()
        return
    }

    val observer = viewTreeObserver
    observer.addOnGlobalLayoutListener(
        object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                (if (observer.isAlive) observer else viewTreeObserver)
                    .removeOnGlobalLayoutListener(this)

                runnable.run()
            }
        }
    )
}

/**
 * A view can be laid out yet still measure 0x0, so a positive size is also required.
 */
internal fun View.isLaidOuts(): Boolean = ViewCompat.isLaidOut(this) && width > 0 && height > 0

internal fun ViewManager.removeTargetView(child: View?) {
    if (child == null) return
    try {
        removeView(child)
    } catch (exception: Exception) {
        // Removal failures are ignored.
    }
}

internal fun ViewTreeObserver.removeTargetOnGlobalLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener?) {
    removeOnGlobalLayoutListener(listener)
}

// Scales the colour's alpha channel by value, clamped to 0..1.
internal fun Int.setColorAlpha(value: Float): Int {
    val alpha = if (value > 1f) 1f else if (value <= 0f) 0f else value
    val red = Color.red(this)
    val green = Color.green(this)
    val blue = Color.blue(this)
    // For example, 0x80FF0000 at 0.5 gives an alpha of 128 * 0.5 = 64, so the result is
    // 0x40FF0000.
    val newAlpha = (Color.alpha(this) * alpha).toInt()
    return (newAlpha shl 24) or (red shl 16) or (green shl 8) or blue
}
