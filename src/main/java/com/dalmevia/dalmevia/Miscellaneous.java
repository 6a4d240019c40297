package com.dalmevia.dalmevia;

import android.os.Build;

/**
 * Device checks shared by the activities.
 */
@SuppressWarnings("WeakerAccess")
public class Miscellaneous {

    /**
     * Tries to determine if the app is running on Kindle
     *
     * @return Whether the app is running on Kindle.
     */
    public static boolean onKindle() {

        // Exact, case-sensitive match on the manufacturer name.
        if (Build.MANUFACTURER.equals("Amazon")) {
            return true;
        }
        return false;

    }
}
