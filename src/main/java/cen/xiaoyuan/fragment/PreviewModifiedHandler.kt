package cen.xiaoyuan.fragment

import cen.xiaoyuan.databinding.FragmentPreviewBinding

class PreviewModifiedHandler(
    private val fragment: PreviewFragment
) : (Boolean) -> Unit {
    /**
     * Only true re-renders. The flag is reset first, so the false it emits does nothing.
     */
    override fun invoke(p1: Boolean) {
        if (p1) {
            fragment.viewModel.modified.value = false
            (fragment.binding as FragmentPreviewBinding).image
                .setImageBitmap(fragment.convertViewToBitmap(fragment.calligraphy, 3))
        }
    }
}
