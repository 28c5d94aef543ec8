/*
 * Routes incoming intents to flow fragments placed in the host activity's container, whose id
 * comes from getRequestCode. The activity must implement FlowHost, and its settings feed a
 * DefaultFragmentFactory. The first VIEW intent opens its data URL; any other intent opens the
 * page named by the PAGE_TYPE extra, at most once. Back presses go to whichever fragment sits in
 * the container.
 */
package app.flow.host.router;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.flow.factory.DefaultFragmentFactory;
import app.flow.factory.FragmentFactory;
import app.flow.host.FlowHost;
import app.flow.host.fragment.BackHandler;
import app.flow.settings.FlowSettings;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Default implementation of the {@link IntentRouter} interface.
 *
 * <p>Handles navigation between app pages and flow screens,
 * using a {@link FragmentFactory} to create fragments from
 * page types and preserving navigation state with a fragment
 * manager.</p>
 */
public class DefaultIntentRouter implements IntentRouter {
    public final FlowHost host;
    public final FragmentFactory fragmentFactory;
    public final FragmentManager fragmentManager;

    /**
     * True until a VIEW intent has been routed; reset sets it again so the next VIEW intent is
     * routed by URL.
     */
    public boolean firstIntent;
    /** Whether the page from the PAGE_TYPE extra has already been shown. */
    public boolean pageHandled;

    public DefaultIntentRouter(FragmentActivity activity) {
        this.fragmentManager = activity.getSupportFragmentManager();
        // Throws ClassCastException if the activity does not implement FlowHost.
        this.host = (FlowHost) activity;
        firstIntent = true;
        FlowSettings settings = host.getSettings();
        fragmentFactory = new DefaultFragmentFactory(settings);
    }

    @Override
    public void route(Intent intent) {
        if (firstIntent && Intent.ACTION_VIEW.equals(intent.getAction())) {
            navigateToUrl(intent.getDataString());
            firstIntent = false;
        } else if (!pageHandled) {
            // A missing extra gives -1, which is still passed to the factory as a page type.
            int pageType = intent.getIntExtra("PAGE_TYPE", -1);
            navigateToPage(pageType);
            pageHandled = true;
        }
    }

    @Override
    public void reset() {
        firstIntent = true;
    }

    public final void navigateToUrl(String url) {
        Fragment fragment = fragmentFactory.createFragmentForUrl(url);
        showFragment(fragment);
    }

    public final void navigateToPage(int pageType) {
        Bundle args = new Bundle();
        Fragment fragment = fragmentFactory.createFragment(args, pageType);
        showFragment(fragment);
    }

    /**
     * A null fragment, as from an unresolved URL, finishes the host instead of leaving the
     * container empty.
     */
    public final void showFragment(@Nullable Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction data = fragmentManager.beginTransaction();
            data.replace(host.getRequestCode(), fragment);
            data.commit();
        } else {
            host.finish();
        }
    }

    @Override
    public void onBackPressed() {
        int requestCode = host.getRequestCode();
        // Throws ClassCastException if the fragment in the container does not implement
        // BackHandler.
        BackHandler backHandler = (BackHandler) fragmentManager.findFragmentById(requestCode);
        if (backHandler != null) {
            backHandler.onBackPressed();
        }
    }
}
