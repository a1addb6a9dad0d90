/*
 * When invoked, draws the factory's calligraphy sheet onto the bitmap it was given.
 */
package cen.xiaoyuan.fragment

import android.graphics.Bitmap
import android.graphics.Canvas
import cen.xiaoyuan.factory.ChinesePinYinCalligraphyFactory

/**
 * 将字帖绘制到位图上
 */
internal class FactoryDrawAction(
    private val factory: ChinesePinYinCalligraphyFactory,
    private val bitmap: Bitmap
) :
    () -> Boolean {
    override fun invoke(): Boolean {
        factory.onDraw(Canvas(bitmap))
        // The result is always false, whether or not the drawing changed anything.
        return false
    }

}
