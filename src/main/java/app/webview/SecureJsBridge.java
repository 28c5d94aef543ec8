package app.webview;

import android.webkit.JavascriptInterface;

import app.flow.web.FlowKeyStore;
import app.flow.web.FlowTracker;
import app.webview.json.EventJsonTracker;
import app.webview.json.JsonTracker;

/**
 * Implementation of the web messaging interface. Designed as
 * a {@code JavascriptInterface}. It answers JavaScript
 * commands from the page shown in the web view.
 */
public class SecureJsBridge {

    public final ActivityHost activity;
    public final FlowKeyStore secureStore;
    public final JsonTracker tracker;

    /**
     * Constructor.
     *
     * @param activity The activity instance
     */
    public SecureJsBridge(ActivityHost activity, FlowKeyStore secureStore, FlowTracker trackingSink) {
        this.activity = activity;
        this.secureStore = secureStore;
        this.tracker = new EventJsonTracker(trackingSink);
    }

    /**
     * JavaScript interface. Remove secure string from storage.
     */
    @JavascriptInterface
    public void clearSecureString() {
        try {
            if (secureStore != null) {
                secureStore.clear();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * JavaScript interface. Hide web view activity.
     */
    @JavascriptInterface
    public void hideActivity() {
        if (activity != null) {
            activity.hideProgress();
        }
    }

    /**
     * JavaScript interface. Retrieve secure string from storage, if available.
     */
    @JavascriptInterface
    public String restoreSecureString() {
        try {
            return secureStore != null ? secureStore.getStoredKey() : "";
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * JavaScript interface. Save string in secure storage.
     *
     * @param data The data to save
     */
    @JavascriptInterface
    public void saveSecureString(String data) {
        try {
            if (secureStore != null) {
                secureStore.storeKey(data);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * JavaScript interface. Show web view activity.
     */
    @JavascriptInterface
    public void showActivity() {
        if (activity != null) {
            activity.showProgress();
        }
    }

    /**
     * JavaScript interface. Tracks an action.
     *
     * @param data JSON with parameters
     */
    @JavascriptInterface
    public void trackAction(String data) {
        try {
            tracker.trackAction(data);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * JavaScript interface. Tracks an error.
     *
     * @param data JSON with error info
     */
    @JavascriptInterface
    public void trackError(String data) {
        try {
            tracker.trackError(data);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * JavaScript interface. Tracks a screen.
     *
     * @param data JSON with screen info
     */
    @JavascriptInterface
    public void trackScreen(String data) {
        try {
            tracker.trackScreen(data);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

}
