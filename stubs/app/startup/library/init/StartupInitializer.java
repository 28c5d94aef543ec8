package app.startup.library.init;

import android.app.Application;

/**
 * Stand-in for the start-up library that HorizonApplication initialises before its own onCreate.
 * Nothing in the tree shows what the library sets up, so the call has nothing to do here.
 */
public final class StartupInitializer {
    private StartupInitializer() {
    }

    public static void init(Application application) {
    }
}
