/*
 * Callback that applies each received Typeface to the calligraphy's textTypeface property.
 */
package cen.xiaoyuan.fragment

import android.graphics.Typeface

class PreviewTypefaceHandler(
    private val fragment: PreviewFragment
) : (Typeface) -> Unit {
    override fun invoke(value: Typeface) {
        fragment.calligraphy.textTypeface = value
    }
}
