/*
 * Returns a callback that sets the preview's text color to each emitted color value.
 */
package cen.xiaoyuan.fragment

import androidx.annotation.ColorInt

internal inline fun TextColorObserver(fragment: PreviewFragment) =
    fun(@ColorInt value: Int) {
        fragment.calligraphy.textColor = value
    }
