/*
 * Connects to a Service Gateway reached directly by IP address, and builds every endpoint URL from
 * that address once, at construction. Every JSON-RPC call, single or batch, goes through
 * callServiceGatewayWithReAuth. It sends the current access token to the local JSON-RPC URL
 * through the shared connection context. On an authentication error it refreshes the token once
 * and retries. Token retrieval and refresh, requested by the base class, go to the context's local
 * OAuth provider methods at the authorize and token URLs built here.
 */
package com.bradero.client.impl.connection;

import com.google.gson.reflect.TypeToken;
import com.bradero.client.ConnectionType;
import com.bradero.client.HttpConnectionContext;
import com.bradero.client.LocalServiceGatewayConnection;
import com.bradero.client.PersistentTokenStorage;
import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.ConnectorException;
import com.bradero.client.exceptions.RemoteInvocationException;
import com.bradero.client.types.BatchResultElement;
import com.bradero.client.types.OAuth2Token;
import com.bradero.client.types.RemoteMethod;
import com.bradero.client.types.Result;
import com.bradero.client.utils.UrlBuilder;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local Service Gateway implementation, for accessing a local Service Gateway
 * appliance via IP address.
 * 
 * 
 */
public class LocalServiceGatewayConnectionImpl extends ServiceGatewayConnectionImpl implements
		LocalServiceGatewayConnection {
	static final private Logger logger = LoggerFactory.getLogger(LocalServiceGatewayConnectionImpl.class);

	/**
	 * These fields are set only in init: baseUrl is an https root on port 443, and the three URLs
	 * after it are fixed paths appended to that root.
	 */
	private InetAddress addr;
	private String name;
	private String baseUrl;
	private String url;
	private String oauthAuthorizeUrl;
	private String oauthTokenUrl;

	/**
	 * Constructor.
	 * 
	 * @param connectionContext
	 *            connection context
	 * @param tokenStorage
	 *            token storage
	 * @param gwID
	 *            gateway serial number
	 * @param addr
	 *            IP address
	 * @param name
	 *            gateway object friendly name
	 */
	public LocalServiceGatewayConnectionImpl(final HttpConnectionContext connectionContext,
			final PersistentTokenStorage tokenStorage, final String gwID, final InetAddress addr, final String name) {
		super(connectionContext, tokenStorage, gwID);
		init(addr, name);
	}

	/**
	 * Constructor.
	 * 
	 * @param connectionContext
	 *            connection context
	 * @param tokenStorage
	 *            token storage
	 * @param gwID
	 *            gateway serial number
	 * @param addr
	 *            IP address
	 * @param name
	 *            gateway object friendly name
	 * @param useHttps
	 *            ignored, HTTPS is always used
	 */
	@Deprecated
	public LocalServiceGatewayConnectionImpl(final HttpConnectionContext connectionContext,
			final PersistentTokenStorage tokenStorage, final String gwID, final InetAddress addr, final String name,
			boolean useHttps) {
		super(connectionContext, tokenStorage, gwID);
		init(addr, name);
	}

	/**
	 * A null address is rejected before any URL is built; name may be null and is then returned as
	 * is by getFriendlyName.
	 */
	private void init(final InetAddress addr, final String name) {
		if (addr == null) {
			throw new IllegalArgumentException("Address must not be null");
		}
		this.addr = addr;
		this.name = name;

		// The numeric host address is used rather than a host name, so every URL holds the IP
		// itself.
		this.baseUrl = new UrlBuilder("https", addr.getHostAddress(), 443).toString();
		this.url = baseUrl + "/remote/json-rpc";
		this.oauthAuthorizeUrl = baseUrl + "/system/oauth/authorize";
		this.oauthTokenUrl = baseUrl + "/system/oauth/token";
	}

	@Override
	public <T> T call(final Type type, final String method, final Object... params) throws ConnectorException,
			AuthException, RemoteInvocationException {
		return callServiceGatewayWithReAuth(type, new RemoteMethod(method, params));
	}

	@Override
	public <T> T call(final Type type, final RemoteMethod method) throws ConnectorException, AuthException,
			RemoteInvocationException {
		return callServiceGatewayWithReAuth(type, method);
	}

	@Override
	public List<BatchResultElement> callAsBatch(final RemoteMethod... methods) throws ConnectorException, AuthException,
			RemoteInvocationException {
		// An anonymous TypeToken subclass keeps the generic List<BatchResultElement> type so the
		// batch reply can be deserialized into it.
		final Type type = new TypeToken<List<BatchResultElement>>() {
		}.getType();
		return callServiceGatewayWithReAuth(type, methods);
	}

	@Override
	public List<String> getAllMethods() throws ConnectorException, AuthException, RemoteInvocationException {
		final TypeToken<Result<List<String>>> type = new TypeToken<Result<List<String>>>() {
		};

		final Result<List<String>> result = callServiceGatewayWithReAuth(type.getType(), new RemoteMethod(
				"system.listMethods"));
		// A null reply yields null rather than an exception.
		return (result != null ? result.getResult() : null);
	}

	private <T> T callServiceGatewayWithReAuth(final Type type, final RemoteMethod... methods)
			throws ConnectorException, RemoteInvocationException, AuthException {
		// Fails at once, without any request, when the connection is not authorized.
		if (!isAuthorized()) {
			throw new AuthException();
		}

		T result;
		try {
			result = getConnectionContext().callServiceGatewayLocal(type, url, getAccessToken(), methods);
		} catch (final AuthException e) {
			// Without a refresh token the original authentication error is passed on unchanged.
			if (StringUtils.isBlank(getRefreshToken())) {
				throw e;
			}

			logger.warn("Call failed due to an authentication error, try to refresh the token");

			// retry with refresh token
			refresh(getRefreshToken());

			// getAccessToken is read again so the retry carries the token that refresh just
			// obtained; a second AuthException is not caught and reaches the caller.
			result = getConnectionContext().callServiceGatewayLocal(type, url, getAccessToken(), methods);
		}
		return result;
	}

	@Override
	protected String getOAuthEndpoint() {
		return oauthAuthorizeUrl;
	}

	@Override
	protected String getOAuthTokenEndpoint() {
		return oauthTokenUrl;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getBaseUrl() {
		// Cuts url just before the JSON-RPC path, which yields the same root that init stored in
		// baseUrl.
		return url.substring(0, url.indexOf("/remote/json-rpc"));
	}

	@Override
	public InetAddress getAddr() {
		return addr;
	}

	@Override
	public String getAddrAsString() {
		return addr.getHostAddress();
	}

	@Override
	public String getFriendlyName() {
		return name;
	}

	@Override
	public boolean isUseHttps() {
		// HTTPS is always used
		return true;
	}

	@Override
	public String getWebSocketUrl() {
		// Events use wss on port 8444 at the same IP, separate from the port 443 used for the
		// JSON-RPC and OAuth URLs.
		return new UrlBuilder("wss", getAddrAsString(), 8444, "/remote/events/").toString();
	}
	
	@Override
	public ConnectionType getConnectionType() {
		return ConnectionType.SERVICE_GATEWAY_LOCAL;
	}

	@Override
	protected String getGatewayId() {
		// The gateway ID is the serial number held by the superclass.
		return getId();
	}

	@Override
	protected OAuth2Token retrieveToken(final String url, final Map<String, String> postParams) throws AuthException {
		// Token requests go to the given URL through the context's local OAuth provider call.
		return getConnectionContext().retrieveTokenFromLocalOAuthProvider(url, postParams);
	}

	@Override
	protected OAuth2Token refreshToken(final String url, final Map<String, String> postParams) throws AuthException {
		// Refresh requests use the matching local refresh call of the context.
		return getConnectionContext().refreshTokenFromLocalOAuthProvider(url, postParams);
	}
}
