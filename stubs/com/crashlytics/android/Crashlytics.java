/*
 * Stand-in for the old Fabric Crashlytics (com.crashlytics.android.Crashlytics), which no registry serves.
 * Only the members the project calls: keys, user and log lines are kept for the next report, and crash()
 * throws that report as a RuntimeException, as a crash-test call does.
 */
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Crashlytics {
    private static final Crashlytics instance = new Crashlytics();
    private static final Map<String, Object> keys = new TreeMap<>();
    private static final List<String> logLines = new ArrayList<>();
    private static String userIdentifier;
    private static String userName;

    public static Crashlytics getInstance() {
        return instance;
    }

    public void crash() {
        throw new RuntimeException("This is a crash: keys=" + keys + " user=" + userIdentifier
                + "/" + userName + " log=" + logLines);
    }

    public static synchronized void setBool(String key, boolean value) {
        keys.put(key, value);
    }

    public static synchronized void setFloat(String key, float value) {
        keys.put(key, value);
    }

    public static synchronized void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static synchronized void log(String msg) {
        logLines.add(msg);
    }
}
