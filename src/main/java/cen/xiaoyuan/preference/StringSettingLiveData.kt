/*
 * Supplies the string-specific pieces of a SettingLiveData: resolving the default from a string
 * resource and reading and writing the value as a SharedPreferences string.
 */
package cen.xiaoyuan.preference

import android.content.SharedPreferences
import androidx.core.content.edit
import cen.xiaoyuan.application

class StringSettingLiveData : SettingLiveData<String> {

    /**
     * Both suffixes are left null.
     */
    constructor(keyRes: Int, defaultValueRes: Int) : this(null, keyRes, null, defaultValueRes)
    constructor(nameSuffix: String?, keyRes: Int, keySuffix: String?, defaultValueRes: Int) :
            super(nameSuffix, keyRes, keySuffix, defaultValueRes)

    init {
        // Runs after the base constructor, so init() can reach these overrides.
        init()
    }

    override fun getDefaultValue(default: Int): String {
        return application.getString(default)
    }

    override fun getValue(sharedPreferences: SharedPreferences, key: String, default: String): String {
        // The non-null default means a missing key yields that default rather than null.
        return sharedPreferences.getString(key, default)!!
    }

    override fun putValue(sharedPreferences: SharedPreferences, key: String, value: String) {
        sharedPreferences.edit {
            putString(key, value)
        }
    }
}
