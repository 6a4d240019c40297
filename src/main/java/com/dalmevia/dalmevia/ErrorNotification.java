package com.dalmevia.dalmevia;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error message to the user.
 */
class ErrorNotification {

	/**
	 * Any Context that can show a toast, such as an Activity, will do.
	 */
	static void notify(String message, Context context) {

		// A long toast, so the message stays up for Toast.LENGTH_LONG.
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();

	}
}
