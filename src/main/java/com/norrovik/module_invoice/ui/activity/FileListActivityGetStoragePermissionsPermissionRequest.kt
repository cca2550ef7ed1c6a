/*
 * Resumes or drops the storage request from the rationale dialog, and does nothing once the weakly
 * held activity is gone.
 */
package com.norrovik.module_invoice.ui.activity

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

public class FileListActivityGetStoragePermissionsPermissionRequest(target: FileListActivity) : PermissionRequest {
	private val weakTarget: WeakReference<FileListActivity> = WeakReference(target)

	override fun proceed() {
		val target = weakTarget.get() ?: return
		// This 0 must match the dispatcher's REQUEST_GETSTORAGEPERMISSIONS, or the result is
		// ignored.
		ActivityCompat.requestPermissions(target, PERMISSION_GETSTORAGEPERMISSIONS, 0)
	}

	override fun cancel() {
		val target = weakTarget.get() ?: return
		target.showDenide()
	}
}
