/*
 * Location permission flow for MainActivity, built on PermissionsDispatcher's helpers.
 * checkLocationPermission calls startLocationCheck when both location permissions are held, shows
 * a rationale dialog when the system asks for one, and otherwise requests them. The answer comes
 * back through onRequestPermissionsResult under REQUEST_LOCATION.
 */
package com.norrovik.printService.activity

import android.Manifest

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.PermissionUtils

/**
 * 定位权限申请：已授权则检查 GPS，需要说明时弹出说明，否则向系统申请。
 */
object PermissionHelper {
    private const val REQUEST_LOCATION = 1
    private val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    fun checkLocationPermission(activity: MainActivity) {
        // hasSelfPermissions is true only when every permission in the array is granted.
        if (PermissionUtils.hasSelfPermissions(activity, *PERMISSIONS)) {
            activity.startLocationCheck()
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, *PERMISSIONS)) {
            activity.showRationaleDialog(LocationRequest(activity))
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_LOCATION)
        }
    }

    /**
     * 拒绝且不再询问时引导到设置，否则退出
     */
    fun onRequestPermissionsResult(activity: MainActivity, requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_LOCATION) return
        // A single denied entry counts as a denial.
        if (PermissionUtils.verifyPermissions(*grantResults)) {
            activity.startLocationCheck()
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, *PERMISSIONS)) {
            activity.showPermissionDeniedDialog()
        } else {
            activity.exitOnPermissionDenied()
        }
    }

    private class LocationRequest(activity: MainActivity) : PermissionRequest {
        /**
         * Held weakly so a pending rationale dialog does not keep a destroyed activity alive; if
         * the activity is gone, proceed and cancel do nothing.
         */
        private val activityRef = WeakReference(activity)

        override fun proceed() {
            activityRef.get()?.let { ActivityCompat.requestPermissions(it, PERMISSIONS, REQUEST_LOCATION) }
        }

        override fun cancel() {
            activityRef.get()?.exitOnPermissionDenied()
        }
    }
}
