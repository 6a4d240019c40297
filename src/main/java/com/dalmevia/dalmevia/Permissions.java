/*
 * Checks and requests one runtime permission at a time, using the permission's constant as the
 * request code so the later result can be matched to an explanation message.
 */
package com.dalmevia.dalmevia;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

class Permissions {

	static final int INTERNET = 0;
	static final int WRITE = 1;

	static Boolean require(int permission, Activity activity) {

		String permName;

		switch (permission) {
			case INTERNET:
				permName = Manifest.permission.INTERNET;
				break;
			case WRITE:
				permName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				break;
			default:
				return true;
		}

		// Request the required permission
		if (ContextCompat.checkSelfPermission(activity, permName) != PackageManager.PERMISSION_GRANTED) {
			// The request is asynchronous: false means the caller must wait for
			// onRequestPermissionsResult and then call gavePermission.
			ActivityCompat.requestPermissions(activity, new String[]{permName}, permission);
			return false;
		}

		return true;

	}

	static Boolean gavePermission(int requestCode, int[] grantResults,
								  Activity activity) {

		// Only the first result is read since each request names one permission; an empty array
		// counts as denial.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			return true;

		switch (requestCode) {
			case INTERNET:
				ErrorNotification.notify(activity.getString(R.string.errorInternetPermissionExplanation), activity);
				break;
			case WRITE:
				ErrorNotification.notify(activity.getString(R.string.errorWritePermissionExplanation), activity);
				break;
		}

		return false;

	}

}
