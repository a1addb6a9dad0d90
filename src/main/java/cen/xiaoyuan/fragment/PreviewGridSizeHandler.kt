package cen.xiaoyuan.fragment

class PreviewGridSizeHandler(
    private val fragment: PreviewFragment
) : (Int) -> Unit {
    /**
     * Passes the size straight to calligraphy; no range check is done here.
     */
    override fun invoke(p1: Int) {
        fragment.calligraphy.gridSize = p1.toFloat()
    }
}
