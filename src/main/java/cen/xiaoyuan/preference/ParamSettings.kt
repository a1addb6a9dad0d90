/*
 * Mirrors the stored settings into a MainViewModel. One shared observer is registered on seventeen
 * setting LiveData objects; when any one changes, it re-reads all seventeen and writes each into
 * its view model field. observeForever starts this link and removeObserver ends it. The
 * registrations are not tied to a lifecycle, so the two calls must be paired or the view model
 * stays referenced. update() runs the same refresh on demand.
 */
package cen.xiaoyuan.preference

import androidx.lifecycle.Observer

import cen.xiaoyuan.Config
import cen.xiaoyuan.application
import cen.xiaoyuan.preference.Settings.BACKGROUND_COLOR
import cen.xiaoyuan.preference.Settings.DASH_TYPE
import cen.xiaoyuan.preference.Settings.DISPLAY_PINYIN
import cen.xiaoyuan.preference.Settings.DIVIDE_MODE
import cen.xiaoyuan.preference.Settings.FONT_KEY
import cen.xiaoyuan.preference.Settings.GRID_PADDING
import cen.xiaoyuan.preference.Settings.GRID_SIZE
import cen.xiaoyuan.preference.Settings.IGNORE_SYMBOL
import cen.xiaoyuan.preference.Settings.PDF_PAGE_COUNT
import cen.xiaoyuan.preference.Settings.PINYIN_COPY
import cen.xiaoyuan.preference.Settings.SINGLE_MODE
import cen.xiaoyuan.preference.Settings.STROKE_COLOR
import cen.xiaoyuan.preference.Settings.STROKE_SIZE
import cen.xiaoyuan.preference.Settings.TEXT_COLOR
import cen.xiaoyuan.preference.Settings.TEXT_COPY_ALPHA
import cen.xiaoyuan.preference.Settings.TEXT_COPY_MODE
import cen.xiaoyuan.preference.Settings.TEXT_KEY
import cen.xiaoyuan.viewmodel.MainViewModel
import cen.xiaoyuan.views.DashType

import java.io.File

class ParamSettings(private val viewModel: MainViewModel) {
    /**
     * The value passed in is ignored, so one observer can serve settings of different types and
     * update() can pass a dummy argument.
     */
    private val observer = Observer<Any> {
        viewModel.chars.value = TEXT_KEY.getValueCompat()
        viewModel.alpha.value = TEXT_COPY_ALPHA.getValueCompat()
        viewModel.gridPadding.value = GRID_PADDING.getValueCompat()
        viewModel.strokeSize.value = STROKE_SIZE.getValueCompat()
        viewModel.backgroundColor.value = BACKGROUND_COLOR.getValueCompat()
        viewModel.textColor.value = TEXT_COLOR.getValueCompat()
        viewModel.strokeColor.value = STROKE_COLOR.getValueCompat()
        // The stored string becomes a DashType here, so the view model never holds the raw
        // preference text.
        viewModel.dashType.value = DashType.fromValue(DASH_TYPE.getValueCompat())
        viewModel.isSingleMode.value = SINGLE_MODE.getValueCompat()
        viewModel.isTextDivide.value = DIVIDE_MODE.getValueCompat()
        viewModel.ignoreSymbol.value = IGNORE_SYMBOL.getValueCompat()
        viewModel.displayPinyin.value = DISPLAY_PINYIN.getValueCompat()
        viewModel.pinyinCopy.value = PINYIN_COPY.getValueCompat()
        viewModel.gridSize.value = GRID_SIZE.getValueCompat()
        viewModel.pdfEmptyCount.value = PDF_PAGE_COUNT.getValueCompat()
        viewModel.copyStrokeEnable.value = TEXT_COPY_MODE.getValueCompat()
        // A font is set only when the stored string is longer than three characters; a value of
        // length 3 or less leaves the current font as it is. The file is always filesDir plus
        // Config.TEMP_FONT_FILE, with the stored string passed along.
        FONT_KEY.getValueCompat().run {
            if (length > 3) {
                viewModel.setFontFile(File(application.filesDir, Config.TEMP_FONT_FILE), this)
            }
        }
    }

    fun update() {
        // This calls onChanged directly, so the refresh runs at once on the caller's thread rather
        // than through LiveData dispatch.
        observer.onChanged(Any())
    }

    fun observeForever() {
        // observeForever may dispatch at once for a LiveData that already holds a value.
        // Registering all seventeen can therefore run the full refresh several times in a row,
        // each writing the same values.
        TEXT_KEY.observeForever(observer)
        TEXT_COPY_ALPHA.observeForever(observer)
        GRID_PADDING.observeForever(observer)
        STROKE_SIZE.observeForever(observer)
        BACKGROUND_COLOR.observeForever(observer)
        TEXT_COLOR.observeForever(observer)
        STROKE_COLOR.observeForever(observer)
        DASH_TYPE.observeForever(observer)
        SINGLE_MODE.observeForever(observer)
        DIVIDE_MODE.observeForever(observer)
        IGNORE_SYMBOL.observeForever(observer)
        DISPLAY_PINYIN.observeForever(observer)
        PINYIN_COPY.observeForever(observer)
        GRID_SIZE.observeForever(observer)
        PDF_PAGE_COUNT.observeForever(observer)
        TEXT_COPY_MODE.observeForever(observer)
        FONT_KEY.observeForever(observer)
    }

    fun removeObserver() {
        // This must cover exactly the seventeen sources used in observeForever. A source left out
        // here keeps the observer, and with it the view model, alive.
        TEXT_KEY.removeObserver(observer)
        TEXT_COPY_ALPHA.removeObserver(observer)
        GRID_PADDING.removeObserver(observer)
        STROKE_SIZE.removeObserver(observer)
        BACKGROUND_COLOR.removeObserver(observer)
        TEXT_COLOR.removeObserver(observer)
        STROKE_COLOR.removeObserver(observer)
        DASH_TYPE.removeObserver(observer)
        SINGLE_MODE.removeObserver(observer)
        DIVIDE_MODE.removeObserver(observer)
        IGNORE_SYMBOL.removeObserver(observer)
        DISPLAY_PINYIN.removeObserver(observer)
        PINYIN_COPY.removeObserver(observer)
        GRID_SIZE.removeObserver(observer)
        PDF_PAGE_COUNT.removeObserver(observer)
        TEXT_COPY_MODE.removeObserver(observer)
        FONT_KEY.removeObserver(observer)
    }
}
