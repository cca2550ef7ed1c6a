/*
 * Keeps the added printers as one Gson JSON array under a single preferences key. Each add or
 * remove reads the whole list, changes it and writes all of it back.
 */
package com.mivilor.module_printer.utils

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mivilor.module_printer.model.entity.Printer
import com.norrovik.module_base.utils.SharedPrefsUtil

/**
 * 已添加的打印机列表，以 JSON 保存在 SharedPreferences
 */
object PrinterSharedPrefsUtils {
    private const val KEY = "printerList"

    fun getPrinterList(context: Context): MutableList<Printer> {
        val json = SharedPrefsUtil.getValue(context, KEY, "")
        // An empty stored string means nothing has been saved yet, so a new empty list is
        // returned.
        if (json.isEmpty()) return mutableListOf()
        return Gson().fromJson(json, object : TypeToken<MutableList<Printer>>() {}.type)
    }

    fun addPrinter(context: Context, printer: Printer) {
        save(context, getPrinterList(context).apply { add(printer) })
    }

    fun removePrinter(context: Context, index: Int) {
        // index must lie within the stored list, or removeAt throws.
        save(context, getPrinterList(context).apply { removeAt(index) })
    }

    private fun save(context: Context, list: List<Printer>) {
        SharedPrefsUtil.putValue(context, KEY, Gson().toJson(list))
    }
}
