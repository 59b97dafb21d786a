package galletix.Admin.ledger

import android.content.Context

/**
 * The admin's settings, kept in AdminPrefs: each value is read from and written to the preferences
 * when used, so every AppState sees the same values once the application context is set.
 */
class AppState {
    /**
     * Throws if setAppContext has not been called yet; no default is used.
     */
    private val prefs get() = appContext!!.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)

    /**
     * An unset value reads as 0 here and as an empty string for the text settings.
     */
    var adminId: Int
        get() = prefs.getInt("admin_id", 0)
        set(value) = prefs.edit().putInt("admin_id", value).apply()
    var selectedDate: String
        get() = prefs.getString("selected_date", "") ?: ""
        set(value) = prefs.edit().putString("selected_date", value).apply()
    var selectedTimeId: Int
        get() = prefs.getInt("selected_time_id", 0)
        set(value) = prefs.edit().putInt("selected_time_id", value).apply()
    var selectedTimeStr: String
        get() = prefs.getString("selected_time_str", "") ?: ""
        set(value) = prefs.edit().putString("selected_time_str", value).apply()

    companion object {
        private var appContext: Context? = null

        fun setAppContext(context: Context) {
            // Keeps only the application context, so no screen is held by this static field.
            appContext = context.applicationContext
        }
    }
}
