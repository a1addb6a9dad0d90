/*
 * Builds the settings screen from the settings XML and ties its preferences to dialogs and saved
 * values. Toggling single mode enables or disables the divide switch. The dash type preference and
 * three color preferences open dialogs on the child fragment manager, tagged with the preference
 * key. Their results come back through fragment result listeners registered under that same key,
 * which save the value through SpManager and refresh the preference. Color wiring is done in
 * onViewCreated, after onCreatePreferences has already inflated the preferences it looks up.
 */
package cen.xiaoyuan.preference

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import cen.xiaoyuan.R
import cen.xiaoyuan.SpManager
import cen.xiaoyuan.fragment.ColorPickerDialog
import cen.xiaoyuan.fragment.GridSelectorDialog
import cen.xiaoyuan.viewmodel.MainViewModel
import cen.xiaoyuan.views.DashType

class SettingsPreferenceFragment : BasePreferenceFragment() {

    private lateinit var sharedPreferences: SharedPreferences

    private val viewModel: MainViewModel by activityViewModels()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)

        changedAny<SwitchPreferenceCompat, Boolean>(R.string.set_key_single_mode) {
            get<SwitchPreferenceCompat>(R.string.set_key_divide)?.isEnabled = it
        }

        click(R.string.set_key_dash_type) {
            val defName = SpManager.getStringCompat(it.key, getString(R.string.set_dash_type_def_value))
            // The stored name is mapped back to its enum, and that enum's ordinal is passed as the
            // dialog's starting position.
            val defPosition = DashType.fromValue(defName).ordinal
            GridSelectorDialog(defPosition).show(childFragmentManager, it.key)
        }
        // Registered here, not at the click, so a dialog rebuilt after the activity is recreated
        // still reaches it.
        childFragmentManager.setFragmentResultListener(getString(R.string.set_key_dash_type), this) { key, result ->
            val dashType = DashType.values()[result.getInt(key)]
            // Publishing to the activity-scoped view model lets other fragments sharing it see the
            // change; the enum name is saved, matching what the click handler reads back.
            viewModel.dashType.value = dashType
            SpManager.putString(key, dashType.name)
            get<GridSelectorPreference>(R.string.set_key_dash_type)?.changed(dashType)
        }

    }

    private fun chooseColor(key: Int, colorRes: Int) {
        // The resource integer is the fallback color used when nothing has been saved for this
        // key.
        val defaultValue = resources.getInteger(colorRes)
        get<ColorPreference>(key)?.apply {
            initView {
                setColorValue(defaultValue)
            }
            // Registered with the preference, not at the click, so a dialog rebuilt after the
            // activity is recreated still reaches it.
            childFragmentManager.setFragmentResultListener(this.key, this@SettingsPreferenceFragment) { _, result ->
                // The color is saved before the preference view is updated.
                SpManager.putInt(this.key, result.getInt(this.key))
                setColorValue(result.getInt(this.key), true)
            }
            setOnPreferenceClickListener {
                it as ColorPreference
                // The dialog is seeded with the stored color, or the default when none is stored;
                // returning true marks the click as handled.
                showColorDialog(it, defaultValue)
                true
            }
        }
    }

    private inline fun <reified T : Preference, K> changedAny(key: Int, crossinline block: (K) -> Unit) {
        // newValue is cast to K unchecked, so K must match the preference's value type; returning
        // true lets the change be stored.
        get<T>(key)?.setOnPreferenceChangeListener { _, newValue ->
            block.invoke(newValue as K)
            true
        }
    }

    private fun showColorDialog(preference: ColorPreference, defValue: Int) {
        // Both the default and the current value are handed to the dialog.
        val value = SpManager.getIntCompat(preference.key, defValue)
        ColorPickerDialog(defValue, value).show(childFragmentManager, preference.key)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        chooseColor(R.string.set_key_text_color, R.integer.text_color_default)
        chooseColor(R.string.set_key_picture_background_color, R.integer.background_color_default)
        chooseColor(R.string.set_key_stroke_color, R.integer.stroke_color_default)
    }
}
