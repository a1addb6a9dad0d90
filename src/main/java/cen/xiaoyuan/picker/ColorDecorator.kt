/*
 * Receives each new color along with the Chain that reports it.
 */
package cen.xiaoyuan.picker

interface ColorDecorator {
    fun onColorChanged(chain: Chain, color: Int)
}
