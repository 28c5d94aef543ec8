package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment's FragmentTransaction (fragment): hands on to the framework's
 * FragmentTransaction.
 */
public class FragmentTransaction {
    private final android.app.FragmentTransaction platform;

    FragmentTransaction(android.app.FragmentTransaction platform) {
        this.platform = platform;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        platform.replace(containerViewId, fragment);
        return this;
    }

    public int commit() {
        return platform.commit();
    }
}
