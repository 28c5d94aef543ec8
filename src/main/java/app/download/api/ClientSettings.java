/*
 * Extends the SDK settings with a save operation and a view of the same settings as plain
 * ISettings.
 */
package app.download.api;

import com.briridor.virtuososdk.client.ISettings;

public interface ClientSettings extends ISettings {

    ISettings asSettings();

    void save();
}
