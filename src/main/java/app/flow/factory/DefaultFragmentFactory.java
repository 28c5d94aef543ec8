/*
 * Turns a page type or a raw URL into a flow URL through the shared FlowSettings and wraps that
 * URL in a FlowFragment.
 */
package app.flow.factory;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.flow.host.fragment.FlowFragment;
import app.flow.settings.FlowSettings;

/**
 * Default implementation of {@link FragmentFactory}.
 *
 * <p>Creates {@link FlowFragment} instances. Determines
 * page types and URLs using {@link FlowSettings}.</p>
 */
public class DefaultFragmentFactory extends FragmentFactory {
    public DefaultFragmentFactory(@NonNull FlowSettings settings) {
        super(settings);
    }

    @Override
    public Fragment createFragment(@Nullable Bundle args, int pageType) {
        String flowUrl = settings.getPageUrl(pageType);
        return createFlowFragment(flowUrl);
    }

    @Override
    public Fragment createFragmentForUrl(@Nullable String flowUrl) {
        // The incoming URL, possibly null, goes through the settings first, so the settings decide
        // the final address.
        flowUrl = settings.resolveUrl(flowUrl);
        return createFlowFragment(flowUrl);
    }

    public final Fragment createFlowFragment(@Nullable String flowUrl) {
        Fragment fragment = null;
        // A null URL yields a null fragment, which DefaultIntentRouter.showFragment answers by
        // finishing the host.
        if (flowUrl != null) {
            fragment = FlowFragment.newInstance(flowUrl);
        }
        return fragment;
    }
}
