/*
 * Callback that copies each received count into the calligraphy's pdfEmptyPageCount.
 */
package cen.xiaoyuan.fragment

class PreviewPdfEmptyPageCountHandler(
    private val fragment: PreviewFragment
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        fragment.calligraphy.pdfEmptyPageCount = value
    }
}
