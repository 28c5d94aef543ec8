package app.plugin;

/**
 * The plug-in's settings as DiModule provides them; PluginSettings implements it.
 */
public interface PluginContract {
}
