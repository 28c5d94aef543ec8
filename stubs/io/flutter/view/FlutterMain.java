/* Stand-in for the Flutter embedding: loads the Flutter runtime; here there is only the app bundle path to give. */
package io.flutter.view;

import android.content.Context;

public final class FlutterMain {
    private static boolean initialized;

    public static void startInitialization(Context applicationContext) {
        initialized = true;
    }

    public static void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!initialized) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
    }

    public static String findAppBundlePath(Context applicationContext) {
        return applicationContext.getApplicationInfo().dataDir + "/app_flutter/flutter_assets";
    }
}
