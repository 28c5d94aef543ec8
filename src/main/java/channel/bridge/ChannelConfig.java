/*
 * Holds one process-wide channel prefix, empty by default, in a static field read and written
 * through the singleton's accessors.
 */
package channel.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class ChannelConfig {
    public static String channelPrefix = "";
    public static final ChannelConfig INSTANCE = new ChannelConfig();

    public final String getChannelPrefix() {
        return channelPrefix;
    }

    public final void setChannelPrefix(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        channelPrefix = value;
    }
}
