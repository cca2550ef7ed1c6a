package com.mivilor.module_printer.model.response

/**
 * 检查更新地址
 * @property sn 固件升级地址
 */
data class CheckForUpdatesResp (
    val sn: String
)
