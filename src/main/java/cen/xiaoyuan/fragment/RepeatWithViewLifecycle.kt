package cen.xiaoyuan.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

internal suspend fun PreviewFragment.repeatWithViewLifecycle(
    fragment: Fragment,
    minState: Lifecycle.State
) =
    fragment.viewLifecycleOwner.lifecycle.repeatOnLifecycle(minState) {
        launchCollectModified(viewModel.isSingleMode, SingleModeObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.isTextDivide, TextDivideObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.alpha, AlphaObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.copyStrokeEnable, CopyStrokeEnableObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.gridPadding, GridPaddingObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.pdfEmptyCount, PdfEmptyCountObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.str, StrObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.typeface, TypefaceObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.gridSize, GridSizeObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.textColor, TextColorObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.backgroundColor, BackgroundColorObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.strokeColor, StrokeColorObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.dashType, DashTypeObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.strokeSize, StrokeSizeObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.displayPinyin, DisplayPinyinObserver(this@repeatWithViewLifecycle))
        launchCollectModified(viewModel.pinyinCopy, PinyinCopyObserver(this@repeatWithViewLifecycle))
        // Uses plain collect, so tap-target values never mark settings as modified.
        launch {
            viewModel.isTapTargetShowed.collect(TapTargetCollector(this@repeatWithViewLifecycle))
        }
        launchCollect(viewModel.modified, ModifiedObserver(this@repeatWithViewLifecycle))
    }
