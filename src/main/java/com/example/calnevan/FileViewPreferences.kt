/*
 * Stores the grid toggle and the column count in private shared preferences, keeping the column
 * count within 3 to 5 on both read and write.
 */
package com.example.calnevan

import android.content.Context

object FileViewPreferences {
    private const val GRID_KEY = "file_view_grid"
    private const val COLUMNS_KEY = "file_view_columns"

    private fun settings(context: Context) = context.getSharedPreferences(
        "synchmyfiles_settings",
        Context.MODE_PRIVATE
    )

    fun loadGrid(context: Context) = settings(context).getBoolean(GRID_KEY, false)

    /**
     * An out-of-range stored value resets to 3 instead of being clamped, so a stored 7 loads as 3,
     * not 5.
     */
    fun loadColumns(context: Context) =
        settings(context).getInt(COLUMNS_KEY, 3).takeIf { it in 3..5 } ?: 3

    fun save(context: Context, grid: Boolean, columns: Int) = settings(context)
        .edit()
        .putBoolean(GRID_KEY, grid)
        .putInt(COLUMNS_KEY, columns.coerceIn(3, 5))
        .apply()
}
