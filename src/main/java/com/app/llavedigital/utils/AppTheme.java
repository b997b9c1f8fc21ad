/*
 * Reports a fixed theme: getCurrentTheme returns THEME_OIION, isOiion returns true and isKeySecure
 * returns false.
 */
package com.app.llavedigital.utils;

public class AppTheme {

    public static final int THEME_KEYSECURE = 1;
    public static final int THEME_OIION = 0;

    public static int getCurrentTheme() {
        return THEME_OIION;
    }

    public static void setCurrentTheme(int theme) {
    }

    public static boolean isOiion() {
        return true;
    }

    public static boolean isKeySecure() {
        return false;
    }
}
