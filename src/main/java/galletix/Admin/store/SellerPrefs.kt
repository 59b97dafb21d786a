package galletix.Admin.store

import android.content.Context

/**
 * Reads the working date and sales session that the settings screen saves in AdminPrefs.
 */
object SellerPrefs {
    private fun prefs(context: Context) = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)

    fun getSelectedDate(context: Context): String = prefs(context).getString("selected_date", "") ?: ""

    /**
     * The id is stored as an Int and returned as its decimal text; unset gives "0".
     */
    fun getCurrentSalesTimeId(context: Context): String = prefs(context).getInt("selected_time_id", 0).toString()
}
