/*
 * Callback that passes a toggle value straight to the calligraphy's copyStrokeEnable.
 */
package cen.xiaoyuan.fragment

class PreviewCopyStrokeHandler(
    private val fragment: PreviewFragment
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        fragment.calligraphy.copyStrokeEnable(value)
    }
}
