package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * STAND-IN for Play services' availability check, under the short name the shipped library had.
 */
public final class GooglePlayServicesUtil {

    private static final int SUCCESS = 0, SERVICE_MISSING = 1;

    private GooglePlayServicesUtil() {}

    /** SUCCESS when the Play services package is installed, otherwise SERVICE_MISSING. */
    public static int a(final Context context) {
        // Only checks that the package is installed, while the library also reports outdated or
        // disabled services.
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return SUCCESS;
        } catch (final PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}
