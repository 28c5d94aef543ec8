/*
 * Pairs a welcome-screen flag with an optional SessionData snapshot and compares them by value, so
 * two instances built from the same stored session are equal.
 */
package f.p.session.model;

import java.util.Objects;

public final class MigrationData {
    public final boolean isWelcomeScreenShown;
    /**
     * Null is allowed here: equals and hashCode both handle it, and the resolver then emits only
     * the welcome flag.
     */
    public final SessionData sessionData;

    public MigrationData(boolean isWelcomeScreenShown, SessionData sessionData) {
        this.isWelcomeScreenShown = isWelcomeScreenShown;
        this.sessionData = sessionData;
    }

    public final SessionData getSessionData() {
        return sessionData;
    }

    public final boolean isWelcomeScreenShown() {
        return isWelcomeScreenShown;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof MigrationData) {
                MigrationData other = (MigrationData) o;
                if (isWelcomeScreenShown == other.isWelcomeScreenShown
                        && Objects.equals(sessionData, other.sessionData)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The flag counts as 1 or 0 times 31, so true with null session data hashes to 31 and
        // false with null session data hashes to 0.
        int result = (isWelcomeScreenShown ? 1 : 0) * 31;
        return result + (sessionData != null ? sessionData.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "MigrationData(isWelcomeScreenShown=" + isWelcomeScreenShown + ", sessionData=" + sessionData + ")";
    }
}
