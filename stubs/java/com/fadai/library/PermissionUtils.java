// A stand-in for com.fadai.library.PermissionUtils (not served), not the real library: a small helper over Android's
// permission calls (ContextCompat.checkSelfPermission, ActivityCompat.requestPermissions) with the members the app calls.
package com.fadai.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

	public interface PermissionCheckCallBack {
		/** All the permissions are granted. */
		void onHasPermission();

		/** Refused before: the system advises to explain why they are needed. */
		void onUserHasAlreadyTurnedDown(String... permission);

		/** Not asked yet, or refused with "don't ask again". */
		void onUserHasAlreadyTurnedDownAndDontAsk(String... permission);
	}

	/** Reports whether the permissions are granted, and if not, how they were refused. */
	public static void checkMorePermissions(Context context, String[] permissions, PermissionCheckCallBack callBack) {
		String[] denied = deniedPermissions(context, permissions);
		if (denied.length == 0) {
			callBack.onHasPermission();
		} else if (anyRationale(context, denied)) {
			callBack.onUserHasAlreadyTurnedDown(denied);
		} else {
			callBack.onUserHasAlreadyTurnedDownAndDontAsk(denied);
		}
	}

	/** Asks the user for the permissions; the answer comes to the activity's onRequestPermissionsResult. */
	public static void requestMorePermissions(Context context, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
	}

	/** Called from onRequestPermissionsResult: a refused permission without a rationale was refused for good. */
	public static void onRequestMorePermissionsResult(Context context, String[] permissions, PermissionCheckCallBack callback) {
		String[] denied = deniedPermissions(context, permissions);
		if (denied.length == 0) {
			callback.onHasPermission();
			return;
		}
		for (String permission : denied) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
				callback.onUserHasAlreadyTurnedDownAndDontAsk(denied);
				return;
			}
		}
		callback.onUserHasAlreadyTurnedDown(denied);
	}

	/** Opens the app's page in the system settings, where the user can grant the permissions. */
	public static void toAppSetting(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static String[] deniedPermissions(Context context, String[] permissions) {
		List<String> denied = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		return denied.toArray(new String[0]);
	}

	private static boolean anyRationale(Context context, String[] permissions) {
		for (String permission : permissions) {
			if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
				return true;
			}
		}
		return false;
	}
}
