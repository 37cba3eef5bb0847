/*
 * Persists the dark-theme choice in private shared preferences and reads true when nothing has
 * been saved yet.
 */
package com.example.calnevan

import android.content.Context

object AppAppearanceStore {
    fun loadDarkTheme(context: Context): Boolean =
        context.getSharedPreferences("synchmyfiles_settings", Context.MODE_PRIVATE)
            .getBoolean("dark_theme", true)

    /**
     * apply() commits in memory at once and writes to disk in the background, so this returns
     * without waiting for the write.
     */
    fun saveDarkTheme(context: Context, darkTheme: Boolean) {
        context.getSharedPreferences("synchmyfiles_settings", Context.MODE_PRIVATE)
            .edit().putBoolean("dark_theme", darkTheme).apply()
    }
}
