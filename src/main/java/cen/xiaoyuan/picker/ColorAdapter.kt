/*
 * Holds a list of colors in which each position has its own count of shades.
 */
package cen.xiaoyuan.picker

interface ColorAdapter {
    fun size(): Int

    fun shades(position: Int): Int

    fun color(position: Int, shade: Int): Int
}
