/*
 * Turns the stored session into a string-keyed map. It first reads migration data from the
 * settings preferences through SessionStore, and when that yields nothing it asks the other
 * store's SessionStore for its auth state.
 */
package f.p.session.resolver;

import android.app.Application;

import f.p.session.model.MigrationData;
import f.p.session.model.SessionData;
import f.p.session.store.SessionStore;

import java.util.HashMap;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class SessionDataResolver {
    public final Application context;

    public SessionDataResolver(Application context) {
        this.context = context;
    }

    public final Map<String, Object> resolve() {
        MigrationData session = new SessionStore(context).readMigrationData();
        // readMigrationData returns null only when the settings preferences are empty.
        if (session == null) {
            session = new app.session.storage.SessionStore(context).getAuthState();
        }

        HashMap<String, Object> sessionData = MapsKt.hashMapOf(
                TuplesKt.<String, Object>to("isWelcomeScreenShown", session.isWelcomeScreenShown()));

        SessionData data = session.getSessionData();
        // The session keys are added only when session data exists; their values may be null,
        // which HashMap accepts.
        if (data != null) {
            sessionData.put("isAnonymous", data.isAnonymous());
            sessionData.put("username", data.getUsername());
            sessionData.put("profileId", data.getProfileId());
            sessionData.put("refreshToken", data.getRefreshToken());
            sessionData.put("refreshTokenExpiry", data.getRefreshTokenExpiry());
            sessionData.put("accessTokenCookie", data.getAccessTokenCookie());
        }

        return sessionData;
    }
}
