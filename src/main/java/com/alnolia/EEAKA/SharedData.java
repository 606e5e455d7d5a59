/*
 * Keeps the app's identifiers (event id, push regid, instance uuid, auth token, role) in the
 * default SharedPreferences, reached through one static Context, and supplies fixed app values.
 * Getters return an empty string for a missing key, and setters use apply, which updates the
 * in-memory preferences at once and writes to disk later.
 */
package com.alnolia.EEAKA;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.UUID;

/*
        * SharedPreferences helper functions
*/
public class SharedData {

    /**
     * Must be assigned before any getter or setter runs, since every one of them resolves the
     * preferences from it.
     */
    public static Context context;

    /**
     * Process-wide flags that start true each time the class is loaded; nothing in this class
     * changes them.
     */
    public static boolean mainScreenJustOpened = true;
    public static boolean appHasJustOpened = true;

    public static String getConfid () {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("confid", "");
    }

    public static void setConfid(String confid) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("confid", confid).apply();
    }


    public static String getRegid () {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("regid", "");
    }

    public static void setRegid(String regid) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("regid", regid).apply();
    }


    /**
     * Creates a random uuid on first use and stores it, so this never returns an empty string and
     * later calls return the same value until the preferences are cleared.
     */
    public static String getUUID () {
        String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("uuid", "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            setUUID(uuid);
        }
        return uuid;
    }

    public static void setUUID(String uuid) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uuid", uuid).apply();
    }


    public static String getAuthToken () {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("authToken", "");
    }

    public static void setAuthToken(String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("authToken", token).apply();
    }

    public static String getRegisteredRole () {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("registeredRole", "");
    }

    public static void setRegisteredRole(String role) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("registeredRole", role).apply();
    }

    /**
     * Reads the installed package's version code; failing to find the app's own package is turned
     * into an unchecked exception.
     */
    public static int getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    //fixed values for this app
    public static String getAppID() {
        return "EEAKA";
    }

    public static String getDeviceType() {
        return "android";
    }
}
