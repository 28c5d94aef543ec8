/*
 * Stand-in for the Flutter embedding: what FlutterActivity and FlutterFragmentActivity share. On
 * attach it makes the engine, attaches it to the activity and lets the host configure it; on the
 * first start the Dart app runs, told its initial route (with deep linking enabled in the activity's
 * meta-data, the launch link's path); a new intent's link is pushed as a route; on detach it undoes that.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

final class FlutterActivityAndFragmentDelegate {
    interface Host {
        void configureFlutterEngine(FlutterEngine flutterEngine);

        void cleanUpFlutterEngine(FlutterEngine flutterEngine);
    }

    private final Host host;
    private FlutterEngine flutterEngine;
    private boolean dartRunning;

    FlutterActivityAndFragmentDelegate(Host host) {
        this.host = host;
    }

    void onAttach(Activity activity) {
        flutterEngine = new FlutterEngine(activity);
        flutterEngine.attachToActivity(activity);
        host.configureFlutterEngine(flutterEngine);
    }

    void onStart(Activity activity) {
        if (dartRunning) {
            return;
        }
        dartRunning = true;
        String route = route(activity, activity.getIntent());
        if (route != null) {
            new MethodChannel(flutterEngine.getDartExecutor(), "flutter/navigation").invokeMethod("setInitialRoute", route);
        }
    }

    void onNewIntent(Activity activity, Intent intent) {
        String route = route(activity, intent);
        if (flutterEngine != null && route != null) {
            new MethodChannel(flutterEngine.getDartExecutor(), "flutter/navigation").invokeMethod("pushRoute", route);
        }
    }

    /** The link's path, query and fragment, with deep linking enabled in the activity's meta-data; else null. */
    private static String route(Activity activity, Intent intent) {
        Uri link = intent.getData();
        if (link == null || !deepLinking(activity)) {
            return null;
        }
        return link.getPath() + (link.getQuery() == null ? "" : "?" + link.getQuery())
                + (link.getFragment() == null ? "" : "#" + link.getFragment());
    }

    private static boolean deepLinking(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean("flutter_deeplinking_enabled");
        } catch (PackageManager.NameNotFoundException notInTheManifest) {
            return false;
        }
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
