/*
 * Keeps the SDK's push settings as strings in one app-private SharedPreferences file named
 * "net.dravivan.sdk", one key per setting. Every public getter and setter goes through the three
 * private helpers. A getter returns null until its setter has stored a value.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in the app's SharedPreferences.
 */
public class Preference {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("net.dravivan.sdk", Context.MODE_PRIVATE);
    }

    /**
     * Null means the key is absent, either never set or set to null, since putString with a null
     * value removes the key.
     */
    private static String get(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    private static void set(Context context, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // get straight after sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    /** The class name of the activity that a push opens. */
    public static String getGCMActivity(Context context) {
        return get(context, "gcm_activity");
    }

    public static void setGCMActivity(Context context, String className) {
        set(context, "gcm_activity", className);
    }

    public static String getNotificationChannelId(Context context) {
        return get(context, "notification_channel_id");
    }

    public static void setNotificationChannelId(Context context, String id) {
        set(context, "notification_channel_id", id);
    }

    public static String getNotificationChannelName(Context context) {
        return get(context, "notification_channel_name");
    }

    public static void setNotificationChannelName(Context context, String name) {
        set(context, "notification_channel_name", name);
    }

    /** The id of the push that opened the app. */
    public static String getPushParam(Context context) {
        return get(context, "push_param");
    }

    public static void setPushParam(Context context, String id) {
        set(context, "push_param", id);
    }
}
