package app.viper.config;

public final class ViperStartConfig {
    public final String token;
    public final String cache;

    public ViperStartConfig(String token, String cache) {
        this.token = token;
        this.cache = cache;
    }

    public String getToken() {
        return token;
    }

    public String getCache() {
        return cache;
    }
}
