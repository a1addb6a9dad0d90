/*
 * While the fragment's view lifecycle is at least minState, this runs one block that pairs each
 * settings flow in the view model with the observer or handler that applies it to this fragment.
 * It also collects the tap-target flow and the modified flag. repeatOnLifecycle cancels the
 * block's coroutines when the state drops below minState and runs the block again when minState is
 * reached. The call suspends until that lifecycle is destroyed.
 */
package cen.xiaoyuan.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

/**
 * The fragment parameter supplies only the lifecycle. The receiver is the PreviewFragment that
 * every observer and handler writes to.
 */
internal suspend fun PreviewFragment.repeatWithViewLifecycle(
    fragment: Fragment,
    minState: Lifecycle.State
) =
    fragment.viewLifecycleOwner.lifecycle.repeatOnLifecycle(minState) {
        // Each settings flow goes through launchCollectModified, together with the observer or
        // handler built for this fragment.
        launchCollectModified(viewModel.isSingleMode, SingleModeObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.isTextDivide, PreviewTextDivideHandler(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.alpha, PreviewTextCopyAlphaHandler(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.copyStrokeEnable, PreviewCopyStrokeHandler(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.gridPadding, PreviewPaddingSizeHandler(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.pdfEmptyCount, PreviewPdfEmptyPageCountHandler(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.str, PreviewTextHandler(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.typeface, PreviewTypefaceHandler(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.gridSize, PreviewGridSizeHandler(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.textColor, TextColorObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.backgroundColor, BackgroundColorObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.strokeColor, StrokeColorObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.dashType, DashTypeObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.strokeSize, StrokeSizeObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.displayPinyin, DisplayPinyinObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.pinyinCopy, PinyinCopyObserver(this@repeatWithViewLifecycle))
        // The tap-target flow is collected directly in its own coroutine. It passes through
        // TapTargetCollector, not through launchCollectModified.
        launch {
            viewModel.mainTapTarget.collect(TapTargetCollector(this@repeatWithViewLifecycle))
        }
        // The modified flag is handled through launchCollect, not launchCollectModified.
        launchCollect(viewModel.modified, PreviewModifiedHandler(this@repeatWithViewLifecycle))
    }
