/*
 * Describes an action: its intent, enabled flag, icon and channel-name resources, receiver app id
 * and launch activity class.
 */
package channel.bridge;

import android.content.Intent;

public interface ActionSpec {
    String getCastReceiverAppId();

    Intent getIntent();

    int getIconRes();

    boolean isEnabled();

    int getChannelNameRes();

    int getSmallIconRes();

    String getLaunchActivityClassName();
}
