/*
 * Small helpers for reading resources and asset text through a Context, plus View helpers for a
 * one-shot layout callback, fade animations and window-inset handling. The inset helper records
 * padding and margins once, when it is called, so every later inset pass starts from those values
 * and not from ones an earlier pass already changed.
 */
package cen.xiaoyuan

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.BoolRes
import androidx.annotation.IntegerRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.flow.SharingStarted

/**
 * Keeps an upstream flow alive for 5 seconds after the last view stops collecting, so a
 * configuration change does not restart it.
 */
val whileViewSubscribed = SharingStarted.WhileSubscribed(5000)

fun Context.getBoolean(@BoolRes id: Int): Boolean = resources.getBoolean(id)

fun Context.getInteger(@IntegerRes id: Int): Int = resources.getInteger(id)

/** Reads an asset file as UTF-8 text. */
fun Context.readText(name: String): String = assets.open(name).bufferedReader().use { it.readText() }

/**
 * Runs block once, after the first layout that gives the view a non-zero size.
 */
fun View.treeObserver(block: (View) -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // A layout pass with a zero width or height leaves the listener in place, so block
            // waits for a pass with a real size.
            if (measuredWidth == 0 || measuredHeight == 0) return
            // The listener removes itself before block runs, so a layout that block itself
            // triggers cannot call block a second time.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            block(this@treeObserver)
        }
    })
}

/**
 * Fades the view in (VISIBLE) or out (GONE at the end of the fade); the last call wins.
 */
fun View.fadeToVisibilityUnsafe(visible: Boolean) {
    // A cancelled fade does not run its end action, so the GONE from an earlier fade-out cannot
    // land after this call.
    animate().cancel()
    if (visible) {
        // Only a hidden view restarts from 0. A view that is still visible partway through a
        // fade-out, say at alpha 0.4, fades back up from 0.4.
        if (visibility != View.VISIBLE) alpha = 0f
        visibility = View.VISIBLE
        animate().alpha(1f).setDuration(200L).start()
    } else {
        animate().alpha(0f).setDuration(200L).withEndAction { visibility = View.GONE }.start()
    }
}

/**
 * Calls block with the insets, the view's padding and its margins as they were before any insets
 * were applied; block returns the insets passed on to the children.
 */
fun View.doOnApplyWindowInsets(block: (View, WindowInsetsCompat, Rect, Rect) -> WindowInsetsCompat) {
    val padding = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)
    // Without margin layout params the margins are all zero.
    val margin = (layoutParams as? ViewGroup.MarginLayoutParams)
        ?.run { Rect(leftMargin, topMargin, rightMargin, bottomMargin) } ?: Rect()
    // The listener always gets the Rects captured above, never the view's current padding or
    // margins.
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets -> block(v, insets, padding, margin) }
    // On an attached view this makes the listener run now with the current insets instead of
    // waiting for the next dispatch.
    if (isAttachedToWindow) ViewCompat.requestApplyInsets(this)
}
