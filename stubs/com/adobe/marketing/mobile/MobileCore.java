// Stand-in for Adobe Mobile Core (not served here; its backend can't be reached): keeps what it
// is sent.
package com.adobe.marketing.mobile;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobileCore {
    public static WrapperType wrapperType = WrapperType.NONE;
    public static Application application;
    public static String appId;
    public static boolean started;
    public static boolean lifecycleRunning;
    public static Map<String, String> lifecycleData;
    public static final List<String> extensions = new ArrayList<>();

    public static void setWrapperType(WrapperType type) {
        wrapperType = type;
    }

    public static void setApplication(Application app) {
        application = app;
    }

    public static void configureWithAppID(String id) {
        appId = id;
    }

    public static void start(AdobeCallback<?> callback) {
        started = true;
        if (callback != null) {
            callback.call(null);
        }
    }

    public static void lifecycleStart(Map<String, String> additionalContextData) {
        lifecycleRunning = true;
        lifecycleData = additionalContextData;
    }

    public static void lifecyclePause() {
        lifecycleRunning = false;
    }

    static void registerExtension(String name) {
        extensions.add(name);
    }
}
