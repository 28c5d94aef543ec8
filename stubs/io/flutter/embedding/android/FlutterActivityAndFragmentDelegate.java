/*
 * Stand-in for the Flutter embedding: what FlutterActivity and FlutterFragmentActivity share. On
 * attach it makes the engine, attaches it to the activity and lets the host configure it; on detach
 * it undoes that.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.FlutterEngine;

final class FlutterActivityAndFragmentDelegate {
    interface Host {
        void configureFlutterEngine(FlutterEngine flutterEngine);

        void cleanUpFlutterEngine(FlutterEngine flutterEngine);
    }

    private final Host host;
    private FlutterEngine flutterEngine;

    FlutterActivityAndFragmentDelegate(Host host) {
        this.host = host;
    }

    void onAttach(Activity activity) {
        flutterEngine = new FlutterEngine(activity);
        flutterEngine.attachToActivity(activity);
        host.configureFlutterEngine(flutterEngine);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (flutterEngine != null) {
            flutterEngine.onActivityResult(requestCode, resultCode, data);
        }
    }

    void onDetach() {
        if (flutterEngine != null) {
            host.cleanUpFlutterEngine(flutterEngine);
            flutterEngine.destroy();
            flutterEngine = null;
        }
    }

    FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
