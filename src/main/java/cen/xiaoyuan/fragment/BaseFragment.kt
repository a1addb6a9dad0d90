/*
 * A base for fragments that are built from a ViewBinding and also serve as a coroutine scope.
 * onCreateView stores the binding from setBinding() and returns its root. Coroutines launched on
 * the fragment run on Main under a SupervisorJob until onDestroy. repeatWithViewLifecycle ties
 * work to the view's lifecycle instead.
 */
package cen.xiaoyuan.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewbinding.ViewBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Shows the binding made by setBinding() as the fragment's view. Coroutines launched on the fragment
 * run on the main thread and are cancelled when the fragment is destroyed.
 */
abstract class BaseFragment<T : ViewBinding> : Fragment(), CoroutineScope {

    /**
     * With a supervisor job, one failing child does not cancel its sibling coroutines.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext get() = Dispatchers.Main + job

    /**
     * Assigned in onCreateView. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: T

    abstract fun setBinding(): T

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = setBinding()
        return binding.root
    }

    /**
     * Runs block each time the view reaches minState and cancels it when the view drops below.
     */
    fun repeatWithViewLifecycle(
        minState: Lifecycle.State = Lifecycle.State.STARTED,
        block: suspend CoroutineScope.() -> Unit
    ) {
        // viewLifecycleOwner throws outside the span between onCreateView and onDestroyView, so
        // call this only while a view exists.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(minState, block)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This cancels the job. After that the fragment's scope cannot start new coroutines.
        cancel()
    }
}
