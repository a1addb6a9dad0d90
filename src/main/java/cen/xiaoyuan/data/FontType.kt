/*
 * Font source kinds, each with a key and a label string resource.
 */
package cen.xiaoyuan.data

import androidx.annotation.StringRes
import cen.xiaoyuan.R

enum class FontType (val key:Int, @StringRes val stringId: Int){
    TTF(1, R.string.font_ttf),
    PACKAGE(1, R.string.font_package)
}
