/*
 * Wraps a plain lambda as a FlowCollector, so that each emitted value goes straight to the block.
 */
package cen.xiaoyuan.fragment

import kotlinx.coroutines.flow.FlowCollector

internal inline fun <T> BlockCollector(crossinline block: (T) -> Unit) = object : FlowCollector<T> {
    override suspend fun emit(value: T) {
        block(value)
    }
}
