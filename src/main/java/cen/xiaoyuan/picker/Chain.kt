/*
 * Tracks a selected adapter position and shade, and lets a ColorDecorator pass a color to the
 * chain.
 */
package cen.xiaoyuan.picker

interface Chain {
    fun getAdapter(): ColorAdapter

    fun getAdapterPosition(): Int

    fun getShadePosition(): Int

    fun setShade(position: Int)

    fun setColor(caller: ColorDecorator, color: Int)
}
