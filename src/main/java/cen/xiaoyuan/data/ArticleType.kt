/*
 * Article categories, each pairing a numeric key that is matched against Article.type with a
 * string resource for its label.
 */
package cen.xiaoyuan.data

import androidx.annotation.StringRes
import cen.xiaoyuan.R

/**
 * Keys must stay distinct, since ListItemsCreator finds each category's articles by key.
 */
enum class ArticleType(val key: Int, @StringRes val stringId: Int) {
    USUAL(1, R.string.article_usual),
    TANG(2, R.string.article_tang_shi),
    SONG(3, R.string.article_song_ci),
    YUAN(4, R.string.article_yuan_qu),
    CHU_CI(5, R.string.article_chu_ci),
    SHI_JING(6, R.string.article_shi_jing),
    GU_SHI(7, R.string.article_gu_shi),
    ELEMENTARY(8, R.string.article_elementary),
    JUNIOR_HIGH(9, R.string.article_junior_high),
    HIGH(10, R.string.article_high)
}
