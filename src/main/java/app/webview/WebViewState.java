package app.webview;

/**
 * Class for handling UI and navigation state.
 */
public class WebViewState {

    public boolean failed;
    public boolean clearCache;
    public boolean clearHistory;
    public boolean pageStarted;
    public boolean redirecting;
    public String pendingUrl;

    /**
     * Getter for property 'pendingUrl'.
     * The scheduled title that is applied after the
     * page is finished loading.
     *
     * @return The Title to set, if present
     */
    public String getPendingUrl() {
        return pendingUrl;
    }

    /**
     * Convenience method for handling un-initialized and
     * initialized string values. Assumes invalid, when
     * the string is empty or {@code null}.
     *
     * @return {@code true} if the pending string is a valid title
     */
    public boolean hasPendingUrl() {
        return pendingUrl != null && !pendingUrl.isEmpty();
    }

    /**
     * Check whether an intermediate redirection is in progress.
     *
     * @return {@code true} if not completed redirection chain
     */
    public boolean isRedirecting() {
        return redirecting;
    }

    /**
     * Setter for property 'pendingUrl'. Applied on load finished.
     *
     * @param pUrl The title to set
     */
    public void setPendingUrl(String pUrl) {
        pendingUrl = pUrl;
    }

    /**
     * Getter for property 'pageStarted'.
     *
     * @return the 'pageStarted' flag
     */
    public boolean isPageStarted() {
        return pageStarted;
    }

    /**
     * Getter for property 'clearCache'.
     *
     * @return {@code true} if we need to clear cache
     */
    public boolean isClearCache() {
        return clearCache;
    }

    /**
     * Getter for property 'clearHistory'.
     *
     * @return {@code true} if you need to clear history
     */
    public boolean isClearHistory() {
        return clearHistory;
    }

    /**
     * Getter for property 'failed'. Tells whether
     * the page load failed.
     *
     * @return {@code true} if the page load failed
     */
    public boolean isFailed() {
        return failed;
    }

    /**
     * Setter for property 'pageStarted'.
     *
     * @param pValue the new 'pageStarted' flag
     */
    public void setPageStarted(boolean pValue) {
        pageStarted = pValue;
    }

    /**
     * Setter for property 'redirecting'.
     *
     * @param pValue {@code true} if navigation is redirecting, {@code false} otherwise
     */
    public void setRedirecting(boolean pValue) {
        redirecting = pValue;
    }

    /**
     * Setter for property 'clearCache'.
     *
     * @param pValue {@code true} if the cache needs to be cleared
     */
    public void setClearCache(boolean pValue) {
        clearCache = pValue;
    }

    /**
     * Setter for property 'clearHistory'.
     *
     * @param pValue {@code true} if the history needs to be cleared
     */
    public void setClearHistory(boolean pValue) {
        clearHistory = pValue;
    }

    /**
     * Setter for property 'failed'.
     *
     * @param pValue {@code true} if the page load failed
     */
    public void setFailed(boolean pValue) {
        failed = pValue;
    }

}
