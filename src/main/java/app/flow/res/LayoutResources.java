/*
 * Exposes the flow fragment's layout resource, which FlowFragment inflates.
 */
package app.flow.res;

public final class LayoutResources {
    public static final int flowLayout = R.layout.fragment_flow;
}
