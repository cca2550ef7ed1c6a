/*
 * Gates FileListActivity's file loading behind storage permission. If all of
 * PERMISSION_GETSTORAGEPERMISSIONS are held, getStoragePermissions runs at once. Otherwise a
 * rationale dialog gets a request object, or the system prompt opens directly. The result handler
 * loads the list on a grant. On a denial it calls onStorageNeverAskAgain when no rationale would
 * be shown, and showDenide otherwise.
 */
@file:JvmName("FileListActivityPermissionsDispatcher")

package com.norrovik.module_invoice.ui.activity

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils


private const val REQUEST_GETSTORAGEPERMISSIONS = 0

public fun FileListActivity.getStoragePermissionsWithPermissionCheck() {
	if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_GETSTORAGEPERMISSIONS)) {
		getStoragePermissions()
	} else {
		if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETSTORAGEPERMISSIONS)) {
			showRationaleForStorage(FileListActivityGetStoragePermissionsPermissionRequest(this))
		} else {
			ActivityCompat.requestPermissions(this, PERMISSION_GETSTORAGEPERMISSIONS, REQUEST_GETSTORAGEPERMISSIONS)
		}
	}
}

public fun FileListActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
	when (requestCode) {
		REQUEST_GETSTORAGEPERMISSIONS -> {
			if (PermissionUtils.verifyPermissions(*grantResults)) {
				getStoragePermissions()
			} else {
				if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETSTORAGEPERMISSIONS)) {
					onStorageNeverAskAgain()
				} else {
					showDenide()
				}
			}
		}
	}
}
