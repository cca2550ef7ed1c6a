/*
 * Receives Huawei push callbacks; only a refreshed push token is handled, by passing it to the
 * superclass and logging it.
 */
package com.mivilor.module_printer.service

import com.huawei.hms.push.HmsMessageService

import timber.log.Timber

/**
 * 接收华为推送
 */
class HwHmsMessageService : HmsMessageService() {
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        Timber.d("HW_MessageToken:-----------${token}------------")
    }
}
