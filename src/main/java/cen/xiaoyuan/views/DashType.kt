/*
 * Names the grid patterns that GridSwitchView can draw.
 */
package cen.xiaoyuan.views

enum class DashType {
    TIAN,
    HUI_TIAN,
    BIG_HUI_TIAN,
    MI,
    HUI_MI,
    BIG_HUI_MI,
    FANG,
    JIU,
    HUI,
    BIG_HUI,
    JING,
    JING_YUAN,
    ZHENG_YUAN,
    HENG_XIAN,
    XU_XIAN,
    NONE;

    companion object {
        /**
         * Matches the exact, case-sensitive constant name; any other string yields TIAN.
         */
        fun fromValue(value: String): DashType {
            for (type in DashType.values()) {
                if (value == type.name) {
                    return type
                }
            }
            return TIAN
        }
    }
}
