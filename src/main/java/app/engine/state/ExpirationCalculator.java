/*
 * Picks the earliest of three expiry limits.
 */
package app.engine.state;

public final class ExpirationCalculator {
    public final long calculateExpiration(long firstPlayTime, long completionTime, long endWindow, long expireAfterPlay,
            long expireAfterDownload) {
        // A limit counts only when its duration and start are both positive, else Long.MAX_VALUE
        // drops it; firstPlayTime 100, expireAfterPlay 50, endWindow 400 gives 150.
        long eap = expireAfterPlay > 0 && firstPlayTime > 0 ? firstPlayTime + expireAfterPlay : Long.MAX_VALUE;
        long ead = expireAfterDownload > 0 && completionTime > 0 ? completionTime + expireAfterDownload : Long.MAX_VALUE;
        return Math.min(eap, Math.min(ead, endWindow));
    }
}
