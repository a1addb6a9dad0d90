package cen.xiaoyuan.fragment

class PreviewTextHandler(
    private val fragment: PreviewFragment
) : (String) -> Unit {
    /**
     * Passes the text straight to calligraphy; empty text is not rejected here.
     */
    override fun invoke(p1: String) {
        fragment.calligraphy.text = p1
    }
}
