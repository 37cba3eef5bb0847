/*
 * Stores the chosen language as a string in the same preferences file as the dark-theme flag; load
 * returns null until save has run once.
 */
package com.example.calnevan

import android.content.Context

object AppLanguageStore {
    /**
     * Same file name as AppAppearanceStore uses, so both settings live in one preferences file.
     */
    private const val FILE = "synchmyfiles_settings"
    private const val KEY = "language"

    fun load(context: Context): String? =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null)

    fun save(context: Context, language: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, language)
            .apply()
    }
}
