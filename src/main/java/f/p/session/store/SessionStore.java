/*
 * Reads a session left in the app's settings preferences and assembles it as MigrationData.
 * readMigrationData passes every preference entry to buildSessionData, which takes the username
 * and profile id directly and parses the refresh-token JSON under pref_session through
 * extractSessionInfo. When that JSON lacks the tokens, it falls back to the first account of the
 * app's account type. The access token comes from the ACCESSTOKEN cookie. The session service
 * comes from Koin, and its getIconRes resource id names the account type. The service, the
 * AccountManager and the account type are resolved lazily on first use, while the cookie store
 * loads eagerly.
 */
package f.p.session.store;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import channel.bridge.ActionSpec;
import f.p.session.model.MigrationData;
import f.p.session.model.SessionData;
import f.p.session.store.account.PersistentCookieStore;

import java.net.HttpCookie;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Reflection;

import org.json.JSONObject;
import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

public final class SessionStore implements KoinComponent {
    public final Lazy sessionService;
    public final SharedPreferences sessionPreferences;
    public final PersistentCookieStore cookieStorage;
    public final Lazy<AccountManager> accountManager;
    public final Lazy<String> accountType;

    public SessionStore(Context context) {
        // The root scope is fetched here, so Koin must already be started when a store is
        // constructed; the service itself is looked up only on the first getSessionService call.
        org.koin.core.scope.Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        sessionService = LazyKt.lazy(() ->
                rootScope.get(Reflection.getOrCreateKotlinClass(ActionSpec.class), null, null));
        sessionPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Loads every persisted cookie immediately.
        cookieStorage = new PersistentCookieStore(context);
        accountManager = LazyKt.lazy(() -> AccountManager.get(context));
        accountType = LazyKt.lazy(() -> context.getString(getSessionService().getIconRes()));
    }

    public final String getAccessToken() {
        HttpCookie cookie = cookieStorage.getCookieByName("ACCESSTOKEN");
        return cookie != null ? cookie.getValue() : null;
    }

    public final SessionInfo extractSessionInfo(Object json) {
        try {
            // Anything but a string, including a missing preference (null), gives null.
            if (json instanceof String) {
                JSONObject object = new JSONObject((String) json);
                Object rt = object.opt("refreshToken");
                Object rte = object.opt("refreshTokenExpiry");
                SessionInfo sessionInfo;
                // Both tokens must be JSON strings; for example,
                // {"refreshToken":"r","refreshTokenExpiry":"e"} without a customer key gives
                // SessionInfo(r, e, true). In every other case the account manager is consulted.
                if (rt instanceof String && rte instanceof String) {
                    Object c = object.opt("customer");

                    // opt returns null only for an absent key, so an explicit JSON null customer
                    // counts as not anonymous.
                    sessionInfo = new SessionInfo((String) rt, (String) rte, c == null);
                } else {
                    sessionInfo = sessionFromAccount(object);
                }
                return sessionInfo;
            }
            return null;
        } catch (Throwable throwable) {
            // Malformed JSON raises JSONException, which reaches the caller unchecked.
            throw SessionStore.<RuntimeException>rethrow(throwable);
        }
    }

    public final AccountManager getAccountManager() {
        return accountManager.getValue();
    }

    public final String getAccountType() {
        return accountType.getValue();
    }

    public final ActionSpec getSessionService() {
        return (ActionSpec) sessionService.getValue();
    }

    public final SessionData buildSessionData(Map<String, ?> map) {

        Object username = map.get("LastLoggedInUserName");
        Object virtualId = map.get("VIRTUAL_PROFILE_ID");

        SessionInfo sessionInfo = extractSessionInfo(map.get("pref_session"));
        String accessTokenValue = getAccessToken();

        // Each missing preference yields a null field, and non-string values are turned into text
        // with toString.
        return new SessionData(
                sessionInfo != null ? Boolean.valueOf(sessionInfo.isAnonymous()) : null,
                username != null ? username.toString() : null,
                virtualId != null ? virtualId.toString() : null,
                sessionInfo != null ? sessionInfo.getRefreshToken() : null,
                sessionInfo != null ? sessionInfo.getRefreshTokenExpiry() : null,
                accessTokenValue
        );
    }

    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    public final MigrationData readMigrationData() {
        Map<String, ?> prefs = sessionPreferences.getAll();
        if (prefs != null && !prefs.isEmpty()) {
            // The welcome flag is true when pref_last_version holds any non-zero int; a missing
            // key reads as 0.
            int firstEverUseDt = sessionPreferences.getInt("pref_last_version", 0);
            return new MigrationData(firstEverUseDt != 0, buildSessionData(prefs));
        }
        return null;
    }

    public final SessionInfo sessionFromAccount(JSONObject json) {
        Account[] accounts = getAccountManager().getAccountsByType(getAccountType());
        // Only the first account of the type is used; when there is none, the result is null.
        Account account = ArraysKt.firstOrNull(accounts);
        SessionInfo sessionInfo = null;
        if (account != null) {
            Object c = json.opt("customer");
            try {
                String rt = getAccountManager().getUserData(account, "key_refresh_token");
                String rte = getAccountManager().getUserData(account, "key_refresh_token_expiry");

                // Both user data values must be non-empty. Any exception from AccountManager is
                // swallowed, which also leaves the result null.
                if (rt != null && !rt.isEmpty() && rte != null && !rte.isEmpty()) {
                    sessionInfo = new SessionInfo(rt, rte, c == null);
                }
            } catch (Exception ex) {
            }
        }
        return sessionInfo;
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
