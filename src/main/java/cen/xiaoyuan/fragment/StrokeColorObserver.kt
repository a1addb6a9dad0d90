/*
 * Returns a callback that sets the preview's stroke color to each emitted color value.
 */
package cen.xiaoyuan.fragment

import androidx.annotation.ColorInt

internal inline fun StrokeColorObserver(fragment: PreviewFragment) =
    fun(@ColorInt value: Int) {
        fragment.calligraphy.strokeColor = value
    }
