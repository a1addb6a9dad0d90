/*
 * Callback that, when true, resets the view model's modified flag and redraws the preview image
 * from the calligraphy.
 */
package cen.xiaoyuan.fragment

class PreviewModifiedHandler(
    private val fragment: PreviewFragment
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        if (value) {
            fragment.viewModel.modified.value = false
            fragment.binding.image
                .setImageBitmap(fragment.convertViewToBitmap(fragment.calligraphy, 3))
        }
    }
}
