/*
 * Maps a menu item id to an entry whose action takes a NavController and a callback; ids that no
 * entry uses resolve to NO_ACTION.
 */
package cen.xiaoyuan.activity

import androidx.navigation.NavController
import cen.xiaoyuan.R

enum class OptionAction(val key: Int, val action: (NavController, () -> Unit) -> Unit) {
    NO_ACTION(-1, noAction),
    SELECT_FONT_ACTION(R.id.action_select_font, selectFontAction),
    ARTICLE_ACTION(R.id.action_article, articleAction),
    ABOUT_ACTION(R.id.action_about, aboutAction),
    EDIT_ACTION(R.id.action_edit, editAction);

    companion object {
        /**
         * Scans every entry in declaration order and returns the first whose key matches.
         */
        fun findOptionAction(key: Int): OptionAction {
            for (optionAction in OptionAction.values()) {
                if (optionAction.key == key) return optionAction
            }
            return NO_ACTION
        }
    }
}
