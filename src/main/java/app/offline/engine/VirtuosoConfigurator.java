package app.offline.engine;

import com.briridor.virtuososdk.client.Virtuoso;

/**
 * Centralizes Virtuoso configuration used by the app.
 */
public final class VirtuosoConfigurator {
    public final Virtuoso virtuoso;

    public VirtuosoConfigurator(Virtuoso virtuoso) {
        this.virtuoso = virtuoso;
    }

    /** Applies the app's fixed download settings. */
    public final void configureDownloads() {
        // Every value is a constant and nothing comes from a parameter, so each call applies the
        // same settings. a() closes the chain.
        virtuoso.g()
            .M(0.0f)
            .w0(1)
            .x0(Long.MAX_VALUE)
            .f(3)
            .D0(3)
            .N(true)
            .a();
    }
}
