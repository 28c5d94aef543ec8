/*
 * Loads a saved login session from the EncryptedPreferences store built with the application, its
 * package name and "storage". getAuthState pairs a stored boolean with the result of loadSession.
 * loadSession reads the tokens and identifiers, and derives the access token from the cookies JSON
 * and the expiry from the refresh token. It returns null unless both a user name and a refresh
 * token are stored.
 */
package app.session.storage;

import android.app.Application;

import app.secure.prefs.CookieTokenParser;
import app.secure.prefs.EncryptedPreferences;
import app.secure.prefs.TokenParser;
import f.p.session.model.MigrationData;
import f.p.session.model.SessionData;

public final class SessionStore {
  public final EncryptedPreferences storage;

  public SessionStore(Application context) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        String packageName = context.getPackageName();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(packageName, "context.packageName");
        this.storage = new EncryptedPreferences(context, packageName, "storage");
     }

  public final MigrationData getAuthState() {
    // false is passed as the default for this key.
    boolean hadPreviousSuccess = storage.getBoolean("knownSuccessfulUsernames", false);
     SessionData sessionData = this.loadSession();
     return new MigrationData(hadPreviousSuccess, sessionData);
     }

  public final SessionData loadSession() {
    String refreshToken = storage.getString("refreshToken", null);
    String userName = storage.getString("userName", null);
    String customerId = storage.getString("customerId", null);
    String profileId = storage.getString("profileId", null);
    String cookiesObject = storage.getString("cookies", null);
    // Both parsers run before the presence check below, and a parse failure only leaves their
    // value null.
    final String accessToken = cookiesObject != null ? new CookieTokenParser().extractAccessToken(cookiesObject) : null;

    String refreshExpiry = refreshToken != null ? new TokenParser().extractExpiry(refreshToken) : null;
    // this is never null, so a session exists exactly when userName and refreshToken are both
    // non-null.
    SessionStore sessionStore = (this != null && (userName != null && refreshToken != null)) ? this : null;
    if (sessionStore == null) {
      return null;
    }
    // A session without a customerId is flagged as discovery. profileId, refreshExpiry and
    // accessToken may each still be null.
    boolean isDiscovery = customerId == null;
    return new SessionData(isDiscovery, userName, profileId, refreshToken, refreshExpiry, accessToken);
    }
    }
