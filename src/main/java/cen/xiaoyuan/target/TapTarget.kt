/*
 * Describes one step of a tour: a title, an optional description, screen bounds, an icon and a
 * tint flag. A caller waits for onReady before reading bounds and icon. The factories build
 * view-backed targets, and the toolbar variant locates its item view lazily and copies the bounds
 * and icon from a view target for that item.
 */
package cen.xiaoyuan.target

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar

/**
 * One step of a tour: what to highlight (bounds, in screen coordinates) and what to say about it.
 */
open class TapTarget(val title: CharSequence, val description: CharSequence?) {

    /**
     * Stays null until onReady has run its runnable, unless set directly.
     */
    var bounds: Rect? = null

    var icon: Drawable? = null

    // Whether the icon is drawn as a white silhouette instead of as is.
    var shouldTintTarget: Boolean = true
        /**
         * Only tintTarget changes this from outside.
         */
        private set

    /**
     * Runs the runnable once bounds (and icon) are known; targets without a view are ready at once.
     */
    open fun onReady(runnable: Runnable) {
        runnable.run()
    }

    /**
     * Returns the same target, so calls can be chained onto a factory.
     */
    fun tintTarget(tint: Boolean): TapTarget {
        shouldTintTarget = tint
        return this
    }

    companion object {

        @JvmStatic
        @JvmOverloads
        fun forView(view: View, title: CharSequence, description: CharSequence? = null): TapTarget =
            ViewTapTarget(view, title, description)

        @JvmStatic
        @JvmOverloads
        fun forToolbarMenuItem(
            toolbar: Toolbar,
            @IdRes itemId: Int,
            title: CharSequence,
            description: CharSequence? = null
        ): TapTarget = ToolbarMenuItemTapTarget(toolbar, itemId, title, description)
    }
}

/**
 * Looks the item's view up only when asked for bounds, after the toolbar has laid its menu out:
 * the action view, else a view with the item's id, else the toolbar itself.
 */
internal class ToolbarMenuItemTapTarget(
    private val toolbar: Toolbar,
    @IdRes private val itemId: Int,
    title: CharSequence,
    description: CharSequence?
) : ViewTapTarget(toolbar, title, description) {

    /**
     * The lookup happens inside onLaidOut, so it sees the toolbar's menu views as laid out.
     */
    override fun onReady(runnable: Runnable) {
        toolbar.onLaidOut {
            // Takes the menu item's action view first, then any child view with the item's id.
            val itemView = toolbar.menu.findItem(itemId)?.actionView
                ?: toolbar.findViewById<View>(itemId)
            // A detached view (e.g. an item in the overflow) would never be laid out.
            val view = itemView?.takeIf { it.isAttachedToWindow } ?: toolbar
            // A fresh view target is built for the chosen view and given this target's icon.
            val delegate = ViewTapTarget(view, title, description)
            delegate.icon = icon
            delegate.onReady {
                // The delegate's bounds and icon are copied onto this target before runnable runs,
                // so callers read them from the object they hold.
                bounds = delegate.bounds
                icon = delegate.icon
                runnable.run()
            }
        }
    }
}
