/*
 * Runs a save format picked by a menu item id on the fragment's current calligraphy, as a
 * suspending call.
 */
package cen.xiaoyuan.fragment

import cen.xiaoyuan.R

class PreviewSaveAsAction(
    private val id: Int,
    private val fragment: PreviewFragment
) {
    suspend operator fun invoke() {
        val calligraphy = fragment.calligraphy
        // Any id other than the picture and PDF save actions falls through to saveAsPdf(true).
        when (id) {
            R.id.action_save_picture -> fragment.saveAsPicture(calligraphy)
            // saveAsPdf is an extension on the calligraphy declared inside PreviewFragment
            R.id.action_save_pdf -> with(fragment) { calligraphy.saveAsPdf() }
            else -> with(fragment) { calligraphy.saveAsPdf(true) }
        }
    }
}
