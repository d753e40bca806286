package com.bradero.client.factory;

import com.bradero.client.GlobalSettings;
import com.bradero.client.GlobalSettingsProvider;

/**
 * Global settings provider that will read all properties from the constructor
 * arguments.
 * <p>
 * IMPORTANT: For security reasons, the client secret has to be exchanged from
 * the client in a secure manner! Same goes for the OAuth2 / antonymous
 * authorization identifiers.
 */
public class ParametrizedGlobalSettingsProvider implements GlobalSettingsProvider {
    /**
     * Built once in the constructor and never replaced, so the getters always return these same
     * objects.
     */
    private GlobalSettings remoteConnectionSettings;
    private GlobalSettings localConnectionSettings;

    /**
     * Supplies all global settings individually when creating this instance.
     * 
     * @param oauthEndpoint OAuth endpoint
     * @param oauthTokenEndpoint OAuth token endpoint
     * @param remoteEndpoint Remote endpoint
     * @param backendEndpoint Backend endpoint
     * @param websocketsEndpoint Websockets endpoint
     * @param appUrl Application URL
     * @param scope Scope
     * @param clientId Client ID
     * @param clientSecret Client secret
     * @param useProxy Whether proxy is used
     * @param proxyHost Proxy host
     * @param proxyPort Proxy port
     * @param localAppUrl URL for local connections
     * @param localClientId Client ID for local connections
     * @param localClientSecret Client secret for local connections
     */
    public ParametrizedGlobalSettingsProvider(String oauthEndpoint,
            String oauthTokenEndpoint,
            String remoteEndpoint, String backendEndpoint,
            String websocketsEndpoint, String appUrl,
            String scope, String clientId, String clientSecret,
            boolean useProxy, String proxyHost, int proxyPort,
            String localAppUrl, String localClientId,
            String localClientSecret) {
        // Remote settings take every argument except the three local ones.
        this.remoteConnectionSettings = new GlobalSettings(oauthEndpoint, oauthTokenEndpoint, remoteEndpoint,
                backendEndpoint, websocketsEndpoint, appUrl, scope, clientId, clientSecret, useProxy,
                proxyHost, proxyPort);
        // Local settings use only the local app URL, client id and client secret. Endpoints and
        // scope are null, and the proxy is always off with port 0.
        this.localConnectionSettings = new GlobalSettings(null, null, null, null, null, localAppUrl, null,
                localClientId, localClientSecret, false, null, 0);
    }

    @Override
    public GlobalSettings getRemoteConnectionSettings() {
        return remoteConnectionSettings;
    }

    @Override
    public GlobalSettings getLocalConnectionSettings() {
        return localConnectionSettings;
    }

}
