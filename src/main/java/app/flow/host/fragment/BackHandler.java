package app.flow.host.fragment;

public interface BackHandler {
    /**
     * Called when the user presses the back button.
     */
    void onBackPressed();
}
