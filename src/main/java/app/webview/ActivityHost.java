package app.webview;

/**
 * Activity host interface. Our implementations allow changing
 * the title, hiding or bringing to the front the enclosing
 * activity.
 *
 */
public interface ActivityHost {

    /**
     * Hide the activity.
     */
    void hideProgress();

    /**
     * Show the activity.
     */
    void showProgress();

    /**
     * Setter for the titles.
     *
     * @param aTitle The title
     */
    void navigateTo(String aTitle);

}
