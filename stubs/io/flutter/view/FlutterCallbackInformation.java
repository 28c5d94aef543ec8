/*
 * Stand-in for the Flutter embedding: a Dart callback looked up by its handle. The Dart side
 * registers its callbacks with the stand-in engine (DartExecutor.registerCallback) before Android looks them up.
 */
package io.flutter.view;

import java.util.HashMap;
import java.util.Map;

public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> CALLBACKS = new HashMap<>();

    public final String callbackName;
    public final String callbackClassName;
    public final String callbackLibraryPath;

    public FlutterCallbackInformation(String callbackName, String callbackClassName, String callbackLibraryPath) {
        this.callbackName = callbackName;
        this.callbackClassName = callbackClassName;
        this.callbackLibraryPath = callbackLibraryPath;
    }

    public static synchronized FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return CALLBACKS.get(handle);
    }

    public static synchronized void register(long handle, FlutterCallbackInformation information) {
        CALLBACKS.put(handle, information);
    }
}
