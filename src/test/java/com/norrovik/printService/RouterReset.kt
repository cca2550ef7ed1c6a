package com.norrovik.printService

import com.alibaba.android.arouter.launcher.ARouter

/**
 * ARouter keeps its state in statics that outlive a test's Application: let the next test's App init it anew.
 */
fun resetRouter() {
    ARouter.openDebug()
    ARouter.getInstance().destroy()
}
