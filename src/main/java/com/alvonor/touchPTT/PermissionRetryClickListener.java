/*
 * Dialog button listener that repeats the storage-permission request for the callback it wraps,
 * reusing that callback's activity, permission list and request code, with codes 0 and 1 sent as
 * 1.
 */
package com.alvonor.touchPTT;

import android.content.DialogInterface;

class PermissionRetryClickListener implements DialogInterface.OnClickListener {
	final PermissionResultCallback callback;

	PermissionRetryClickListener(PermissionResultCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		int requestCode = callback.requestCode > 1 ? callback.requestCode : 1;
		com.fadai.library.PermissionUtils.requestMorePermissions(
				callback.settings.activity, callback.settings.storagePermissions,
				requestCode);
	}
}
