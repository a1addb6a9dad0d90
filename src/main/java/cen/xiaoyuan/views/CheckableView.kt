package cen.xiaoyuan.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable

/**
 * Keeps its own checked flag and reports it as android.R.attr.state_checked, so state-list
 * drawables and colors on this view follow the checked state.
 */
open class CheckableView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Checkable {
    private var checkedState = false

    private fun setCheckedState(value: Boolean) {
        // Skipping an unchanged value avoids rebuilding the drawable state for nothing.
        if (checkedState == value)
            return
        checkedState = value
        refreshDrawableState()
    }

    override fun isChecked(): Boolean {
        return checkedState
    }

    override fun setChecked(checked: Boolean) {
        setCheckedState(checked)
        // Still redraws when the value did not change.
        invalidate()
    }

    override fun toggle() {
        setCheckedState(!checkedState)
        invalidate()
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Increase the number of device states by one to
        // accomodate our new custom drawable state
        // during calls to refreshDrawableState()
        val drawableState = super.onCreateDrawableState(extraSpace + 1)

        // If the element is currently checked, call mergeDrawableStates()
        // to insert the CHECKED_STATE_SET into our view's
        // current drawable state.
        if (checkedState) {
            // This only fits because one extra slot was reserved above.
            mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }
}
