package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment's FragmentManager (fragment): hands on to the framework's
 * FragmentManager of the activity.
 */
public class FragmentManager {
    private final android.app.FragmentManager platform;

    FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(platform.beginTransaction());
    }

    public Fragment findFragmentById(int id) {
        return (Fragment) platform.findFragmentById(id);
    }
}
