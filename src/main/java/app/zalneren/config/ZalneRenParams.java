/*
 * Carries the query parameter names, the redirect URI, the host and the header timeout that a web
 * flow needs, and serves them through the WebViewConfig getters. Three layout ids are copied from
 * LayoutIds and FlowLayouts when the object is built. Because every field is final, an instance
 * does not change after construction.
 */
package app.zalneren.config;

import java.io.Serializable;

import app.common.inapp.core.config.WebViewConfig;
import app.resources.FlowLayouts;
import app.resources.LayoutIds;

/**
 * Data provider with query parameter keys, url host prefix and configurations
 */
public final class ZalneRenParams extends WebViewConfig implements Serializable {

    public final String paramRedirectUri;
    public final String paramTargetView;
    public final String paramUsername;
    public final String paramPassword;
    public final String paramError;
    public final long headerTimeout;
    public final String redirectUri;
    public final String zalneRenHost;
    public final int adOverlayLayoutId;
    public final int flowLayout;
    public final int flowButton;

    public ZalneRenParams(String paramRedirectUri, String paramTargetView, String paramUsername,
            String paramPassword, String paramError, long headerTimeout, String redirectUri, String zalneRenHost) {
        this.paramRedirectUri = paramRedirectUri;
        this.paramTargetView = paramTargetView;
        this.paramUsername = paramUsername;
        this.paramPassword = paramPassword;
        this.paramError = paramError;
        this.headerTimeout = headerTimeout;
        this.redirectUri = redirectUri;
        this.zalneRenHost = zalneRenHost;
        // The ids are read once at construction, so an instance keeps the values current at that
        // moment. A deserialized copy keeps the stored ids and does not read them again.
        this.adOverlayLayoutId = LayoutIds.adOverlayLayoutId;
        this.flowLayout = FlowLayouts.flowLayout;
        this.flowButton = FlowLayouts.flowButton;
    }

    @Override
    public String getZalneRenHost() {
        return zalneRenHost;
    }

    @Override
    public int getAdOverlayLayoutId() {
        return adOverlayLayoutId;
    }

    @Override
    public String getParamError() {
        return paramError;
    }

    @Override
    public String getParamPassword() {
        return paramPassword;
    }

    @Override
    public String getParamRedirectUri() {
        return paramRedirectUri;
    }

    @Override
    public String getParamTargetView() {
        return paramTargetView;
    }

    @Override
    public String getParamUsername() {
        return paramUsername;
    }

    @Override
    public int getFlowButton() {
        return flowButton;
    }

    @Override
    public String getRedirectUri() {
        return redirectUri;
    }

    @Override
    public int getHeaderTimeout() {
        // The long is narrowed to int, so values above Integer.MAX_VALUE wrap. For example,
        // 3_000_000_000L comes back as -1_294_967_296.
        return (int) headerTimeout;
    }

    @Override
    public int getFlowLayout() {
        return flowLayout;
    }
}
