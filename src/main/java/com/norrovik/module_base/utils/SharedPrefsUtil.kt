/*
 * Reads and writes Boolean and String values in one private preferences file. Writes use apply,
 * which updates memory at once and writes to disk asynchronously.
 */
package com.norrovik.module_base.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * 本地 SharedPreferences 存取
 */
object SharedPrefsUtil {
    private const val NAME = "config"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getValue(context: Context, key: String, defValue: Boolean): Boolean =
        prefs(context).getBoolean(key, defValue)

    fun getValue(context: Context, key: String, defValue: String): String =
        prefs(context).getString(key, defValue) ?: defValue

    fun putValue(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    fun putValue(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }
}
