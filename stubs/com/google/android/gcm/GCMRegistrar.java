/*
 * Stand-in for Google's push client library (GCM), which no registry here serves: only the members that
 * the app calls. It keeps the registration id and the on-server flag in the app's SharedPreferences and
 * sends register and unregister requests to the device's push service as intents.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar {

    /** Package of the device's push service. */
    public static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
    public static final String INTENT_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String INTENT_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** The stand-in has no device requirements of its own. */
    public static void checkDevice(Context context) {
    }

    /** Fails when the app does not declare the permission that receives its messages. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /**
     * The GCM library returns an empty id once the app's version has changed since registering;
     * this stub returns the stored value.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    public static void register(Context context, String... senderIds) {
        context.startService(request(context, INTENT_REGISTER).putExtra("sender", TextUtils.join(",", senderIds)));
    }

    public static void unregister(Context context) {
        context.startService(request(context, INTENT_UNREGISTER));
    }

    /** The stand-in holds no receivers or tasks to release. */
    public static void onDestroy(Context context) {
    }

    /**
     * This stub has no expiry, whereas the library also reports false once the on-server lifespan
     * has passed.
     */
    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static Intent request(Context context, String action) {
        return new Intent(action).setPackage(PUSH_SERVICE_PACKAGE)
                .putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
