/*
 * Exposes one SharedPreferences key as LiveData whose value tracks the stored entry. The
 * constructor picks the file and builds the key. init() loads the first value and registers for
 * changes. Later changes to that key reload the value. Subclasses supply the typed default, read
 * and write.
 */
package cen.xiaoyuan.preference

import android.content.SharedPreferences
import androidx.annotation.AnyRes
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import cen.xiaoyuan.application

/**
 * One shared-preferences key as LiveData. The file is the default one, or "<default>_<nameSuffix>";
 * the key is the string resource, with "_<keySuffix>" when given. Subclasses call init() once they
 * are constructed.
 */
abstract class SettingLiveData<T>(
    nameSuffix: String?,
    @StringRes keyRes: Int,
    keySuffix: String?,
    @AnyRes private val defaultValueRes: Int
) : LiveData<T>(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The file is chosen once, at construction. Example: nameSuffix "x" opens the default file
     * name followed by "_x", in the default mode.
     */
    private val sharedPreferences: SharedPreferences =
        if (nameSuffix == null) defaultSharedPreferences
        else application.getSharedPreferences(
            PreferenceManagerCompat.getDefaultSharedPreferencesName(application) + "_" + nameSuffix,
            PreferenceManagerCompat.getDefaultSharedPreferencesMode()
        )

    /**
     * Example: if the string resource is "theme" and keySuffix is "dark", the key is "theme_dark".
     */
    private val key: String = application.getString(keyRes).let {
        if (keySuffix == null) it else "${it}_$keySuffix"
    }

    /**
     * This is not called from the base constructor. getDefaultValue and getValue are abstract, and
     * calling them there would run subclass code before its properties exist.
     */
    protected fun init() {
        loadValue()
        // The preferences hold listeners weakly; Settings keeps every instance alive.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    private fun loadValue() {
        // Assigning value goes through LiveData.setValue, so this must run on the main thread.
        value = getValue(sharedPreferences, key, getDefaultValue(defaultValueRes))
    }

    abstract fun getDefaultValue(@AnyRes defaultValueRes: Int): T

    abstract fun getValue(sharedPreferences: SharedPreferences, key: String, defaultValue: T): T

    abstract fun putValue(sharedPreferences: SharedPreferences, key: String, value: T)

    /**
     * Does not set value itself. The value updates when the change listener reports this key.
     */
    fun putValue(value: T) = putValue(sharedPreferences, key, value)

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Changes to other keys in the same file are ignored.
        if (key == this.key) loadValue()
    }
}
