package com.bradero.client;

import com.bradero.client.utils.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Settings of one kind of connection (remote or local): the endpoints, the OAuth2 client
 * registration and the proxy. The values are set once and never change. Any of them may be null;
 * see {@link com.bradero.client.factory.AbstractInputStreamGlobalSettingsProvider} for the property
 * keys they are read from.
 * <p>
 * IMPORTANT: For security reasons, the client secret has to be exchanged from the client in a secure
 * manner!
 */
public class GlobalSettings {

    private static final String RESPONSE_TYPE = "response_type";
    private static final String RESPONSE_TYPE_CODE = "code";
    private static final String CLIENT_ID = "client_id";
    private static final String SCOPE = "scope";
    private static final String REDIRECT_URI = "redirect_uri";
    private static final String GRANT_TYPE = "grant_type";
    private static final String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
    private static final String GRANT_TYPE_PASSWORD = "password";
    private static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
    private static final String CODE = "code";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String REFRESH_TOKEN = "refresh_token";

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset US_ASCII = Charset.forName("US-ASCII");

    private final String oauthEndpoint;
    private final String oauthTokenEndpoint;
    private final String remoteEndpoint;
    private final String backendEndpoint;
    private final String websocketsEndpoint;
    private final String appUrl;
    private final String scope;
    private final String clientId;
    private final String clientSecret;
    private final boolean useProxy;
    private final String proxyHost;
    private final int proxyPort;

    /**
     * All values are stored as given.
     * 
     * @param oauthEndpoint
     *            the authorize URL of the OAuth2 provider (endpoint.oauth)
     * @param oauthTokenEndpoint
     *            the token URL of the OAuth2 provider (endpoint.oauth.token)
     * @param remoteEndpoint
     *            the JSON-RPC URL for remote Service Gateway calls (endpoint.remote)
     * @param backendEndpoint
     *            the JSON-RPC URL of the backend (endpoint.backend)
     * @param websocketsEndpoint
     *            the web socket URL for remote events (endpoint.websockets)
     * @param appUrl
     *            the default redirect URL of the OAuth2 code flow (app.url)
     * @param scope
     *            the requested OAuth2 scope (scope)
     * @param clientId
     *            the OAuth2 client id (client.id)
     * @param clientSecret
     *            the OAuth2 client secret (client.secret)
     * @param useProxy
     *            whether the HTTP clients use the proxy (useProxy)
     * @param proxyHost
     *            the proxy host (proxy.host)
     * @param proxyPort
     *            the proxy port (proxy.port)
     */
    public GlobalSettings(String oauthEndpoint, String oauthTokenEndpoint, String remoteEndpoint,
            String backendEndpoint, String websocketsEndpoint, String appUrl, String scope, String clientId,
            String clientSecret, boolean useProxy, String proxyHost, int proxyPort) {
        this.oauthEndpoint = oauthEndpoint;
        this.oauthTokenEndpoint = oauthTokenEndpoint;
        this.remoteEndpoint = remoteEndpoint;
        this.backendEndpoint = backendEndpoint;
        this.websocketsEndpoint = websocketsEndpoint;
        this.appUrl = appUrl;
        this.scope = scope;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.useProxy = useProxy;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public String getOAuthEndpoint() {
        return oauthEndpoint;
    }

    public String getOAuthTokenEndpoint() {
        return oauthTokenEndpoint;
    }

    /**
     * @return the JSON-RPC URL for remote Service Gateway calls (endpoint.remote)
     */
    public String getRemoteAccessURL() {
        return remoteEndpoint;
    }

    /**
     * @return the JSON-RPC URL of the backend (endpoint.backend)
     */
    public String getBackendURL() {
        return backendEndpoint;
    }

    /**
     * @return the web socket URL for remote events (endpoint.websockets)
     */
    public String getWebSocketURL() {
        return websocketsEndpoint;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * Builds the authorize URL of the OAuth2 code flow, redirecting to the configured app URL.
     * 
     * @param oauthEndpoint
     *            the authorize URL of the OAuth2 provider (backend or local Service Gateway)
     * @return the login URL
     * @see #getLoginURL(String, String)
     */
    public String getLoginURL(String oauthEndpoint) {
        return getLoginURL(oauthEndpoint, null);
    }

    /**
     * Builds the authorize URL of the OAuth2 code flow (RFC 6749, section 4.1.1):
     * <code>oauthEndpoint?response_type=code&amp;client_id=..&amp;scope=..&amp;redirect_uri=..</code>.
     * Blank values (e.g. no scope configured) are left out of the query.
     * 
     * @param oauthEndpoint
     *            the authorize URL of the OAuth2 provider (backend or local Service Gateway)
     * @param redirectUrl
     *            where to redirect after the authorization; when blank, the configured app URL is
     *            used
     * @return the login URL
     * @throws IllegalArgumentException
     *             if oauthEndpoint is blank
     */
    public String getLoginURL(String oauthEndpoint, String redirectUrl) {
        String redirect = StringUtils.isNotBlank(redirectUrl) ? redirectUrl : appUrl;
        try {
            return new UrlBuilder(oauthEndpoint).addParameter(RESPONSE_TYPE, RESPONSE_TYPE_CODE)
                    .addParameter(CLIENT_ID, clientId).addParameter(SCOPE, scope)
                    .addParameter(REDIRECT_URI, redirect).toString();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }

    /**
     * POST parameters exchanging an authorization code for a token (grant type
     * authorization_code). The redirect URI sent is the configured app URL.
     * 
     * @param authCode
     *            the code received on the redirect after the login
     * @return the parameters, without null values
     */
    public Map<String, String> getOAuthRequestParameters(String authCode) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        put(params, GRANT_TYPE, GRANT_TYPE_AUTHORIZATION_CODE);
        put(params, CODE, authCode);
        put(params, REDIRECT_URI, appUrl);
        return params;
    }

    /**
     * POST parameters requesting a token with the user's credentials (grant type password). The
     * configured scope is added when set.
     * 
     * @param username
     *            the user name
     * @param password
     *            the password
     * @return the parameters, without null values
     */
    public Map<String, String> getOAuthRequestParameters(String username, String password) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        put(params, GRANT_TYPE, GRANT_TYPE_PASSWORD);
        put(params, USERNAME, username);
        put(params, PASSWORD, password);
        if (StringUtils.isNotBlank(scope)) {
            put(params, SCOPE, scope);
        }
        return params;
    }

    /**
     * POST parameters refreshing a token (grant type refresh_token).
     * 
     * @param refreshToken
     *            the refresh token
     * @return the parameters, without null values
     */
    public Map<String, String> getOAuthRefreshRequestParameters(String refreshToken) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        put(params, GRANT_TYPE, GRANT_TYPE_REFRESH_TOKEN);
        put(params, REFRESH_TOKEN, refreshToken);
        return params;
    }

    /**
     * The client credentials for the HTTP Basic authentication at the token endpoint: Base64 of
     * <code>clientId:clientSecret</code> (UTF-8), without the "Basic " prefix. A missing secret is
     * sent as empty.
     * 
     * @return the encoded credentials, or null when no client id is configured
     */
    public String getClientAuthorization() {
        if (StringUtils.isBlank(clientId)) {
            return null;
        }
        String credentials = clientId + ":" + StringUtils.defaultString(clientSecret);
        // encodeBase64(byte[]) is used because it also exists in the old commons-codec copy that
        // older Android versions ship in their boot class path
        return new String(Base64.encodeBase64(credentials.getBytes(UTF_8)), US_ASCII);
    }

    /**
     * A null value would be sent as a bare key, so it is left out.
     */
    private static void put(Map<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }
}
