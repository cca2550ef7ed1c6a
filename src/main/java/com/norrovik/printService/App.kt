/*
 * Application start-up: plants a debug Timber tree, then fills ARouter's route table by hand
 * before ARouter.init. The paths in routes are grouped by their first segment and each group is
 * registered dynamically, after the built-in arouter group.
 */
package com.norrovik.printService

import android.app.Application

import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.android.arouter.routes.`ARouter$$Group$$arouter`
import com.mivilor.module_printer.ui.activity.BleListActivity
import com.mivilor.module_printer.ui.activity.PrinterManagementActivity
import com.norrovik.module_invoice.ui.activity.AliPrintActivity
import com.norrovik.module_invoice.ui.activity.FileListActivity
import com.norrovik.module_invoice.ui.activity.InvoiceTypeActivity
import com.norrovik.module_invoice.ui.activity.PrintActivity
import com.norrovik.printService.activity.ProtocolActivity
import com.norrovik.printService.ui.activity.HomeActivity
import com.norrovik.printService.ui.activity.SettingsActivity

import timber.log.Timber

class App : Application() {

    /**
     * ARouter 的路由表。ARouter 通常扫描 dex 中注解生成的类，这里直接按组注册。
     */
    private val routes: Map<String, Class<*>> = mapOf(
        "/main/Home" to HomeActivity::class.java,
        "/printer/BleList" to BleListActivity::class.java,
        "/printer/printerManagement" to PrinterManagementActivity::class.java,
        "/invoice/type" to InvoiceTypeActivity::class.java,
        "/invoice/print" to PrintActivity::class.java,
        "/invoice/aliPrint" to AliPrintActivity::class.java,
        "/invoice/fileList" to FileListActivity::class.java,
        "/settings/settings" to SettingsActivity::class.java,
        "/settings/protocol" to ProtocolActivity::class.java
    )

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        // 拦截器服务须在 init 之前注册，init 时会取它
        LogisticsCenter.addRouteGroupDynamic("arouter", `ARouter$$Group$$arouter`())
        // "/main/Home".split("/") gives ["", "main", "Home"], so index 1 is the group; the nine
        // routes form four groups: main, printer, invoice and settings.
        routes.entries.groupBy { it.key.split("/")[1] }.forEach { (group, entries) ->
            LogisticsCenter.addRouteGroupDynamic(group) { atlas ->
                entries.forEach { atlas[it.key] = RouteMeta.build(RouteType.ACTIVITY, it.value, it.key, group, -1, Int.MIN_VALUE) }
            }
        }
        // init runs last, so every group is already registered when it starts.
        ARouter.init(this)
    }
}
