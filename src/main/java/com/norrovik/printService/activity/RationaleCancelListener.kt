/*
 * Dialog button handler that cancels the wrapped PermissionRequest; it serves as the rationale
 * dialog's negative button.
 */
package com.norrovik.printService.activity

import android.content.DialogInterface

import permissions.dispatcher.PermissionRequest

class RationaleCancelListener(private val request: PermissionRequest) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        request.cancel();
    }
}
