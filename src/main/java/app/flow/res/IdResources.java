/*
 * Exposes the flow WebView's view id for lookup after inflation.
 */
package app.flow.res;

public final class IdResources {
    public static final int flowViewId = R.id.flowView;
}
