/*
 * Controls pause and resume. It also sets a token, a filter string, and whether wifi and cellular
 * are allowed.
 */
package app.download.api;

public interface PlaybackController {

    void setToken(String token);

    void resume();

    void setNetworkFlags(boolean allowWifi, boolean allowCellular);

    void pause();

    void setFilter(String filter);
}
