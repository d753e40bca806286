package com.bradero.client.discovery;

/**
 * List of possible discovery implementations. Used from
 * {@link GatewayDiscovery#getDiscovery(DiscoveryType)} to get an adequate
 * discovery implementation
 */
public enum DiscoveryType {
    /**
     * The only constant. getDiscovery maps it to a new UpnpDiscoveryService on each call.
     */
    UPNP_DISCOVERY
}
