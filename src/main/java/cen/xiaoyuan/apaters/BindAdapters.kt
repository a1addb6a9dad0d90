/*
 * Data-binding adapters that let layouts label a font button, fade a view in or out, and switch a
 * view between visible and invisible.
 */
package cen.xiaoyuan.apaters

import android.view.View
import androidx.databinding.BindingAdapter
import cen.xiaoyuan.fadeToVisibilityUnsafe
import com.google.android.material.button.MaterialButton

@BindingAdapter("font_name", "char_length", requireAll = true)
fun MaterialButton.menuText(fontName: String, charLength: Int) {
    var name = fontName
    // A name longer than six characters keeps its first five plus an ellipsis, so "Monospace" with
    // 120 gives "Monos...(120)".
    if (fontName.length > 6) {
        name = fontName.substring(0, 5) + "..."
    }
    text = "$name($charLength)"
}

@BindingAdapter("fadeToVis")
fun View.fadeToVis(visible: Boolean){
    fadeToVisibilityUnsafe(visible)
}

@BindingAdapter("inVisible")
fun View.inVisible(value: Boolean = true){
    // INVISIBLE keeps the view's space in the layout.
    visibility = if (value) View.VISIBLE else View.INVISIBLE
}
