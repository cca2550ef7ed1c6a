/*
 * Permission request handed to the rationale dialog, where proceed asks Android again for the
 * storage permissions with request code 1 and cancel shows the denial. The activity is held
 * through a weak reference, so both methods do nothing once it has been collected.
 */
package com.norrovik.module_invoice.ui.activity

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class PDFInvoicePrintActivityGetStoragePermissionsPermissionRequest constructor(target: PDFInvoicePrintActivity) : PermissionRequest {

    private val weakTarget: WeakReference<PDFInvoicePrintActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_GETSTORAGEPERMISSIONS, 1)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDenide()
    }
}
