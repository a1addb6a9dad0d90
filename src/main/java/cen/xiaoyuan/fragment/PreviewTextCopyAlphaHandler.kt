/*
 * Callback that copies each received value into the calligraphy's textCopyAlpha.
 */
package cen.xiaoyuan.fragment

class PreviewTextCopyAlphaHandler(
    private val fragment: PreviewFragment
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        fragment.calligraphy.textCopyAlpha = value
    }
}
