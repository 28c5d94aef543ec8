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
    void hide();

    /**
     * Show the activity.
     */
    void show();

    /**
     * Setter for the titles.
     *
     * @param aTitle The title
     */
    void setTitle(String aTitle);

}
