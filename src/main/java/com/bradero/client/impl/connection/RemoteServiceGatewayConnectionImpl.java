/*
 * Connects to a Service Gateway through a remote access service, whose URLs come from the global
 * settings rather than from the gateway's address. Each JSON-RPC call goes through
 * callBackendWithReAuth. It passes the remote access URL, the access token and this gateway's ID
 * to the connection context, so one backend can serve many gateways. On an authentication error it
 * refreshes the token once and retries. The OAuth and WebSocket endpoints are also read from the
 * global settings on every call.
 */
package com.bradero.client.impl.connection;

import com.google.gson.reflect.TypeToken;
import com.bradero.client.ConnectionType;
import com.bradero.client.HttpConnectionContext;
import com.bradero.client.PersistentTokenStorage;
import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.ConnectorException;
import com.bradero.client.exceptions.RemoteInvocationException;
import com.bradero.client.types.BatchResultElement;
import com.bradero.client.types.RemoteMethod;
import com.bradero.client.types.Result;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote Service Gateway implementation, for accessing a remote Service Gateway
 * appliance.
 * 
 * 
 */
public class RemoteServiceGatewayConnectionImpl extends ServiceGatewayConnectionImpl {
	static private Logger logger = LoggerFactory.getLogger(RemoteServiceGatewayConnectionImpl.class);

	/**
	 * Constructor.
	 * 
	 * @param connectionContext
	 *            connection context
	 * @param tokenStorage
	 *            token storage
	 * @param gwID
	 *            gateway serial number
	 */
	public RemoteServiceGatewayConnectionImpl(final HttpConnectionContext connectionContext,
			final PersistentTokenStorage tokenStorage, final String gwID) {
		super(connectionContext, tokenStorage, gwID);
	}

	@Override
	public <T> T call(final Type type, final String method, final Object... params) throws ConnectorException,
			AuthException, RemoteInvocationException {
		return callBackendWithReAuth(type, new RemoteMethod(method, params));
	}

	@Override
	public <T> T call(final Type type, final RemoteMethod method) throws ConnectorException, AuthException,
			RemoteInvocationException {
		return callBackendWithReAuth(type, method);
	}

	@Override
	public List<BatchResultElement> callAsBatch(final RemoteMethod... methods) throws ConnectorException, AuthException,
			RemoteInvocationException {
		// The anonymous TypeToken subclass keeps the generic list type for deserializing the batch
		// reply.
		final Type type = new TypeToken<List<BatchResultElement>>() {
		}.getType();
		return callBackendWithReAuth(type, methods);
	}

	@Override
	public List<String> getAllMethods() throws ConnectorException, AuthException, RemoteInvocationException {
		final TypeToken<Result<List<String>>> type = new TypeToken<Result<List<String>>>() {
		};

		final Result<List<String>> result = callBackendWithReAuth(type.getType(), new RemoteMethod("system.listMethods"));
		// A null reply yields null rather than an exception.
		return (result != null ? result.getResult() : null);
	}

	private <T> T callBackendWithReAuth(final Type type, final RemoteMethod... methods) throws ConnectorException,
			RemoteInvocationException, AuthException {
		// Fails before any request when the connection holds no authorization.
		if (!isAuthorized()) {
			throw new AuthException();
		}

		T result;
		try {
			// The gateway ID travels with every request next to the token, so the backend knows
			// which gateway to reach.
			result = getConnectionContext().callServiceGatewayRemote(type, getGlobalSettings().getRemoteAccessURL(),
					getAccessToken(), getId(), methods);
		} catch (final AuthException e) {
			// Without a refresh token the original authentication error is rethrown unchanged.
			if (StringUtils.isBlank(getRefreshToken())) {
				throw e;
			}
			// try once again with the refresh token
			logger.warn("Call failed due to an authentication error, try to refresh the token");

			refresh(getRefreshToken());
			// The access token is fetched again after refresh so the retry uses the new one; a
			// second AuthException propagates to the caller.
			result = getConnectionContext().callServiceGatewayRemote(type, getGlobalSettings().getRemoteAccessURL(),
					getAccessToken(), getId(), methods);
		}
		return result;
	}

	@Override
	protected String getOAuthEndpoint() {
		// The remote authorize endpoint is shared through the global settings instead of being
		// derived per gateway.
		return getGlobalSettings().getOAuthEndpoint();
	}

	@Override
	protected String getOAuthTokenEndpoint() {
		return getGlobalSettings().getOAuthTokenEndpoint();
	}

	@Override
	public String getWebSocketUrl() {
		// The WebSocket URL is the one from the global settings, so it is the same for every
		// remote gateway.
		return getGlobalSettings().getWebSocketURL();
	}
	
	@Override
	public ConnectionType getConnectionType() {
		return ConnectionType.SERVICE_GATEWAY_REMOTE;
	}

}
