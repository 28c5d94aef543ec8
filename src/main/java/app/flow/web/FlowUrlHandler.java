package app.flow.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import app.flow.callback.ResultListener;
import app.webview.WebViewHost;
import app.webview.WebViewState;
import app.common.inapp.core.config.WebViewConfig;
import app.flow.result.ActionResult;
import app.flow.result.RedirectResult;
import app.flow.url.UrlUtils;

/**
 * Default implementation of {@link UrlOverrideListener}.
 *
 * <p>Intercepts URLs in WebView and routes them depending on query parameters.
 * Determines whether to open the URL in the app, external browser, or WebView,
 * and triggers appropriate listeners for results or actions.</p>
 */
public class FlowUrlHandler implements WebViewBinder {
    public final WebViewConfig settings;
    public final ResultListener resultListener;
    public final ActionHandler flowOpener;

    public WebViewState hostController;
    public WebViewHost webView;

    public FlowUrlHandler(@NonNull WebViewConfig settings,
                          @NonNull ResultListener resultListener,
                          @NonNull ActionHandler flowOpener) {
        this.settings = settings;
        this.resultListener = resultListener;
        this.flowOpener = flowOpener;
    }

    @Override
    public void shouldOverrideUrl(Uri uri, WebView webView) {
        String queryValue = uri.getQueryParameter(settings.getModeKey());
        if ("browser".equals(queryValue)) {
            openInBrowser(webView.getContext(), uri);
        } else if ("webview".equals(queryValue)) {
            loadInWebView(webView, uri);
        } else if (!hostController.isPageStarted()) {
            if (!handleCustomAction(uri, webView)) {
                handleNativeUrl(uri);
            }
        }
    }

    @Override
    public void bind(@NonNull WebViewState hostController,
                     @NonNull WebViewHost webView) {
        this.hostController = hostController;
        this.webView = webView;
    }

    /**
     * Handles a native flow URL by extracting relevant query parameters and
     * dispatching the appropriate result via the {@link ResultListener}.
     * <p>
     * If a redirect code is present, a {@link RedirectResult} will be created and
     * sent to the listener. Otherwise, if a name parameter is found, an {@link ActionResult}
     * will be dispatched. Key parameters such as code, action, name, and value are retrieved
     * and used to construct the appropriate result.
     * </p>
     * <p>
     * This method also shows the {@code webView} to the user and sets flags on the
     * {@code hostController} to indicate that a page has started and a failure has
     * occurred.
     * </p>
     *
     * @param uri The Uri containing the native flow URL parameters to handle.
     */
    public final void handleNativeUrl(Uri uri) {
        String codeValue = uri.getQueryParameter(settings.getCodeKey());
        String actionValue = uri.getQueryParameter(settings.getActionKey());
        String nameValue = uri.getQueryParameter(settings.getNameKey());
        String valueValue = uri.getQueryParameter(settings.getValueKey());

        if (!TextUtils.isEmpty(codeValue)) {
            webView.showProgress();
            hostController.setFailed(true);
            hostController.setPageStarted(true);

            RedirectResult redirectResult = new RedirectResult(
                    codeValue,
                    actionValue);

            resultListener.onResult(redirectResult);
        } else if (!TextUtils.isEmpty(nameValue)) {
            webView.showProgress();
            hostController.setFailed(true);
            hostController.setPageStarted(true);

            ActionResult actionResult = new ActionResult(
                    nameValue,
                    valueValue,
                    actionValue);

            resultListener.onResult(actionResult);
        }
    }

    /**
     * Opens the URL from the {@code urlKey} query parameter in an external browser.
     * If the URL is empty or missing, no action is performed.
     *
     * @param context The Context used to start the browser activity.
     * @param uri     The Uri containing the URL parameter to load.
     */
    public final void openInBrowser(Context context, Uri uri) {
        String url = uri.getQueryParameter(settings.getUrlKey());
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Loads the URL from the {@code urlKey} query parameter into the given WebView.
     * <p>
     * If the URL does not already contain the flow key parameter (via {@code settings.getUrlKey()}),
     * it is automatically appended with a default value obtained from {@code settings.getUrlValueKey()}.
     * </p>
     * <p>
     * If the WebView is currently in a redirecting state, the URL is stored as a pending URL
     * in {@code hostController} instead of being loaded immediately.
     * </p>
     *
     * @param webView The WebView instance to load the URL into.
     * @param uri     The Uri containing the URL parameter to load.
     */
    public final void loadInWebView(WebView webView, Uri uri) {
        String url = uri.getQueryParameter(settings.getUrlKey());
        String flowKey = settings.getUrlKey();
        if (TextUtils.isEmpty(url)) {
            return;
        } else {
            String urlValue = settings.getUrlValueKey();
            url = UrlUtils.appendQueryParam(url, flowKey, urlValue);
        }
        if (hostController.isRedirecting()) {
            hostController.setPendingUrl(url);
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Checks the intercepted URI for a custom action key and delegates to the {@link ActionHandler}
     * if present.
     *
     * @param uri     The Uri containing query parameters from the intercepted URL.
     * @param webView The WebView that intercepted the URL.
     * @return {@code true} if a custom action was found and handled, {@code false} otherwise.
     */
    public final boolean handleCustomAction(Uri uri, WebView webView) {
        String customAction = uri.getQueryParameter(settings.getCustomActionKey());
        if (customAction != null) {
            flowOpener.handleUrlAction(customAction, uri, webView, settings);
            return true;
        } else {
            return false;
        }
    }
}
