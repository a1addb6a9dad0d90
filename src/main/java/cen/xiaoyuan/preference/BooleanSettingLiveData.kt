/*
 * SettingLiveData for true/false settings. The default value comes from a bool resource, and
 * values are read and written through SharedPreferences.
 */
package cen.xiaoyuan.preference

import android.content.SharedPreferences
import androidx.annotation.BoolRes
import androidx.annotation.StringRes
import androidx.core.content.edit
import cen.xiaoyuan.application
import cen.xiaoyuan.getBoolean

class BooleanSettingLiveData : SettingLiveData<Boolean> {

    /**
     * init() runs only after the superclass constructor has stored the name, key and default.
     */
    constructor(nameSuffix: String?, @StringRes keyRes: Int, keySuffix: String?, @BoolRes defValueRes: Int) : super(nameSuffix,  keyRes, keySuffix,defValueRes) {
        init()
    }

    constructor(@StringRes keyRes: Int, @BoolRes defValueRes: Int) : this(null, keyRes, null, defValueRes)

    override fun getDefaultValue(@BoolRes defValueRes: Int): Boolean = application.getBoolean(defValueRes)

    override fun getValue(sharedPreferences: SharedPreferences, key: String, defValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defValue)
    }

    /**
     * The core-ktx edit block applies the change asynchronously by default.
     */
    override fun putValue(sharedPreferences: SharedPreferences, key: String, value: Boolean) {
        sharedPreferences.edit {
            putBoolean(key, value)
        }
    }
}
