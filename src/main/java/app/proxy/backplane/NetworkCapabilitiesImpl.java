package app.proxy.backplane;

import com.briridor.virtuososdk.client.INetworkCapabilities;

/**
 * Network capabilities; the flags passed in are not kept.
 *
 */
public class NetworkCapabilitiesImpl implements INetworkCapabilities {
    /**
     * All four flags are discarded, so an instance keeps nothing from its arguments.
     */
    public NetworkCapabilitiesImpl(boolean wifi, boolean wwan, boolean roaming, boolean metered) {
    }
}
