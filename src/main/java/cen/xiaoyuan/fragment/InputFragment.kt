/*
 * Binds the text-input screen to the activity-scoped MainViewModel. While the view is started,
 * each value from its chars flow is passed back into the model and saved under Config.TEXT_KEY.
 * Toolbar undo and redo items call the model's undo and redo methods.
 */
package cen.xiaoyuan.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cen.xiaoyuan.Config
import cen.xiaoyuan.R
import cen.xiaoyuan.SpManager
import cen.xiaoyuan.databinding.FragmentInputBinding
import cen.xiaoyuan.viewmodel.MainViewModel
import kotlinx.coroutines.launch

class InputFragment : BaseFragment<FragmentInputBinding>() {
    /**
     * Scoped to the activity, so other fragments in the same activity share this model instance.
     */
    private val viewModel: MainViewModel by activityViewModels()

    override fun setBinding() = FragmentInputBinding.inflate(layoutInflater)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.model = viewModel
        binding.lifecycleOwner = viewLifecycleOwner

        // Collect text changes while the view is at least started
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts when it is started
            // again.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.chars.collect { chars ->
                    viewModel.putString(chars)
                    SpManager.putString(Config.TEXT_KEY, chars)
                }
            }
        }

        binding.toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_undo -> {
                    viewModel.undoString()
                }
                R.id.action_redo -> {
                    viewModel.redoString()
                }
            }
            // Reports every menu click as handled, including ids other than undo and redo.
            true
        }

        // Applies the model binding now instead of waiting for the next frame.
        binding.executePendingBindings()
    }
}
