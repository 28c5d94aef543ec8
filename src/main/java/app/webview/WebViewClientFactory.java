package app.webview;

import app.flow.callback.ResultListener;
import app.flow.result.FlowResult;
import app.common.inapp.core.config.WebViewConfig;
import app.flow.web.ActionHandler;

/**
 * Factory class for web view clients.
 */
public final class WebViewClientFactory {

    /**
     * Creates different implementations of 'WebViewClient'.
     *
     * @param settings The global settings object
     * @param config   A config object
     * @param delegate A delegate implementation
     * @param style    The style to use
     */
    public static BaseWebViewClient create(WebViewConfig settings,
        ResultListener<? extends FlowResult> config, ActionHandler delegate,
        int style) {

        switch (style) {

            case 0:
                return createDefault(settings, config, delegate);

            case 1:
                return new NavigationWebViewClient(settings, config, delegate);

            default:
                return null;

        }

    }

    /**
     * Default client; there is none, so this returns {@code null}.
     */
    public static BaseWebViewClient createDefault(final WebViewConfig settings,
        final ResultListener<? extends FlowResult> config, final ActionHandler delegate) {

        return null;

    }

}
