// Stand-in for the Conviva SDK (not served here; its gateway can't be reached): keeps the
// settings and the application events it is sent.
package com.conviva.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConvivaAnalytics {
    public static String customerKey;
    public static Map<String, Object> settings;
    public static boolean foreground = true;
    public static final List<String> appEvents = new ArrayList<>();

    public static void init(Context context, String key, Map<String, Object> settingsMap) {
        customerKey = key;
        settings = settingsMap;
    }

    public static ConvivaVideoAnalytics buildVideoAnalytics(Context context) {
        return new ConvivaVideoAnalytics();
    }

    public static void reportAppForegrounded() {
        foreground = true;
    }

    public static void reportAppBackgrounded() {
        foreground = false;
    }

    public static void reportAppEvent(String event, Map<String, Object> attributes) {
        appEvents.add(event);
    }

    public static void release() {
        customerKey = null;
        settings = null;
    }
}
