/*
 * Collects the flow by handing each value to the block, wrapped in a BlockCollector.
 */
package cen.xiaoyuan.fragment

import kotlinx.coroutines.flow.Flow

internal suspend inline fun <T> Flow<T>.collectFlow(crossinline block: (T) -> Unit) {
    collect(BlockCollector(block))
}
