/*
 * Declares the HTTP layer behind an authorized connection: shared constants for auth header
 * prefixes, protocols, ports and endpoint paths, plus methods that obtain or refresh OAuth2 tokens
 * from a local or remote provider and methods that send one or more remote methods to the backend
 * or a gateway, returning the result as the type the caller passes in.
 */
package com.bradero.client;

import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.ConnectorException;
import com.bradero.client.exceptions.RemoteInvocationException;
import com.bradero.client.types.OAuth2Token;
import com.bradero.client.types.RemoteMethod;

import java.lang.reflect.Type;
import java.util.Map;

public interface HttpConnectionContext {

	/**
	 * Scheme prefixes for the Authorization header value; the trailing space separates the scheme
	 * name from the credentials that follow it.
	 */
	public static final String BASIC = "Basic ";
	public static final String BEARER = "Bearer ";
	public static final String HEADER_AUTHORIZATION = "Authorization";
	public static final String HEADER_BRADERO_SERVICE_GATEWAY_ID = "BRADERO-ServiceGatewayId";

	public static final String HTTPS_PROTOCOL = "https";
	public static final String WSS_PROTOCOL = "wss";

	public static final int HTTPS_PORT = 443;
	public static final int WSS_PORT = 8444;

	/**
	 * Endpoint paths, each starting with a slash so they can follow a host part of a URL: token
	 * exchange, login authorization, JSON-RPC calls and event subscriptions.
	 */
	public static final String OAUTH_TOKEN_ENDPOINT = "/system/oauth/token";
	public static final String OAUTH_AUTHORIZE_ENDPOINT = "/system/oauth/authorize";
	public static final String RPC_URL = "/remote/json-rpc";
	public static final String WS_URL = "/remote/events/";

	public static final String UTF_8 = "UTF-8";

	public OAuth2Token refreshTokenFromRemoteOAuthProvider(String url, Map<String, String> params) throws AuthException;

	public OAuth2Token refreshTokenFromLocalOAuthProvider(String url, Map<String, String> params) throws AuthException;

	public OAuth2Token retrieveTokenFromRemoteOAuthProvider(String url, Map<String, String> params) throws AuthException;

	public OAuth2Token retrieveTokenFromLocalOAuthProvider(String url, Map<String, String> params) throws AuthException;

	public <T> T callBackend(final Type resultType, final String url, final String accessToken,
			final RemoteMethod... methods) throws ConnectorException, RemoteInvocationException, AuthException;

	/**
	 * Unlike the local variant, the remote gateway call also takes the gateway id.
	 */
	public <T> T callServiceGatewayRemote(Type resultType, String webServiceUrl, final String accessToken,
			final String serviceGatewayId, RemoteMethod... remoteMethods) throws ConnectorException, RemoteInvocationException,
			AuthException;

	public <T> T callServiceGatewayLocal(Type resultType, String webServiceUrl, final String accessToken,
			RemoteMethod... remoteMethods) throws ConnectorException, RemoteInvocationException,
			AuthException;

	public GlobalSettings getGlobalSettings();
}
