/*
 * Receives the result of a storage-permission check that SettingsActivity starts, and routes it by
 * request code. Codes above 1 stand for a pending import, export or cache action, which runs
 * through runPendingAction once access is granted. After an earlier refusal, an explanation dialog
 * is shown whose OK button retries through PermissionRetryClickListener. After a permanent refusal
 * the permissions are requested again, with codes 0 and 1 sent as 1.
 */
package com.alvonor.touchPTT;

import android.widget.Toast;

class PermissionResultCallback implements com.fadai.library.PermissionUtils.PermissionCheckCallBack {

	final int requestCode;
	final SettingsActivity settings;
	PermissionResultCallback(SettingsActivity activity, int requestCode) {
		this.requestCode = requestCode;
		this.settings = activity;
	}

	@Override
	public void onHasPermission() {
		
		if (requestCode == 1 && settings.isEncryptedSettingsPending(false)) {
			Toast.makeText(settings.activity, R.string.newEncryptedsettings, Toast.LENGTH_LONG).show();
			settings.runPendingAction(3);
		} else if(requestCode == 0 && settings.isEncryptedSettingsPending(true)) {
			settings.runPendingAction(3);
		} else if (requestCode > 1) {
			settings.runPendingAction(requestCode);
		}
	}

	@Override
	public void onUserHasAlreadyTurnedDown(String... permission) {
		if (requestCode > 1) {
			settings.showPermissionExplanation(permission, new PermissionRetryClickListener(this));
		}
	}

	@Override
	public void onUserHasAlreadyTurnedDownAndDontAsk(String... permission) {
		int requestCode = this.requestCode > 1 ? this.requestCode : 1;
		com.fadai.library.PermissionUtils.requestMorePermissions(
				settings.activity, settings.storagePermissions,
				requestCode);
	}
}
