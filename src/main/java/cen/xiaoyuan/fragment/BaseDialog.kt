/*
 * Builds a non-cancelable Material alert dialog whose content comes from a subclass-supplied view
 * binding. The subclass configures the builder through init(), then the dialog attaches the
 * binding's root and lets content draw behind the system bars. It then calls dialogCreated() and
 * adds scroll indicators to scrollView() on API 23 and newer.
 */
package cen.xiaoyuan.fragment

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowCompat
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

abstract class BaseDialog<T : ViewBinding> : DialogFragment(), CoroutineScope {
    /**
     * Coroutines launched from this scope run on the IO dispatcher, so view updates inside them
     * need a switch to the main thread.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO
    protected lateinit var binding: T

    abstract fun MaterialAlertDialogBuilder.init(): MaterialAlertDialogBuilder

    abstract fun setLayout(): T

    abstract fun isCreateView(): Boolean

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext(), theme).setCancelable(false)
        val dialog = builder.init().create()
        // binding is assigned before dialogCreated() and scrollView() run, so overrides of those
        // may read it.
        binding = setLayout()
        dialog.setView(binding.root)
        val window = requireNotNull(dialog.window)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        dialogCreated()
        // Show scroll indicators at top and bottom
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) scrollView()?.setScrollIndicators(View.SCROLL_INDICATOR_TOP or View.SCROLL_INDICATOR_BOTTOM)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When isCreateView() is true, setLayout() runs again, so this root is a different
        // instance from the one held in binding.
        return if (isCreateView()) setLayout().root else null
    }

    open fun dialogCreated() {

    }

    open fun scrollView(): View? = null

}
