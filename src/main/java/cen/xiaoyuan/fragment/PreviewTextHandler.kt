/*
 * Callback that replaces the calligraphy's text with each value it receives.
 */
package cen.xiaoyuan.fragment

class PreviewTextHandler(
    private val fragment: PreviewFragment
) : (String) -> Unit {
    override fun invoke(value: String) {
        fragment.calligraphy.text = value
    }
}
