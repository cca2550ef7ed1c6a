// Stand-in for Huawei Push Kit's HmsMessageService (the HMS SDK is not served by Maven Central).
// A plain Android Service: the push host would deliver a new token through onNewToken.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class HmsMessageService : Service() {
    open fun onNewToken(token: String?) {
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
