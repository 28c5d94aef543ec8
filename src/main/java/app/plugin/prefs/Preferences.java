package app.plugin.prefs;

/**
 * The plug-in's preferences as DiModule provides them; PreferencesImpl implements it.
 */
public interface Preferences {
}
