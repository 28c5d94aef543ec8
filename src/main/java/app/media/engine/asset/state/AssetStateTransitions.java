package app.media.engine.asset.state;

/**
 * Decides the state an asset takes when a new status is requested. The tree names no rule that
 * refuses or replaces a status, so every requested status is taken as it is.
 */
public final class AssetStateTransitions {

    /** Returned by resolve for a transition that is refused. */
    public static final int REJECTED = Integer.MIN_VALUE;

    private AssetStateTransitions() {}

    public static int resolve(int current, int requested) {
        return requested;
    }
}
