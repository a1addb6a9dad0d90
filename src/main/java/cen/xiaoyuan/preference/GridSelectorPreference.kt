/*
 * Preference that binds a grid selector row. On each bind it reads the saved type name under its
 * key, maps it to a DashType, and updates both the summary text and the GridSwitchView. changed()
 * updates the same views for a new choice, but it does not save anything. The views are lateinit,
 * so changed() works only after the first bind.
 */
package cen.xiaoyuan.preference

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import cen.xiaoyuan.R
import cen.xiaoyuan.SpManager
import cen.xiaoyuan.views.DashType
import cen.xiaoyuan.views.GridSwitchView

class GridSelectorPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : Preference(context, attrs, defStyleAttr, defStyleRes) {


    private lateinit var gridView : GridSwitchView
    private lateinit var  titleView : TextView
    private lateinit var summaryView : TextView

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        gridView = holder.findViewById(R.id.grid_switch) as GridSwitchView
        titleView = holder.findViewById(R.id.grid_title) as TextView
        summaryView = holder.findViewById(R.id.grid_summary) as TextView

        titleView.text = "$title"

        // "TIAN" is the fallback when nothing is stored.
        val dashType = dashCon(SpManager.getStringCompat(key,"TIAN"))
        setSummary(dashType)
        gridView.setGridType(dashType)
    }


    fun changed(dashType: DashType) {
        setSummary(dashType)
        gridView.setGridType(dashType)
    }


    private fun setSummary(gridEnum: DashType) {
        val array = context.resources.getStringArray(R.array.set_dash_type_entries)
        // The entries array must follow the enum's declaration order, because the ordinal is used
        // as the index.
        summaryView.text = array[gridEnum.ordinal].toString()

    }


    /**
     * Matches by exact constant name. Any unknown name, such as "XYZ", falls back to TIAN.
     */
    private fun dashCon(key: String): DashType {
        for (type in DashType.values()) {
            if (key != type.name) {
                continue
            }
            return type
        }
        return DashType.TIAN
    }

}
