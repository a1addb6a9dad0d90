package cen.xiaoyuan.fragment

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import cen.xiaoyuan.R
import cen.xiaoyuan.databinding.DialogColorPickerBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The colours are kept in the arguments, which a dialog rebuilt after the activity is recreated
 * gets back in place of the ones set here, and the chosen colour goes out as a fragment result
 * under the dialog's tag, which still reaches the host's listener then.
 */
class ColorPickerDialog(def: Int = 0, colors: Int = 0) : DialogFragment() {
    private lateinit var binding: DialogColorPickerBinding

    init {
        arguments = bundleOf("def" to def, "colors" to colors)
    }

    private val def get() = requireArguments().getInt("def")
    private val colors get() = requireArguments().getInt("colors")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return MaterialAlertDialogBuilder(requireContext())
                .setView(DialogColorPickerBinding.inflate(layoutInflater).apply {
                    // Kept so the save button and setupDialog can read the picker.
                    binding = this
                }.root)
                .setTitle(R.string.choose_color_title)
                .setPositiveButton(R.string.choose_color_save) { _, _ ->
                    setFragmentResult(tag!!, bundleOf(tag!! to binding.lobsterPicker.color))
                }
                .setNegativeButton(R.string.choose_color_close, null)
                .setNeutralButton(R.string.choose_color_def) { _, _ -> setFragmentResult(tag!!, bundleOf(tag!! to def)) }
                .show()
    }

    /**
     * Runs after onCreateDialog, so binding is already initialized here.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val lobsterPicker = binding.lobsterPicker
        lobsterPicker.setColorHistoryEnabled(true)
        lobsterPicker.addDecorator(binding.shadeSlider)
        // The history and the starting color both come from colors.
        lobsterPicker.setHistory(colors)
        lobsterPicker.color = colors
        // Show scroll indicators at top and bottom
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) binding.scrollView.setScrollIndicators(View.SCROLL_INDICATOR_TOP or View.SCROLL_INDICATOR_BOTTOM)
    }
}
