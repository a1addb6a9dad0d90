/*
 * Supplies the host activity's ViewModelStore, so fragments share activity-scoped ViewModels.
 */
package cen.xiaoyuan.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(private val fragment: Fragment) :
    () -> ViewModelStore {
    /**
     * Requires an attached fragment on each call.
     */
    override fun invoke() = fragment.requireActivity().viewModelStore
}
