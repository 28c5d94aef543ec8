/*
 * Extends the SDK ad manager with scheduleAdBreak, which takes an integer position and an integer
 * id.
 */
package app.download.api;

import com.briridor.virtuososdk.client.ads.IVirtuosoAdManager;

public interface AdManagerOps extends IVirtuosoAdManager {
    void scheduleAdBreak(int position, int id);
}
