/*
 * Permission flow for the invoice activity, where the check runs getStoragePermissions at once,
 * shows a rationale, or asks the system. The result handler then routes a grant, a refusal that
 * still allows a rationale, and a refusal with no rationale left to the matching activity method.
 */
@file:JvmName("PDFInvoicePrintActivityPermissionsDispatcher")

package com.norrovik.module_invoice.ui.activity

import android.Manifest

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

private const val REQUEST_GETSTORAGEPERMISSIONS = 1
/**
 * Read and write storage are always checked and requested together as this pair.
 */
internal val PERMISSION_GETSTORAGEPERMISSIONS =
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun PDFInvoicePrintActivity.getStoragePermissionsWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_GETSTORAGEPERMISSIONS)) {
        getStoragePermissions()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETSTORAGEPERMISSIONS)) {
            showRationaleForStorage(PDFInvoicePrintActivityGetStoragePermissionsPermissionRequest(this))
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_GETSTORAGEPERMISSIONS, REQUEST_GETSTORAGEPERMISSIONS)
        }
    }
}

fun PDFInvoicePrintActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_GETSTORAGEPERMISSIONS -> {
            // Every entry must be granted, so for example read granted with write denied counts as
            // a refusal.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                getStoragePermissions()
            } else {
                // When the system no longer offers a rationale after a refusal, the user has
                // chosen not to be asked again, and only the settings page can grant the
                // permissions.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETSTORAGEPERMISSIONS)) {
                    onStorageNeverAskAgain()
                } else {
                    showDenide()
                }
            }
        }
    }
}
