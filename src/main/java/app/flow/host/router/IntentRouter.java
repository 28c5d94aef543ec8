package app.flow.host.router;

import android.content.Intent;

/**
 * Inner-app flow manager.
 *
 * <p>Handles navigation logic between app pages and flow screens,
 * including support for back navigation and intent routing.</p>
 */
public interface IntentRouter {

    void route(Intent intent);

    void reset();

    void onBackPressed();
}
