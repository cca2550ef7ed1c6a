/*
 * Dialog button handler that proceeds with the wrapped PermissionRequest; it serves as the
 * rationale dialog's positive button.
 */
package com.norrovik.printService.activity

import android.content.DialogInterface

import permissions.dispatcher.PermissionRequest

class RationaleConfirmListener(private val request: PermissionRequest) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        request.proceed();
    }
}
