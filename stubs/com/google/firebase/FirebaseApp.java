// Stand-in for Firebase's FirebaseApp (not served here): keeps the apps that initializeApp
// creates in this process.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(String name, FirebaseOptions options) {
        this.name = name;
        this.options = options;
    }

    public static synchronized FirebaseApp getInstance() {
        for (FirebaseApp app : apps) {
            if (app.name.equals("[DEFAULT]")) {
                return app;
            }
        }
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        Objects.requireNonNull(options, "options");
        FirebaseApp app = new FirebaseApp("[DEFAULT]", options);
        apps.add(app);
        return app;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    public String getName() {
        return name;
    }
}
