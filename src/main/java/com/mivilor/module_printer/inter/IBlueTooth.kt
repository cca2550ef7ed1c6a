/*
 * Contract for a screen that can start and stop a scan.
 */
package com.mivilor.module_printer.inter

/**
 * 蓝牙搜索页面：开始、停止扫描
 */
interface IBlueTooth {
    fun startScan()

    fun stopScan()
}
