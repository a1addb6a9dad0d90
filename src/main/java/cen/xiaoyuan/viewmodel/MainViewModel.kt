/*
 * Holds the editor screen's state as flows that survive configuration changes: text, grid, colour,
 * font and mode settings seeded from resources, and a derived str that reruns split whenever the
 * text, grid or mode inputs change. Text edits enter a history list through putString. undoString
 * and redoString move an index over that list and write the chosen entry back to chars, raising
 * editOption first so that the next putString is skipped. One-shot UI events travel through
 * conflated channels, while export requests and chosen Uris use shared flows without replay.
 */
package cen.xiaoyuan.viewmodel

import android.graphics.Typeface
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cen.xiaoyuan.R
import cen.xiaoyuan.application
import cen.xiaoyuan.fragment.Export
import cen.xiaoyuan.split
import cen.xiaoyuan.views.DashType
import cen.xiaoyuan.whileViewSubscribed
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 直接使用 ViewModel 除了获取界面状态以外，
 * 还有一个巨大的好处在于屏幕旋转等操作界面的时候数据不会丢失，
 * 所以并不需要于直接使用 saveInstanceState。
 */
class MainViewModel : ViewModel() {

    /**
     * When true, the next putString only clears this flag and records nothing, so text set by undo
     * or redo is not stored again as a new entry.
     */
    private val editOption = MutableStateFlow(false)
    /**
     * Index 0 is the oldest entry, and entries are only ever appended.
     */
    private val charSequence = ArrayList<String>() // 用于撤销
    private val charSequenceIndex = MutableStateFlow(0) // 用于撤销

    // 原始字符串
    val chars = MutableStateFlow("")
    /**
     * A conflated channel keeps only the latest unread value, and receiveAsFlow hands each value
     * to a single collector.
     */
    private val _mainTapTarget = Channel<Boolean>(Channel.CONFLATED)
    val mainTapTarget = _mainTapTarget.receiveAsFlow()

    // 描红文字的透明度
    val alpha = integerMutableStateFlow(R.integer.text_copy_alpha_default)

    // 画布的宽高
    val canvasWidth = MutableStateFlow(0)
    /**
     * Only canvasWidth feeds str; the height is not part of that combine.
     */
    val canvasHeight = MutableStateFlow(0)

    // 是否使用单独模式
    val isSingleMode = booleanMutableStateFlow(R.bool.single_mode_default)
    // 是否允许描红
    val copyStrokeEnable = booleanMutableStateFlow(R.bool.text_copy_mode_default)
    // 打印页的页数
    val pdfEmptyCount = integerMutableStateFlow(R.integer.pdf_page_number_default)
    // 字体的样式
    val typeface = MutableStateFlow(Typeface.DEFAULT)
    // 网格的大小
    val gridSize = integerMutableStateFlow(R.integer.grid_size_default)
    // 网格的间距
    val gridPadding = integerMutableStateFlow(R.integer.grid_padding_default)
    // 正常字体的颜色
    val textColor = integerMutableStateFlow(R.integer.text_color_default)
    // 背景色
    val backgroundColor = integerMutableStateFlow(R.integer.background_color_default)
    // 重影字体颜色
    val strokeColor = integerMutableStateFlow(R.integer.stroke_color_default)
    // 重影字体大小
    val strokeSize = integerMutableStateFlow(R.integer.stroke_size_default)
    // 网格样式的枚举
    val dashType = MutableStateFlow(DashType.TIAN)

    // 是否是模板模式
    val isTextDivide = booleanMutableStateFlow(R.bool.divide_mode_default)
    //内容是否被改变
    val modified = MutableStateFlow(false)
    //是否忽略标点
    val ignoreSymbol = booleanMutableStateFlow(R.bool.ignore_symbol_default)
    //是否展示拼音
    val displayPinyin = booleanMutableStateFlow(R.bool.display_pinyin_default)
    //是否拼音悬空展示
    val pinyinCopy = booleanMutableStateFlow(R.bool.pinyin_copy_default)

    // splitCharacters
    val str = combine(chars,gridSize, gridPadding,isSingleMode,isTextDivide,canvasWidth, ignoreSymbol) { array ->
        val singleText = array[0] as String
        val gridSize = array[1] as Int
        val gridPadding = array[2] as Int
        val isSingleMode = array[3] as Boolean
        val isTextDivide = array[4] as Boolean
        // The array indices follow the argument order of combine, so ignoreSymbol is index 6 even
        // though canvasWidth, at index 5, is read later.
        val isIgnoreSymbol = array[6] as Boolean
        // Example: gridSize 100 and gridPadding 10 give a contentSize of 110, and a canvas width
        // of 1080 becomes 1070.
        val contentSize = gridSize + gridPadding
        val canvasWidth = array[5] as Int - gridPadding
        // Removing "\r" turns "\r\n" line endings into "\n". The split arguments are in a
        // different order from the combine inputs.
        singleText.replace("\r", "").split(isSingleMode,isIgnoreSymbol, contentSize, canvasWidth,isTextDivide)
    }
        .stateIn(viewModelScope, whileViewSubscribed, "")

    //字体的名字
    val fontName = MutableStateFlow("")
    //顶部的状态展示
    private val _saveIndicator = Channel<Boolean>(Channel.CONFLATED)
    val saveIndicatorEvent = _saveIndicator.receiveAsFlow()

    // 保存：PDF、PICTURE 请求选择文件夹，ERROR 为拒绝保存；SharedFlow 不丢弃重复的请求
    val exportState = MutableSharedFlow<Export>()
    /**
     * With no replay, a Uri emitted while nothing is collecting is lost.
     */
    val _savePdfUri = MutableSharedFlow<Uri>()
    val _savePictureUri = MutableSharedFlow<Uri>()
    // 选择文件夹之前保存的文件夹
    val _tmpUri = MutableStateFlow<Uri?>(null)

    //用于在侧拉面板打开的时候关闭键盘
    private val _slidingPaneStatus = Channel<Unit>(Channel.CONFLATED)
    val slidingPaneStatus = _slidingPaneStatus.receiveAsFlow()

    /**
     * 向 CharSequence 中存入一个新数据
     */
    fun putString(str: String) {
        if (editOption.value) {
            viewModelScope.launch {
                editOption.emit(false)
            }
            return
        }
        // Entries are appended after any that undo skipped over. Example: history [a,b,c] at index
        // 1, putString("d") gives [a,b,c,d] at index 3.
        charSequence.add(str)
        viewModelScope.launch {
            charSequenceIndex.emit(charSequence.size - 1)
        }
    }

    /**
     * 撤销一次字符串的编辑
     */
    fun undoString() {
        val charsIndex = charSequenceIndex.value
        // Example: with size 4 and index 3, chars becomes entry 2 and the index becomes 2. Index 1
        // fails this test and takes the branch below, which lands on entry 0.
        if (charsIndex > 1 && charsIndex < charSequence.size) {
            viewModelScope.launch {
                // The flag is raised before chars changes, so a putString that the new text
                // triggers finds it already set.
                editOption.emit(true)
                chars.emit(charSequence[charSequenceIndex.value - 1])
                charSequenceIndex.emit(charSequenceIndex.value - 1)
            }
        } else if (charsIndex < 2) {
            //达到下限
            viewModelScope.launch {
                // Only a text that changes reaches putString, which clears the flag again.
                editOption.emit(chars.value != charSequence.first())
                chars.emit(charSequence.first())
                charSequenceIndex.emit(0)
            }
        }
    }

    /**
     * 恢复操作
     */
    fun redoString() {
        val charsIndex = charSequenceIndex.value
        // Example: with size 4 and index 1, chars becomes entry 2. Index 3 falls through to the
        // branch below, and that branch's test holds for every index of 0 or more.
        if (charsIndex < charSequence.size - 1) {
            viewModelScope.launch {
                editOption.emit(true)
                chars.emit(charSequence[charSequenceIndex.value + 1])
                charSequenceIndex.emit(charSequenceIndex.value + 1)
            }
        } else if (charsIndex > -1) {
            //达到上限
            viewModelScope.launch {
                // StateFlow drops equal values, so the flag is raised only when the text will
                // really change. Otherwise it would stay set and swallow a later real edit.
                editOption.emit(chars.value != charSequence.last())
                chars.emit(charSequence.last())
                charSequenceIndex.emit(charSequence.size - 1)
            }
        }
    }

    //展示帮助信息结束回调
    fun tapTargetFinished(value: Boolean) {
        // On a conflated channel trySend never waits; it replaces any value still unread.
        _mainTapTarget.trySend(value)
    }

    //从资源中读取默认值
    private fun integerMutableStateFlow(resId: Int): MutableStateFlow<Int> {
        // The value is read once, when the ViewModel is built, and is changed only by writes to
        // the flow.
        return MutableStateFlow(application.resources.getInteger(resId))
    }

    private fun booleanMutableStateFlow(resId: Int): MutableStateFlow<Boolean> {
        return MutableStateFlow(application.resources.getBoolean(resId))
    }

    //字体更改
    fun setFontFile(file: File,name:String) {
        // The name is set only when the file loads. Otherwise the previous typeface and name stay.
        try {
            this.typeface.value = Typeface.createFromFile(file)
            fontName.value = name
        } catch (_: Exception) {}
    }

    //保存状态更改
    fun saveIndicator(value: Boolean){
        _saveIndicator.trySend(value)
    }

    //通知侧拉面板状态改变
    fun slidingPaneStatusChange() {
        _slidingPaneStatus.trySend(Unit)
    }
}
