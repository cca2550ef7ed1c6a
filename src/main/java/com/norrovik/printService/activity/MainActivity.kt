/*
 * Opens BleListActivity only once location permission is granted and the GPS provider is on.
 * onCreate starts the PermissionHelper check, and permission results are forwarded to it; the
 * public dialog methods, startLocationCheck and exitOnPermissionDenied are not called in this
 * file. Returning from a system settings screen comes through onActivityResult, which uses the
 * request code to repeat the check that sent the user there. Once GPS is on, a two-second timer
 * opens the device list and finishes this activity.
 */
package com.norrovik.printService.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.norrovik.printService.R

import permissions.dispatcher.PermissionRequest

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        PermissionHelper.checkLocationPermission(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding here is how the helper receives the grant result.
        PermissionHelper.onRequestPermissionsResult(this@MainActivity, requestCode, grantResults)
    }

    /**
     * The confirm button calls proceed and the cancel button calls cancel on the pending request,
     * through the two listener classes.
     */
    fun showRationaleDialog(request: PermissionRequest) {
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage("搜索蓝牙必须使用定位权限")
        dialog.setPositiveButton("确定", RationaleConfirmListener(request))
        dialog.setNegativeButton("取消", RationaleCancelListener(request))
        dialog.show()
    }

    fun showPermissionDeniedDialog() {
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage("无法获取定位权限，请到设置中设置")
        dialog.setPositiveButton("确定", DialogInterface.OnClickListener { _, _ ->
            val uri = Uri.parse("package:com.norrovik.printService")
            // Settings is opened for a result so that coming back re-runs the permission check in
            // onActivityResult.
            startActivityForResult(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri), settingsRequestCode)
        }).show()
    }

    /**
     * Runs 2000 ms with an empty onTick; the delay is its only effect before switching to the
     * device list.
     */
    private val locationTimer = object : CountDownTimer(2000, 1000) {
        override fun onFinish() {
            startActivity(Intent(this@MainActivity, BleListActivity::class.java))
            finish()
        }

        override fun onTick(millisUntilFinished: Long) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, a timer still running after the activity is destroyed would launch
        // BleListActivity anyway.
        locationTimer.cancel()
    }

    private fun isGpsEnabled(): Boolean {
        val locationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private val gpsRequestCode: Int = 897
    private val settingsRequestCode: Int = 898
    fun startLocationCheck() {
        val gpsEnabled = isGpsEnabled()
        // Only the GPS provider is checked; network location being on does not count.
        if (gpsEnabled) {
            locationTimer.start()
        } else {
            val dialog = AlertDialog.Builder(this)
            dialog.setMessage("搜索蓝牙必须打开GPS")
            dialog.setPositiveButton("确定", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Coming back from location settings re-runs this check, so the dialog
                    // reappears until GPS is on or the user cancels.
                    startActivityForResult(
                        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        gpsRequestCode
                    )
                }
            })
            dialog.setNegativeButton("取消", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    finish()
                    Toast.makeText(this@MainActivity, "请打开GPS", Toast.LENGTH_SHORT).show()
                }

            })
            dialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not read; only the request code decides which check repeats.
        if (requestCode == gpsRequestCode) {
            startLocationCheck()
        } else if (requestCode == settingsRequestCode) {
            PermissionHelper.checkLocationPermission(this@MainActivity)
        }
    }

    fun exitOnPermissionDenied() {
        Toast.makeText(this,"无法获取权限",Toast.LENGTH_SHORT).show()
        finish()
    }

}
