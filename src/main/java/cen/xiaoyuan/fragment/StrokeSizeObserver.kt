/*
 * Returns a callback that sets the preview's stroke size from an int. For example, 3 becomes 3.0f.
 */
package cen.xiaoyuan.fragment

internal inline fun StrokeSizeObserver(fragment: PreviewFragment) =
    fun(value: Int) {
        fragment.calligraphy.strokeSize = value.toFloat()
    }
