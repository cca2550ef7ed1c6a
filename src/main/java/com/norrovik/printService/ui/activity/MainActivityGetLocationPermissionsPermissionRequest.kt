/*
 * Pending permission request handed to showRationaleForLocation: proceed asks the system for the
 * permission set, and cancel calls showDenide.
 */
package com.norrovik.printService.ui.activity

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class MainActivityGetLocationPermissionsPermissionRequest(target: MainActivity) : PermissionRequest {

    /**
     * Weak, so a pending request does not keep the activity alive; once it is cleared, both calls
     * do nothing.
     */
    private val weakTarget: WeakReference<MainActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_GETLOCATIONPERMISSIONS, REQUEST_GETLOCATIONPERMISSIONS)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDenide()
    }
}
