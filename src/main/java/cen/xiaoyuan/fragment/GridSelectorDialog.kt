package cen.xiaoyuan.fragment

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import cen.xiaoyuan.R
import cen.xiaoyuan.apaters.GridPaletteAdapter
import cen.xiaoyuan.databinding.DialogGridSelectorBinding
import cen.xiaoyuan.views.DashType
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The choice goes out as a fragment result under the dialog's tag, which still reaches the host's
 * listener when the dialog is rebuilt after the activity is recreated. The rebuilt list keeps its
 * checked item.
 */
class GridSelectorDialog(private val def: Int = -1) :
    DialogFragment() {
    private lateinit var binding: DialogGridSelectorBinding

    /**
     * setupDialog runs after this method, so binding is already inflated when the palette is set
     * up there.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())

        binding = DialogGridSelectorBinding.inflate(layoutInflater)

        return builder.setView(binding.root)
            .setTitle(R.string.choose_grid_title)
            .setPositiveButton(R.string.choose_color_save) { _, _ ->
                setFragmentResult(tag!!, bundleOf(tag!! to binding.palette.checkedItemPosition))
            }.setNegativeButton(R.string.choose_color_close, null)
            .setNeutralButton(R.string.choose_color_def) { _, _ ->
                binding.palette.setItemChecked(0, true)
                // Position 0 is the default grid; the neutral button reports it directly instead
                // of reading the list's checked position.
                setFragmentResult(tag!!, bundleOf(tag!! to 0))
            }
            .show()
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        binding.palette.run {
            adapter = GridPaletteAdapter(DashType.values())
            // -1 means no preset choice, so the first DashType entry starts checked.
            setItemChecked(if (def == -1) 0 else def, true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Shows scroll indicators at both top and bottom; this call needs API 23.
                setScrollIndicators(View.SCROLL_INDICATOR_TOP or View.SCROLL_INDICATOR_BOTTOM)
            }
        }
    }
}
