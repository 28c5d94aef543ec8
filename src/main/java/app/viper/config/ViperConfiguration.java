package app.viper.config;

public final class ViperConfiguration {
    public final String serviceUrl;
    public final String apiKey;
    public final String tenant;
    public final String secret;
    public final String origin;

    public ViperConfiguration(String serviceUrl, String apiKey, String tenant, String secret, String origin) {
        this.serviceUrl = serviceUrl;
        this.apiKey = apiKey;
        this.tenant = tenant;
        this.secret = secret;
        this.origin = origin;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getTenant() {
        return tenant;
    }

    public String getSecret() {
        return secret;
    }

    public String getOrigin() {
        return origin;
    }
}
