package cen.xiaoyuan.preference

import android.content.SharedPreferences

import androidx.lifecycle.LiveData
import androidx.preference.PreferenceManager

import cen.xiaoyuan.application

/**
 * The default shared preferences of the preference framework for the application.
 */
val defaultSharedPreferences: SharedPreferences by lazy {
    // Created on first access. The application must be set before then.
    PreferenceManager.getDefaultSharedPreferences(application)
}

/**
 * Unchecked cast to T. A value that was never set returns null without any check here.
 */
@Suppress("UNCHECKED_CAST")
fun <T> LiveData<T>.getValueCompat(): T = value as T
