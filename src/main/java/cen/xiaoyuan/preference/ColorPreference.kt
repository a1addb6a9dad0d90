/*
 * A Preference row that shows a color swatch alongside its title and summary. setColorValue stores
 * or looks up the color. onBindViewHolder finds the row's views, runs the block given to initView
 * and then paints the swatch. The swatch can therefore change before the first bind; the value
 * shows up when the row is bound.
 */
package cen.xiaoyuan.preference

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import cen.xiaoyuan.R
import cen.xiaoyuan.views.ColorPreferenceView

/**
 * A colour setting shown as a swatch (layout preference_color_picker). The colour is stored as an
 * Int under the preference's key.
 */
class ColorPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : Preference(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Holds the swatch from the latest bind and is replaced on each bind. It stays null until the
     * row is first bound.
     */
    private var colorView: ColorPreferenceView? = null
    /**
     * The color last set through setColorValue. A bind paints it.
     */
    private var color = 0
    private var initBlock: (ColorPreference.() -> Unit)? = null

    init {
        layoutResource = R.layout.preference_color_picker
    }

    /**
     * block runs each time the row is bound, and at once if it already is.
     */
    fun initView(block: ColorPreference.() -> Unit) {
        initBlock = block
        // Before the first bind, only the stored block runs later, from onBindViewHolder.
        if (colorView != null) block()
    }

    /**
     * With persist the colour is stored and shown; without it, the stored colour is shown, or color
     * while none is stored.
     */
    fun setColorValue(color: Int, persist: Boolean = false) {
        if (persist) persistInt(color)
        // getPersistedInt returns its argument when nothing is stored.
        this.color = if (persist) color else getPersistedInt(color)
        colorView?.bgColor = this.color
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.color_title) as TextView).text = title
        (holder.findViewById(R.id.color_summary) as TextView).text = summary
        colorView = holder.findViewById(R.id.color_widget) as ColorPreferenceView
        // The block runs before the swatch is painted, so a setColorValue inside it is shown by
        // the next line.
        initBlock?.invoke(this)
        colorView?.bgColor = color
    }
}
