/*
 * Turns an on-screen View into a tap target: once the view is laid out, its screen rectangle
 * becomes the bounds and, if no icon was set, a bitmap snapshot of the view becomes the icon, then
 * the runnable runs.
 */
package cen.xiaoyuan.target

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View

open class ViewTapTarget(
    val view: View,
    title: CharSequence,
    description: CharSequence?
) : TapTarget(title, description) {

    override fun onReady(runnable: Runnable) {
        view.onLaidOut {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            // Screen coordinates, e.g. a 100x40 view at (20, 300) gives Rect(20, 300, 120, 340).
            bounds = Rect(
                location[0],
                location[1],
                location[0] + view.width,
                location[1] + view.height
            )
            // Zero-sized views are skipped because createBitmap rejects them; an icon set earlier
            // is kept.
            if (icon == null && view.width > 0 && view.height > 0) {
                // Get a Bitmap of the view
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                view.draw(canvas)
                icon = BitmapDrawable(view.context.resources, bitmap)
                icon!!.setBounds(0, 0, icon!!.intrinsicWidth, icon!!.intrinsicHeight)
            }
            runnable.run()
        }
    }
}
