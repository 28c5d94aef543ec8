/*
 * Subclass of LanguageSettings that only forwards its name to the parent constructor.
 */
package app.backplane.store;

import com.briridor.virtuososdk.client.LanguageSettings;

public class AppLanguageSettings extends LanguageSettings {
    public AppLanguageSettings(String name)
    {
        super(name);
    }
}
