/*
 * Callback that stores an integer padding size on the calligraphy as a float.
 */
package cen.xiaoyuan.fragment

class PreviewPaddingSizeHandler(
    private val fragment: PreviewFragment
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        fragment.calligraphy.paddingSize = value.toFloat()
    }
}
