/*
 * Holds the flow page links, the verification redirect URIs, the timing values and the header
 * texts, all fixed at construction, and serves them through FlowSettings. getPageUrl turns a page
 * type into a link, resolveUrl rewrites verification redirects, and getQueryKeys hands out the
 * ZalneRenParams. The page type numbers match the PAGE_TYPE values that ZalneRenLauncher sends.
 */
package app.zalneren.config;

import java.io.Serializable;

import app.flow.settings.FlowSettings;

/**
 * Data provider with all available flow hosts, url, constraints
 */
public final class ZalneRenConfig implements FlowSettings, Serializable {

    public final ZalneRenParams zalneRenConfig;

    public final String registrationLink;
    public final String restorePasswordLink;
    public final String restoreUsernameLink;

    public final String verificationReceivedUri;
    public final String verificationFinalUri;

    public final long timeout;
    public final long interval;
    public final long duration;

    public final String headerTextValue;
    public final String headerButtonValue;

    public ZalneRenConfig(ZalneRenParams zalneRenConfig, String registrationLink, String restorePasswordLink,
            String restoreUsernameLink, String verificationReceivedUri, String verificationFinalUri, long timeout,
            long interval, long duration, String headerTextValue, String headerButtonValue) {
        this.zalneRenConfig = zalneRenConfig;
        this.registrationLink = registrationLink;
        this.restorePasswordLink = restorePasswordLink;
        this.restoreUsernameLink = restoreUsernameLink;
        this.verificationReceivedUri = verificationReceivedUri;
        this.verificationFinalUri = verificationFinalUri;
        this.timeout = timeout;
        this.interval = interval;
        this.duration = duration;
        this.headerTextValue = headerTextValue;
        this.headerButtonValue = headerButtonValue;
    }

    @Override
    public String getPageUrl(int pageType) {
        // The mapping is 0 to registration, 1 to restore username and 2 to restore password, which
        // is not the order of the fields. Any other value gives null.
        switch (pageType) {
            case 0:
                return registrationLink;
            case 1:
                return restoreUsernameLink;
            case 2:
                return restorePasswordLink;
            default:
                return null;
        }
    }

    @Override
    public String resolveUrl(String url) {
        if (url != null) {
            // The query is the text after the last '?' in the URL. For example,
            // verificationReceivedUri + "?a=1" becomes verificationFinalUri + "&a=1". A matching
            // URL with no '?', or with nothing after it, becomes verificationFinalUri alone. URLs
            // that do not match pass through unchanged.
            if (url.startsWith(verificationReceivedUri)) {
                int index = url.lastIndexOf('?');
                String queryString = index == -1 ? "" : url.substring(index + 1);
                url = queryString.isEmpty() ? verificationFinalUri : verificationFinalUri + "&" + queryString;
            }
            return url;
        }
        // A null URL stays null and is not rewritten.
        return null;
    }

    @Override
    public ZalneRenParams getQueryKeys() {
        return zalneRenConfig;
    }

    public final String getHeaderButtonValue() {
        return headerButtonValue;
    }

    public final long getDuration() {
        return duration;
    }

    public final String getHeaderTextValue() {
        return headerTextValue;
    }

    public final long getInterval() {
        return interval;
    }

    public final long getTimeout() {
        return timeout;
    }
}
