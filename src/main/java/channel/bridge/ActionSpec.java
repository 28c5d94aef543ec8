package channel.bridge;

import android.content.Intent;

/**
 * Everything needed to show one action and launch it.
 */
public interface ActionSpec {
    String getDescription();

    Intent getIntent();

    int getIconRes();

    boolean isEnabled();

    int getPriority();

    int getRequestCode();

    String getTitle();
}
