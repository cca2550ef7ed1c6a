/*
 * Routes the activity's location startup through runtime permission checks for coarse and fine
 * location plus external storage read and write. getLocationPermissionsWithPermissionCheck runs
 * getLocationPermissions when all are held, and otherwise shows the rationale or requests them.
 * The system's answer returns through onRequestPermissionsResult, matched by request code 0.
 */
@file:JvmName("MainActivityPermissionsDispatcher")

package com.norrovik.printService.ui.activity

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

internal const val REQUEST_GETLOCATIONPERMISSIONS = 0

/**
 * All four must be granted for hasSelfPermissions to pass.
 */
internal val PERMISSION_GETLOCATIONPERMISSIONS = arrayOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")

fun MainActivity.getLocationPermissionsWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_GETLOCATIONPERMISSIONS)) {
        getLocationPermissions()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETLOCATIONPERMISSIONS)) {
            showRationaleForLocation(MainActivityGetLocationPermissionsPermissionRequest(this))
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_GETLOCATIONPERMISSIONS, REQUEST_GETLOCATIONPERMISSIONS)
        }
    }
}

fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_GETLOCATIONPERMISSIONS -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                getLocationPermissions()
            } else {
                // A denial with no rationale left is treated as never-ask-again, sending the user
                // to app settings; otherwise the activity ends.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETLOCATIONPERMISSIONS)) {
                    onLocationNeverAskAgain()
                } else {
                    showDenide()
                }
            }
        }
        else -> {
        }
    }
}
