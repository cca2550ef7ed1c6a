/*
 * Shows a short toast with the given message on the given context.
 */
package com.norrovik.module_base.utils

import android.content.Context
import android.widget.Toast

object ToastUtil {
    fun shortToast(context: Context, msg: String?) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
