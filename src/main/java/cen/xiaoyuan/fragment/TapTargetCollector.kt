/*
 * Collects Boolean values that choose which tap-target routine the fragment runs. True calls
 * tapTarget and false calls menuTapTarget.
 */
package cen.xiaoyuan.fragment

import kotlinx.coroutines.flow.FlowCollector

internal inline fun TapTargetCollector(fragment: PreviewFragment) = object : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            fragment.tapTarget()
        } else {
            fragment.menuTapTarget()
        }
    }
}
