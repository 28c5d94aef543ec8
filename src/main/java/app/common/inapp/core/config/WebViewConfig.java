package app.common.inapp.core.config;

/**
 * The in-app flow's settings: the query keys its URLs carry, the flow host and redirect URL,
 * and the web view's layout, ids and background colour, each read from the subclass's params.
 */
public abstract class WebViewConfig {

    public abstract String getZalneRenHost();

    public abstract int getAdOverlayLayoutId();

    public abstract String getParamError();

    public abstract String getParamPassword();

    public abstract String getParamRedirectUri();

    public abstract String getParamTargetView();

    public abstract String getParamUsername();

    public abstract int getFlowButton();

    public abstract String getRedirectUri();

    public abstract int getHeaderTimeout();

    public abstract int getFlowLayout();

    public String getModeKey() {
        return getParamTargetView();
    }

    public String getCodeKey() {
        return getParamError();
    }

    public String getActionKey() {
        return "action";
    }

    public String getNameKey() {
        return getParamUsername();
    }

    public String getValueKey() {
        return getParamPassword();
    }

    public String getUrlKey() {
        return getParamRedirectUri();
    }

    public String getUrlValueKey() {
        return "webview";
    }

    public String getCustomActionKey() {
        return "customAction";
    }

    public String getAssetId() {
        return getZalneRenHost();
    }

    public String getBaseUrl() {
        return getRedirectUri();
    }

    public int getLayoutRes() {
        return getFlowLayout();
    }

    public int getProgressViewId() {
        return getAdOverlayLayoutId();
    }

    public int getWebViewId() {
        return getFlowButton();
    }

    public int getBackgroundColor() {
        return getHeaderTimeout();
    }
}
