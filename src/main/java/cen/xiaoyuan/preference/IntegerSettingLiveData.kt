/*
 * Exposes one integer preference as observable data. Values are read and written through
 * SharedPreferences getInt and putInt, and the fallback comes from an integer resource.
 */
package cen.xiaoyuan.preference

import android.content.SharedPreferences

import androidx.annotation.IntegerRes
import androidx.annotation.StringRes

import cen.xiaoyuan.application
import cen.xiaoyuan.getInteger

class IntegerSettingLiveData(
    nameSuffix: String?,
    @StringRes keyRes: Int,
    keySuffix: String?,
    @IntegerRes defaultValueRes: Int
) : SettingLiveData<Int>(nameSuffix, keyRes, keySuffix, defaultValueRes) {
    init {
        // This runs after the superclass constructor, so any overrides reached from init() see
        // this subclass fully built.
        init()
    }

    constructor(
        @StringRes keyRes: Int,
        @IntegerRes defaultValueRes: Int
    ) : this(null, keyRes, null, defaultValueRes)

    override fun getValue(
        sharedPreferences: SharedPreferences,
        key: String,
        defaultValue: Int
    ): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

    override fun putValue(sharedPreferences: SharedPreferences, key: String, value: Int) {
        with(sharedPreferences.edit()) {
            putInt(key, value)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            apply()
        }
    }

    override fun getDefaultValue(@IntegerRes defaultValueRes: Int): Int {
        return application.getInteger(defaultValueRes)
    }
}
