/*
 * A FlowCollector that passes each value to the block and then sets the view model's modified flag
 * to true.
 */
package cen.xiaoyuan.fragment

import kotlinx.coroutines.flow.FlowCollector

/**
 * 每收到一个值后将设置标记为已修改
 */
internal inline fun <T> PreviewFragment.ModifiedBlockCollector(crossinline block: (T) -> Unit) =
    object : FlowCollector<T> {
        override suspend fun emit(value: T) {
            block(value)
            // This runs after the block, so if the block throws, the flag stays as it was.
            viewModel.modified.value = true
        }
    }
