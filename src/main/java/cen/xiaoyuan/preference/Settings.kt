/*
 * Declares each stored setting as a singleton LiveData, pairing a preference key string resource
 * with a default from a bool, integer or string resource. Because Settings is a Kotlin object, all
 * entries are built together on first access. ParamSettings observes every entry except DARK_MODE.
 */
package cen.xiaoyuan.preference

import cen.xiaoyuan.R

object Settings {
    /**
     * Entries are typed as SettingLiveData, so callers depend only on the base type and not on the
     * Boolean, Integer or String subclass.
     */
    val DARK_MODE: SettingLiveData<Boolean> = BooleanSettingLiveData(
        R.string.set_key_dark_mode,
        R.bool.set_dark_mode_default
    )
    val TEXT_KEY: SettingLiveData<String> = StringSettingLiveData(
        R.string.text_content,
        R.string.default_content
    )
    val TEXT_COPY_ALPHA: SettingLiveData<Int> = IntegerSettingLiveData(
        R.string.set_key_text_copy_alpha,
        R.integer.text_copy_alpha_default
    )
    val GRID_PADDING: SettingLiveData<Int> = IntegerSettingLiveData(
        R.string.set_key_grid_padding,
        R.integer.grid_padding_default
    )
    val STROKE_SIZE: SettingLiveData<Int> = IntegerSettingLiveData(
        R.string.set_key_stroke_size,
        R.integer.stroke_size_default
    )
    /**
     * Colors are stored as plain Int values read with getInt. The three color defaults come from
     * integer resources.
     */
    val BACKGROUND_COLOR: SettingLiveData<Int> = IntegerSettingLiveData(
        R.string.set_key_picture_background_color,
        R.integer.background_color_default
    )
    val TEXT_COLOR: SettingLiveData<Int> = IntegerSettingLiveData(
        R.string.set_key_text_color,
        R.integer.text_color_default
    )
    val STROKE_COLOR: SettingLiveData<Int> = IntegerSettingLiveData(
        R.string.set_key_stroke_color,
        R.integer.stroke_color_default
    )
    /**
     * This is kept as text; ParamSettings turns it into a DashType with DashType.fromValue on
     * every refresh.
     */
    val DASH_TYPE: SettingLiveData<String> = StringSettingLiveData(
        R.string.set_key_dash_type,
        R.string.dash_type_default
    )
    val SINGLE_MODE: SettingLiveData<Boolean> = BooleanSettingLiveData(
        R.string.set_key_single_mode,
        R.bool.single_mode_default
    )
    val DIVIDE_MODE: SettingLiveData<Boolean> = BooleanSettingLiveData(
        R.string.set_key_divide,
        R.bool.divide_mode_default
    )
    val IGNORE_SYMBOL: SettingLiveData<Boolean> = BooleanSettingLiveData(
        R.string.set_key_ignore_symbol,
        R.bool.ignore_symbol_default
    )
    val DISPLAY_PINYIN: SettingLiveData<Boolean> = BooleanSettingLiveData(
        R.string.set_key_display_pinyin,
        R.bool.display_pinyin_default
    )
    val PINYIN_COPY: SettingLiveData<Boolean> = BooleanSettingLiveData(
        R.string.set_key_pinyin_copy,
        R.bool.pinyin_copy_default
    )
    val GRID_SIZE: SettingLiveData<Int> = IntegerSettingLiveData(
        R.string.set_key_grid_size,
        R.integer.grid_size_default
    )
    /**
     * This feeds the view model field pdfEmptyCount.
     */
    val PDF_PAGE_COUNT: SettingLiveData<Int> = IntegerSettingLiveData(
        R.string.set_key_pdf_page_number,
        R.integer.pdf_page_number_default
    )
    val TEXT_COPY_MODE: SettingLiveData<Boolean> = BooleanSettingLiveData(
        R.string.set_key_text_copy_mode,
        R.bool.text_copy_mode_default
    )
    /**
     * Both the key and the default are string resources. ParamSettings skips loading a font when
     * the value has three characters or fewer.
     */
    val FONT_KEY: SettingLiveData<String> = StringSettingLiveData(
        R.string.font_key,
        R.string.font_file_name_default
    )
}
