package cen.xiaoyuan.fragment

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import cen.xiaoyuan.R
import cen.xiaoyuan.databinding.DialogColorPickerBinding
import cen.xiaoyuan.picker.ColorDecorator
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ColorPickerDialog(private val def: Int = 0, private val colors: Int = 0, private val unit: ((Int) -> Unit)? = null) : DialogFragment() {
    private lateinit var binding: DialogColorPickerBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return MaterialAlertDialogBuilder(requireContext())
                .setView(DialogColorPickerBinding.inflate(layoutInflater).apply {
                    // Kept so the save button and setupDialog can read the picker.
                    binding = this
                }.root)
                .setTitle(R.string.choose_color_title)
                .setPositiveButton(R.string.choose_color_save) { _, _ ->
                    unit?.invoke(binding.lobsterPicker.color)
                }
                .setNegativeButton(R.string.choose_color_close, null)
                .setNeutralButton(R.string.choose_color_def) { _, _ -> unit?.invoke(def) }
                .show()
    }

    /**
     * Runs after onCreateDialog, so binding is already initialized here.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val lobsterPicker = binding.lobsterPicker
        lobsterPicker.setColorHistoryEnabled(true)
        lobsterPicker.addDecorator(binding.shadeSlider as ColorDecorator)
        // The history and the starting color both come from colors.
        lobsterPicker.setHistory(colors)
        lobsterPicker.color = colors
        // Show scroll indicators at top and bottom
        if (Build.VERSION.SDK_INT >= 23) binding.scrollView.setScrollIndicators(3)
    }
}
