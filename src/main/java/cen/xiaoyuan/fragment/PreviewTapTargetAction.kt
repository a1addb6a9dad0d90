/*
 * Suspends while collecting the view model's mainTapTarget flow with a TapTargetCollector.
 */
package cen.xiaoyuan.fragment

class PreviewTapTargetAction(
    private val fragment: PreviewFragment
) {
    suspend operator fun invoke() {
        fragment.viewModel.mainTapTarget.collect(TapTargetCollector(fragment))
    }
}
