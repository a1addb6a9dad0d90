/*
 * Splits the content area between two panes using the root's measured width, and animates the
 * right pane's width between three quarters and all of that width. The treeObserver callback
 * stores the width and sets the first split. The right pane's tag holds a Boolean that is true at
 * three quarters; it is set when the panes are bound and flipped after each animation.
 */
package cen.xiaoyuan.activity

import android.animation.Animator
import android.animation.ValueAnimator
import cen.xiaoyuan.databinding.ActivityMainBinding
import cen.xiaoyuan.treeObserver

class SlidingPaneHelper(val binding: ActivityMainBinding) {

    /**笔墨纸砚窗格 可移动部分*/
    private val slidingRight get() = binding.content.slidingPaneRight

    /**笔墨纸砚窗格 不可移动部分*/
    private val slidingLeft get() = binding.content.slidingPaneLeft

    private var viewWidth = 0

    init {
        /*等待视图完成 measure*/
        binding.content.root.treeObserver {
            viewWidth = binding.content.root.measuredWidth
            slidingPaneBind()
        }
    }


    /*笔墨纸砚窗格 滑动动画*/
    private val slidingPaneValueAnimator = ValueAnimator().also {
        it.duration = 250L
        it.addUpdateListener { valueAnimator ->
            val layoutParams = slidingRight.layoutParams
            layoutParams.width = (valueAnimator.animatedValue) as Int
            slidingRight.requestLayout()
        }
        it.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // The tag flips only at the end, so display() reports the old state for the whole
                // 250 ms run.
                slidingRight.tag = !(slidingRight.tag as Boolean) //记录窗格的显示状态
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
    }

    /*将 object 绑定到 笔墨纸砚窗格 的 UI 视图*/
    private fun slidingPaneBind() {
        if (viewWidth == 0) return

        // Integer division: a width of 1080 gives 810 to the right pane and 270 to the left.
        slidingRight.layoutParams.width = viewWidth / 4 * 3
        slidingLeft.layoutParams.width = viewWidth / 4
        slidingRight.requestLayout()
        slidingLeft.requestLayout()
        slidingRight.tag = true
    }

    fun option(){
        // Only returns the pane to three quarters; does nothing if it is already there.
        if(!display()) slidingPaneStatusChange()
    }

    /*返回笔墨纸砚窗格的显示状态*/
    fun display(): Boolean {
        // Before binding the tag is null, so this returns false.
        return slidingRight.tag != null && slidingRight.tag as Boolean
    }

    /*改变笔墨纸砚的状态*/
    fun slidingPaneStatusChange() {
        // Calls made during a run are dropped, so each tag flip matches one finished animation.
        if (slidingPaneValueAnimator.isRunning) return
        if (!display()) {
            slidingPaneValueAnimator.setIntValues(
                viewWidth,
                viewWidth / 4 * 3
            )
        } else {
            slidingPaneValueAnimator.setIntValues(
                viewWidth / 4 * 3,
                viewWidth
            )
        }
        slidingPaneValueAnimator.start()
    }
}
