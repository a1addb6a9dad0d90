/*
 * Returns a callback that sets the preview's canvas color to each emitted color value.
 */
package cen.xiaoyuan.fragment

import androidx.annotation.ColorInt

internal inline fun BackgroundColorObserver(fragment: PreviewFragment) =
    fun(@ColorInt value: Int) {
        fragment.calligraphy.canvasColor = value
    }
