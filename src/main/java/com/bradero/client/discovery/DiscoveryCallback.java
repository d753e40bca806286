package com.bradero.client.discovery;

import com.bradero.client.LocalServiceGatewayConnection;

/**
 * Callback interface for extracting every discovered Service Gateway.
 */
public interface DiscoveryCallback {

    /**
     * Will be called for every discovered Service Gateway Connection.
     * 
     * @param gwConnection
     *            the connection
     */
    void deviceFound(LocalServiceGatewayConnection gwConnection);
}
