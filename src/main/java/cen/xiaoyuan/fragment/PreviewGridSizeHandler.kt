/*
 * Callback that stores an integer grid size on the calligraphy as a float.
 */
package cen.xiaoyuan.fragment

class PreviewGridSizeHandler(
    private val fragment: PreviewFragment
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        fragment.calligraphy.gridSize = value.toFloat()
    }
}
