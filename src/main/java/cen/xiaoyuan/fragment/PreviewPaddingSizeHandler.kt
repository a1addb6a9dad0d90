package cen.xiaoyuan.fragment

class PreviewPaddingSizeHandler(
    private val fragment: PreviewFragment
) : (Int) -> Unit {
    /**
     * Passes the padding straight to calligraphy; no range check is done here.
     */
    override fun invoke(p1: Int) {
        fragment.calligraphy.paddingSize = p1.toFloat()
    }
}
