package cen.xiaoyuan.preference

import android.content.Context

object PreferenceManagerCompat {
    /**
     * Returns the default shared preferences file name.
     *
     * @param context A context
     * @return The default shared preferences file name
     */
    fun getDefaultSharedPreferencesName(context: Context): String {
        // Matches the name PreferenceManager uses, so this file is the same one behind
        // defaultSharedPreferences.
        return context.packageName + "_preferences"
    }

    /**
     * Returns the file mode of the default shared preferences file.
     *
     * @return The default shared preferences file's mode.
     */
    fun getDefaultSharedPreferencesMode(): Int {
        // Readable only by this app.
        return Context.MODE_PRIVATE
    }
}
