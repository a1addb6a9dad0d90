/*
 * Listens to the menu tap-target sequence and stores false under the MENU_TAP_TARGET preference
 * key once the sequence finishes.
 */
package cen.xiaoyuan.fragment

import cen.xiaoyuan.Config
import cen.xiaoyuan.SpManager
import cen.xiaoyuan.target.TapTarget
import cen.xiaoyuan.target.TapTargetSequence

/**
 * 菜单提示序列的监听，完成后不再显示
 */
class MenuTapTargetListener : TapTargetSequence.Listener {
    override fun onSequenceFinish() {
        SpManager.putBoolean(Config.MENU_TAP_TARGET, false)
    }

    /**
     * A step or a cancel writes nothing, so a cancelled sequence leaves the stored flag as it was.
     */
    override fun onSequenceStep(lastTarget: TapTarget, targetClicked: Boolean) = Unit

    override fun onSequenceCanceled(lastTarget: TapTarget) = Unit
}
