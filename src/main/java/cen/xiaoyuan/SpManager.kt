/*
 * Wraps the default SharedPreferences in one object, with typed reads and writes. init must run
 * before any other call. Writes go through core-ktx edit, which applies them: memory is updated at
 * once and the disk later. The Compat readers accept a null key and fall back to the default
 * instead of throwing.
 */
package cen.xiaoyuan

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.preference.PreferenceManager

/**
 * Reads and writes the app's default shared preferences, the same file the preference screens and
 * the SettingLiveData in Settings use, so a value put here is seen there too.
 */
object SpManager {

    /**
     * Until init runs, any read or write throws UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun getBoolean(key: String, def: Boolean): Boolean = sp.getBoolean(key, def)

    fun putBoolean(key: String, value: Boolean) = sp.edit { putBoolean(key, value) }

    /**
     * The platform getString is nullable; the elvis makes the result non-null.
     */
    fun getString(key: String, def: String): String = sp.getString(key, def) ?: def

    fun putString(key: String, value: String) = sp.edit { putString(key, value) }

    fun putInt(key: String, value: Int) = sp.edit { putInt(key, value) }

    /**
     * A preference's key may be null, and a value stored under another type reads as def.
     */
    fun getStringCompat(key: String?, def: String): String =
        if (key == null) def else runCatching { getString(key, def) }.getOrDefault(def)

    /**
     * For example, reading an int from a key that holds a string throws ClassCastException inside
     * runCatching, and the call returns def.
     */
    fun getIntCompat(key: String?, def: Int): Int =
        if (key == null) def else runCatching { sp.getInt(key, def) }.getOrDefault(def)
}
