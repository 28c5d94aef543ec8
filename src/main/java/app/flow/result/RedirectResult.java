package app.flow.result;

import androidx.annotation.Nullable;

/**
 * Represents a redirect result for an in-app flow.
 *
 * <p>The redirect code is kept; the action is accepted but not stored.</p>
 */
public class RedirectResult implements FlowResult {
    public final String code;

    public RedirectResult(@Nullable String code,
                          @Nullable String action) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
