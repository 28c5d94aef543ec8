package app.flow.factory;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.flow.settings.FlowSettings;

/**
 * Responsible for constructing and returning {@link Fragment}
 * instances used within flows, based on provided arguments,
 * page type identifiers, or URLs.
 *
 * <p>Implemented by factories that encapsulate the logic for
 * creating and configuring fragments used to represent
 * different screens in a flow.</p>
 */
public abstract class FragmentFactory {
    public final FlowSettings settings;

    public FragmentFactory(@NonNull FlowSettings settings) {
        this.settings = settings;
    }

    public abstract Fragment createFragment(@Nullable Bundle args, int pageType);

    public abstract Fragment createFragmentForUrl(@Nullable String flowUrl);
}
