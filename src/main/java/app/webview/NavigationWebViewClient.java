/*
 * Routes every URL under the configured base URL to a URL handler instead of loading it, records
 * load progress and failures in a shared WebViewState, and drives the host's progress display and
 * pending title. attach must run before any WebView callback, because host and state are null
 * until then and the URL handler is bound there. onPageStarted sets the redirecting flag when it
 * diverts a base-URL load, and onPageFinished clears it. Errors for app URLs mark the load as
 * failed, and they reach the result listener only while no diversion is in progress.
 */
package app.webview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.flow.callback.ResultListener;
import app.common.inapp.core.config.WebViewConfig;
import app.flow.web.ActionHandler;
import app.flow.web.FlowUrlHandler;
import app.flow.web.WebViewBinder;

import java.util.Iterator;
import java.util.Map;

/**
 * Implementation web view client that is able to handle navigation commands.
 */
public class NavigationWebViewClient extends BaseWebViewClient {

    public final ResultListener config;
    public final WebViewConfig settings;
    public final WebViewBinder urlHandler;

    /**
     * Constructor.
     *
     * @param settings   The settings object
     * @param config     The config listener object
     * @param actionHandler The action delegate
     */
    public NavigationWebViewClient(WebViewConfig settings,
        ResultListener config, ActionHandler actionHandler) {

        this.config = config;
        this.settings = settings;
        // The URL handler shares the settings and the listener, so diverted URLs and error reports
        // both reach the same listener.
        urlHandler = new FlowUrlHandler(settings, config, actionHandler);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(WebView view, WebViewHost controller, WebViewState state) {
        super.attach(view, controller, state);
        // Binding after super.attach gives the handler the same state and host objects that this
        // client reads in its callbacks.
        urlHandler.bind(state, controller);
    }

    /**
     * Clear form data and cache, if needed.
     *
     * @param view The view object
     */
    public final void clearWebData(WebView view) {

        // Clearing runs once per request, because the flag is reset afterwards; clearCache(false)
        // keeps disk files and drops only the in-memory cache.
        if (state.isClearCache()) {
            view.clearFormData();
            view.clearCache(false);
            state.setClearCache(false);
        }

    }

    /**
     * Clear history, if needed. about:blank is skipped.
     *
     * @param view The view object
     * @param pUrl The Url that was loaded
     */
    public final void clearHistory(WebView view, String pUrl) {

        // Cache and form data are also cleared on this path, so a clear-history request clears
        // both; a null URL would throw here.
        if (state.isClearHistory() && !pUrl.equals("about:blank")) {
            view.clearHistory();
            state.setClearHistory(false);
            clearWebData(view);
        }

    }

    // HELPERS

    public final boolean isFavicon(String url) {
        // This is a substring test, so a URL whose path or query mentions favicon.ico also counts.
        return url.contains("favicon.ico");
    }

    /**
     * The host must equal the asset id exactly; for example, a URL on that host with path
     * /peal/api/login is not treated as an app URI.
     */
    public final boolean isAppUri(Uri url) {

        String host = url.getHost();
        String path = url.getEncodedPath();

        return host != null && host.equals(settings.getAssetId())
            && path != null && !path.contains("/peal/api/") && !path.contains("/oauth/oauth20/token")
            && !isFavicon(url.toString());

    }

    /**
     * This string form is looser than isAppUri: the asset id may appear anywhere in the URL,
     * including its path or query.
     */
    public final boolean isAppUrl(String url) {
        return url.contains(settings.getAssetId())
            && !url.contains("/peal/api/") && !url.contains("/oauth/oauth20/token")
            && !isFavicon(url);
    }

    public final void reportError(int code, CharSequence text) {

        // The flag is set even while redirecting, so the next onPageFinished still leaves progress
        // showing.
        state.setFailed(true);

        // While a base-URL load is being diverted, errors only mark the state, and the listener is
        // not called.
        if (!state.isRedirecting()) {
            host.showProgress();
            config.onError(code, text, host);
        }

    }

    public final String describeError(WebResourceError error) {

        return "{"
            + "errorCode = " + error.getErrorCode() + ";\n"
            + "description = " + error.getDescription() + "\n"
            + "}";

    }

    /**
     * Each header becomes a "name: value;" line inside a nested brace block, after the URL and the
     * method.
     */
    public final String describeRequest(WebResourceRequest request) {

        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("url = ").append(request.getUrl()).append(";\n");
        builder.append("method = ").append(request.getMethod()).append(";\n");
        builder.append("requestHeaders = ").append("{");

        Map<String, String> headerMap = request.getRequestHeaders();
        Iterator<String> iter = headerMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            builder.append(key)
                .append(": ")
                .append(headerMap.get(key))
                .append(";\n");
        }

        builder.append("}\n").append("}");

        return builder.toString();

    }

    public final String describeResponse(WebResourceResponse response) {

        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("reasonPhrase = ").append(response.getReasonPhrase()).append(";\n");
        builder.append("statusCode = ").append(response.getStatusCode()).append(";\n");
        builder.append("responseHeaders = ").append("{");

        Map<String, String> headerMap = response.getResponseHeaders();
        Iterator<String> iter = headerMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            builder.append(key)
                .append(": ")
                .append(headerMap.get(key))
                .append(";\n");
        }

        builder.append("}\n").append("}");

        return builder.toString();

    }

    // OVERRIDE WEB VIEW CLIENT

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageFinished(WebView view, String url) {

        // History is cleared before super runs, and about:blank pages never trigger it.
        clearHistory(view, url);
        super.onPageFinished(view, url);

        // don't hide if the page load failed
        if (!state.isFailed()) {
            // After a failure the progress display set by reportError stays visible.
            host.hideProgress();
        }

        // change title, if scheduled
        if (state.hasPendingUrl()) {
            // The pending title is applied once and then cleared, so later page loads do not
            // repeat it.
            host.navigateTo(state.getPendingUrl());
            state.setPendingUrl(null);
        }

        // Resetting here lets the next base-URL page start be diverted again.
        state.setRedirecting(false);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        host.showProgress();
        // Each page start resets this flag, whatever the URL.
        state.setPageStarted(false);

        // URLs under the base URL are passed to the URL handler
        if (!state.isRedirecting() && url.startsWith(settings.getBaseUrl())) {

            state.setRedirecting(true);
            urlHandler.shouldOverrideUrl(Uri.parse(url), view);
            // The diverted URL has already been given to the handler, so the WebView's own load is
            // stopped.
            view.stopLoading();

        } else {

            // A normal load starts with a clean failure flag, which is what lets onPageFinished
            // hide progress later.
            state.setFailed(false);
            state.setRedirecting(false);
            super.onPageStarted(view, url, favicon);

        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        super.onReceivedError(view, errorCode, description, failingUrl);

        // A null failing URL is reported as well, because the URL cannot be checked against the
        // app filter.
        if (failingUrl == null || isAppUrl(failingUrl)) {
            reportError(errorCode, description);
        }

    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

        super.onReceivedError(view, request, error);

        // main-frame errors are already reported through the older handler called by super
        Uri url = request.getUrl();
        if (!request.isForMainFrame() && (url == null || isAppUri(url))) {
            String message = "onReceivedHttpError() called with: view = [" + view + "], request = [" + describeRequest(request) + "], errorResponse = [" + describeError(error) + "]";
            // Only subresource errors for app URIs (or with no URL) get here, and they use the
            // platform error code and description.
            reportError(error.getErrorCode(), error.getDescription());
        }

    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {

        super.onReceivedHttpError(view, request, response);

        Uri url = request.getUrl();
        if (url == null || isAppUri(url)) {
            String message = "onReceivedHttpError() called with: view = [" + view + "], request = [" + describeRequest(request) + "], errorResponse = [" + describeResponse(response) + "]";
            // The HTTP status code, such as 404, is passed on as the error code, together with the
            // reason phrase as the text.
            reportError(response.getStatusCode(), response.getReasonPhrase());
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        String newUrl = request.getUrl().toString();
        // Returning true tells the WebView not to load the URL, because the handler takes over
        // navigation for the whole base-URL space.
        if (newUrl.startsWith(settings.getBaseUrl())) {

            urlHandler.shouldOverrideUrl(Uri.parse(newUrl), view);
            return true;

        } else {

            // some other URL
            return super.shouldOverrideUrlLoading(view, request);

        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String pUrl) {

        // This older overload receives a plain string and applies the same base-URL routing as the
        // request-based version.
        if (pUrl.startsWith(settings.getBaseUrl())) {

            urlHandler.shouldOverrideUrl(Uri.parse(pUrl), view);
            return true;

        } else {

            // some other URL
            return super.shouldOverrideUrlLoading(view, pUrl);

        }

    }

}
