/*
 * Supplies one GridSwitchView per DashType to an AdapterView, reusing a recycled view when given
 * one and setting its grid type. Item ids are the enum ordinals, so the third constant has id 2.
 */
package cen.xiaoyuan.apaters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import cen.xiaoyuan.R
import cen.xiaoyuan.views.DashType
import cen.xiaoyuan.views.GridSwitchView

class GridPaletteAdapter(private val grids: Array<DashType>) : BaseAdapter() {
    override fun getCount(): Int = grids.size

    override fun getItem(position: Int): DashType = grids[position]

    override fun getItemId(position: Int): Long = grids[position].ordinal.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The layout's root must be a GridSwitchView, or the cast throws.
        val view = (convertView as GridSwitchView?) ?: LayoutInflater.from(parent.context).inflate(R.layout.item_grid_selector, parent, false) as GridSwitchView
        view.setGridType(getItem(position))
        return view
    }
}
