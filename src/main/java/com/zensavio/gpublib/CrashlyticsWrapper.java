/*
 * Forwards static calls to Crashlytics: custom keys of three types, the user identifier and name,
 * log lines and a forced crash. Each method is a one-line pass-through that keeps no state of its
 * own.
 */
package com.zensavio.gpublib;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsWrapper {

    public static void crash() {
        // Throws on purpose so crash reporting can be tested.
        Crashlytics.getInstance().crash();
    }

    public static void setBoolValue(String key, boolean val) {
        Crashlytics.setBool(key, val);
    }

    public static void setFloatValue(String key, float val) {
        Crashlytics.setFloat(key, val);
    }

    public static void setIntValue(String key, int val) {
        Crashlytics.setInt(key, val);
    }

    public static void setUserIdentifier(String identifier) {
        Crashlytics.setUserIdentifier(identifier);
    }

    public static void setUserName(String name) {
        Crashlytics.setUserName(name);
    }

    public static void writeCrashLog(String log) {
        Crashlytics.log(log);
    }

}
