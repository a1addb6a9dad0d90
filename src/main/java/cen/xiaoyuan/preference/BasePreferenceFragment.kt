/*
 * Base class for the app's preference screens. It strips the reserved icon space from every
 * preference before the screen is installed and turns off overscroll on the list after the view is
 * created. It also gives subclasses lookup and click wiring by string-resource key, plus a
 * one-button message dialog.
 */
package cen.xiaoyuan.preference

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import androidx.preference.get
import androidx.recyclerview.widget.RecyclerView
import cen.xiaoyuan.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

abstract class BasePreferenceFragment : PreferenceFragmentCompat() {

    /**
     * Recurses into groups so that nested preferences at any depth also lose the icon indent.
     */
    private fun setAllPreferencesToAvoidHavingExtraSpace(preference: Preference) {
        preference.isIconSpaceReserved = false

        if (preference is PreferenceGroup) {
            for (i in 0 until preference.preferenceCount) {
                setAllPreferencesToAvoidHavingExtraSpace(preference[i])
            }
        }
    }


    /**
     * Runs before super so the preferences are already adjusted when the screen is attached.
     */
    override fun setPreferenceScreen(preferenceScreen: PreferenceScreen) {
        setAllPreferencesToAvoidHavingExtraSpace(preferenceScreen)
        super.setPreferenceScreen(preferenceScreen)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reflection walks two levels up from the runtime class. For example, from
        // AboutPreferenceFragment it goes up to BasePreferenceFragment and then to
        // PreferenceFragmentCompat, where the list field is declared. A deeper subclass would
        // search the wrong class.
        with(javaClass.superclass.superclass) {
            getDeclaredField("mList").apply {
                isAccessible = true
            }.let {
                (it.get(this@BasePreferenceFragment) as RecyclerView).overScrollMode = View.OVER_SCROLL_NEVER
            }
        }
    }

    /**
     * Returning true marks the click as handled. If no preference has this key, nothing is
     * registered.
     */
    protected fun click(@StringRes key: Int, block: (Preference) -> Unit) {
        get<Preference>(key)?.setOnPreferenceClickListener {
            block(it)
            true
        }
    }

    protected fun <T : Preference?> get(@StringRes key: Int): T? = findPreference(getString(key))

    fun showDialog(message: String, title: String) {
        MaterialAlertDialogBuilder(requireContext()).apply {
            setTitle(title)
            setMessage(message)
            setPositiveButton(R.string.ok, null)
        }.create().show()
    }

}
