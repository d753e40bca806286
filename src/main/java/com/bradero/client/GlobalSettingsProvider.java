package com.bradero.client;

/**
 * Source of the {@link GlobalSettings} used by the {@link com.bradero.client.factory.ConnectionFactory}.
 * There is one set of settings for remote connections (backend and remote Service Gateways) and one
 * for connections to Service Gateways in the local network.
 * <p>
 * IMPORTANT: For security reasons, the client secret has to be exchanged from the client in a secure
 * manner!
 */
public interface GlobalSettingsProvider {

    /**
     * Settings for the backend and for remote Service Gateway connections.
     * 
     * @return the remote settings, or null if they could not be loaded
     */
    GlobalSettings getRemoteConnectionSettings();

    /**
     * Settings for connections to Service Gateways in the local network.
     * 
     * @return the local settings, or null if they could not be loaded
     */
    GlobalSettings getLocalConnectionSettings();
}
