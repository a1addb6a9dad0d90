package cen.xiaoyuan.fragment

class PreviewPdfEmptyPageCountHandler(
    private val fragment: PreviewFragment
) : (Int) -> Unit {
    /**
     * Passes the count straight to calligraphy; zero or negative are not rejected.
     */
    override fun invoke(p1: Int) {
        fragment.calligraphy.pdfEmptyPageCount = p1
    }
}
