/*
 * Collects the flow through ModifiedBlockCollector, so each value runs the block and then marks
 * the view model as modified.
 */
package cen.xiaoyuan.fragment

import kotlinx.coroutines.flow.Flow

internal suspend inline fun <T> PreviewFragment.collectModified(
    flow: Flow<T>,
    crossinline block: (T) -> Unit
) {
    flow.collect(ModifiedBlockCollector(block))
}
