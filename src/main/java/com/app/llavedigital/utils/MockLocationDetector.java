/*
 * isUsingFakeGPS returns false at once when the build flag is set; otherwise it reads the secure
 * setting and, only if that is off, walks the package list through hasMockLocationApp.
 */
package com.app.llavedigital.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.app.llavedigital.BuildConfig;

/**
 * Fake GPS: the system's mock-location setting is on, or another installed app asks for
 * ACCESS_MOCK_LOCATION. A build with BYPASS_MOCK_LOCATION skips the check.
 */
public class MockLocationDetector {
    private static final String MOCK_PERMISSION = "android.permission.ACCESS_MOCK_LOCATION";

    public static boolean isUsingFakeGPS(Context context) {
        if (BuildConfig.BYPASS_MOCK_LOCATION) {
            return false;
        }
        // Only the string "1" counts as on; any other value, null included, leaves the answer to
        // the app scan.
        return "1".equals(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION)) || hasMockLocationApp(context);
    }

    private static boolean hasMockLocationApp(Context context) {
        for (PackageInfo app : context.getPackageManager()
                .getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            // This app's own package and packages requesting no permissions are passed over; the
            // first other package asking for the mock permission ends the scan with true.
            if (app.requestedPermissions == null
                    || app.packageName.equals(context.getPackageName())) {
                continue;
            }
            for (String permission : app.requestedPermissions) {
                if (MOCK_PERMISSION.equals(permission)) {
                    return true;
                }
            }
        }
        return false;
    }
}
