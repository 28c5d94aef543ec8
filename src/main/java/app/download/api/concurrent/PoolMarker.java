package app.download.api.concurrent;

/**
 * Has no methods. It is passed to NamedTask's constructor.
 */
public interface PoolMarker {
    // marker interface
}
