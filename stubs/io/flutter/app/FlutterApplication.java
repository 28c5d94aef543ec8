/* Stand-in for the Flutter embedding: the Application that starts the Flutter runtime. */
package io.flutter.app;

import android.app.Application;

import io.flutter.view.FlutterMain;

public class FlutterApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FlutterMain.startInitialization(this);
    }
}
