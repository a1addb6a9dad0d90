/*
 * Shows a searchable, grouped list of articles whose entries feed the shared text held by the
 * activity-scoped MainViewModel. Each change to that text is also persisted through SpManager
 * under Config.TEXT_KEY. On view creation, until the DATA_BASE_CREATE flag is set, it seeds the
 * articles through ArticleViewModel while MainViewModel's save indicator is shown. The adapter
 * shows viewModel.listItems, collected only while the view is at least STARTED, and a one-time
 * tap-target hint points at the search box.
 */
package cen.xiaoyuan.fragment

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cen.xiaoyuan.Config
import cen.xiaoyuan.R
import cen.xiaoyuan.SpManager
import cen.xiaoyuan.apaters.ArticleAdapter
import cen.xiaoyuan.databinding.FragmentArticleBinding
import cen.xiaoyuan.target.TapTarget
import cen.xiaoyuan.target.TapTargetSequence
import cen.xiaoyuan.viewmodel.ArticleViewModel
import cen.xiaoyuan.viewmodel.MainViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

@AndroidEntryPoint(BaseFragment::class)
class ArticleFragment : Hilt_ArticleFragment<FragmentArticleBinding>() {

    /**
     * Activity-scoped, so the list state and search survive recreation of this fragment's view.
     */
    internal val viewModel: ArticleViewModel by activityViewModels()
    private val mainViewModel: MainViewModel by activityViewModels()

    /**
     * A long click appends the article's content to the current text, while a plain click replaces
     * it. Both then store the resulting text in SpManager.
     */
    internal val articleAdapter = ArticleAdapter(
        articleLongClick = { article ->
            mainViewModel.chars.value += article.content
            SpManager.putString(Config.TEXT_KEY, mainViewModel.chars.value)
        },
        articleClick = { article ->
            mainViewModel.chars.value = article.content
            SpManager.putString(Config.TEXT_KEY, article.content)
        },
        headerClick = { header ->
            viewModel.toggleExpandedState(header)
        }
    )

    override fun setBinding(): FragmentArticleBinding {
        return FragmentArticleBinding.inflate(layoutInflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The flag is set only in loadArticles' completion callback, so if insertion never
        // completes, seeding runs again on the next view creation.
        if (!SpManager.getBoolean(Config.DATA_BASE_CREATE, false)) { loadArticles() }

        binding.recyclerView.adapter = articleAdapter
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view drops below STARTED and is relaunched when it
            // starts again.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.listItems.collect { articleAdapter.submitList(it) }
                }
            }
        }

        binding.search.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                viewModel.search(v.text.toString())
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            return@setOnEditorActionListener false
        }

        tapTarget()
    }

    private fun tapTarget() {
        if (!SpManager.getBoolean(Config.ARTICLE_TAP_TARGET, true)) return
        TapTargetSequence(requireActivity())
            .targets(
                TapTarget.forView(binding.search, getString(R.string.tap_target_article))
                    .tintTarget(false)
            )
            .listener(object : TapTargetSequence.Listener {
                // Only a finished sequence clears the flag. A cancel leaves it true, so the hint
                // is shown again on a later view creation.
                override fun onSequenceFinish() { SpManager.putBoolean(Config.ARTICLE_TAP_TARGET, false) }
                override fun onSequenceCanceled(lastTarget: TapTarget) { }
                override fun onSequenceStep(lastTarget: TapTarget, targetClicked: Boolean) { }
            })
            .continueOnCancel(true)
            .start()
    }

    private fun loadArticles() {
        // The indicator is turned off only inside the insertion callback.
        mainViewModel.saveIndicator(true)
        viewModel.insertArticles(requireContext()) {
            mainViewModel.saveIndicator(false)
            SpManager.putBoolean(Config.DATA_BASE_CREATE, true)
        }
    }

}
