package app.flow.result;

import androidx.annotation.Nullable;

/**
 * Represents a redirect result for an in-app flow.
 *
 * <p>The redirect code and action are accepted but not stored.</p>
 */
public class RedirectResult implements FlowResult {
    public RedirectResult(@Nullable String code,
                          @Nullable String action) {

    }
}
