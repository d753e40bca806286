package com.bradero.client.android.http;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.bradero.client.GlobalSettings;
import com.bradero.client.HttpConnectionContext;
import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.ConnectorException;
import com.bradero.client.exceptions.RemoteInvocationException;
import com.bradero.client.types.GenericError;
import com.bradero.client.types.OAuth2Error;
import com.bradero.client.types.OAuth2Token;
import com.bradero.client.types.RemoteMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidHttpClientConnectionContext implements HttpConnectionContext {

	/** The logger. */
	private static Logger logger = LoggerFactory.getLogger(AndroidHttpClientConnectionContext.class);

	/** The CONSTANT for content type. */
	private static final String CONTENT_TYPE = "Content-Type";

	/** The CONSTANT for content type: application json. */
	private static final String APPLICATION_JSON = "application/json";

	/** The CONSTANT for wrong encoding. */
	private static final String WRONG_ENCODING = "Wrong encoding";

	/** The global settings from the config file. */
	private GlobalSettings gbl;

	private AndroidHttpClientConnectionManager clientMgr;

	public static final String ARRAY_START = "[";

	/**
	 * Instantiates a new http client helper.
	 * 
	 * @param gbl
	 *            the global settings object, needed for authentication with the server
	 */
	public AndroidHttpClientConnectionContext(GlobalSettings gbl) {
		this.gbl = gbl;
		this.clientMgr = AndroidHttpClientConnectionManager.getInstance(gbl);
	}

	public AndroidHttpClientConnectionContext(GlobalSettings gbl, AndroidHttpClientConnectionManager httpClientConnectionManager) {
		this.gbl = gbl;
		this.clientMgr = httpClientConnectionManager;
	}

	/**
	 * Gets the global settings.
	 * 
	 * @return the global settings
	 */
	@Override
	public GlobalSettings getGlobalSettings() {
		return gbl;
	}

	@Override
	public <T> T callBackend(Type jsonReturnType, String url, String authToken, RemoteMethod... methods) throws ConnectorException,
			RemoteInvocationException, AuthException {
		return callRPC(jsonReturnType, url, clientMgr.getDefaultHttpClient(), authToken, null, methods);
	}

	@Override
	public <T> T callServiceGatewayRemote(Type jsonReturnType, String url, String authToken, String gwId, RemoteMethod... methods)
			throws ConnectorException, RemoteInvocationException, AuthException {
		return callRPC(jsonReturnType, url, clientMgr.getDefaultHttpClient(), authToken, gwId, methods);
	}

	@Override
	public <T> T callServiceGatewayLocal(Type jsonReturnType, String url, String authToken, RemoteMethod... methods)
			throws ConnectorException, RemoteInvocationException, AuthException {
		if (StringUtils.isBlank(authToken)) {
			throw new AuthException();
		}
		return callRPC(jsonReturnType, url, clientMgr.getHttpClient(), authToken, null, methods);
	}

	@Override
	public OAuth2Token retrieveTokenFromRemoteOAuthProvider(String accessTokenPath, Map<String, String> postParams) throws AuthException {
		return retrieveToken(clientMgr.getDefaultHttpClient(), createPostRequest(accessTokenPath, postParams));
	}

	@Override
	public OAuth2Token refreshTokenFromRemoteOAuthProvider(String refreshTokenPath, Map<String, String> postParams) throws AuthException {
		return retrieveToken(clientMgr.getDefaultHttpClient(), createPostRequest(refreshTokenPath, postParams));
	}

	@Override
	public OAuth2Token retrieveTokenFromLocalOAuthProvider(String accessTokenPath, Map<String, String> postParams) throws AuthException {
		return retrieveToken(clientMgr.getHttpClient(), createPostRequest(accessTokenPath, postParams));
	}

	@Override
	public OAuth2Token refreshTokenFromLocalOAuthProvider(String refreshTokenPath, Map<String, String> postParams) throws AuthException {
		return retrieveToken(clientMgr.getHttpClient(), createPostRequest(refreshTokenPath, postParams));
	}

	private HttpPost createPostRequest(String tokenPath, Map<String, String> postParams) throws AuthException {
		if (postParams == null) {
			throw new IllegalArgumentException("POST parameters must not be null");
		}

		final HttpPost req = new HttpPost(tokenPath);
		String clientAuthorization = getGlobalSettings().getClientAuthorization();
		if (clientAuthorization != null) {
			req.setHeader("Authorization", "Basic " + clientAuthorization);
		}

		final List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		for (String key : postParams.keySet()) {
			paramList.add(new BasicNameValuePair(key, postParams.get(key)));
		}
		try {
			req.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new AuthException("Cannot create POST request", e);
		}
		return req;
	}

	private OAuth2Token retrieveToken(HttpClient httpClient, HttpPost req) throws AuthException {
		final Type jsonReturnType = new TypeToken<OAuth2Token>() {
		}.getType();
		OAuth2Token tok;
		try {
			tok = sendRequest(req, jsonReturnType, httpClient);
		} catch (ConnectorException ex) {
			logger.error("Error retrieving token", ex);
			throw new AuthException(ex);
		} catch (RemoteInvocationException ex) {
			logger.error("Error retrieving token", ex);
			throw new AuthException(ex);
		} finally {
			req.reset();
		}
		return tok;
	}

	/**
	 * Call json rpc.
	 * 
	 * @param jsonReturnType
	 *            the class type (declared as generic parameter) of the main result part of the JSON RPC call.
	 * @param url
	 *            the URL where the RPC call is sent to
	 * @param httpClient
	 *            the http client
	 * @param authToken
	 *            the authentication token to send with the request to gateway, may be null
	 * @param gwID
	 *            the service gateway which should execute the methods, may be null
	 * @param methods
	 *            the RPC methods which should be executed on the remote side
	 * @return the deserialized result
	 * @throws ConnectorException
	 *             the proxy exception
	 * @throws RemoteInvocationException
	 */
	private <T> T callRPC(Type jsonReturnType, String url, HttpClient httpClient, String authToken, String gwID, RemoteMethod... methods)
			throws ConnectorException, RemoteInvocationException, AuthException {
		HttpPost req = new HttpPost(url);

		// check input parameters
		checkArguments(authToken, gwID, methods);
		try {
			req = createRequestHeader(authToken, gwID, req);
			final Gson gson = new Gson();

			StringEntity entity;

			try {
				if (methods.length == 1) {
					logger.debug("callJsonRPC: " + methods[0].toString());
					entity = new StringEntity(gson.toJson(methods[0]), "text/plain", "UTF-8");
				} else {
					entity = new StringEntity(gson.toJson(methods), "text/plain", "UTF-8");
				}
				req.setEntity(entity);
			} catch (UnsupportedEncodingException ex) {
				logger.warn(WRONG_ENCODING, ex);
				throw new ConnectorException(WRONG_ENCODING, ex);
			}

			return sendRequest(req, jsonReturnType, httpClient);
		} finally {
			req.reset();
		}
	}

	/**
	 * Creates the request, sets the authentication per header and sets the service gateway per header.
	 * 
	 * @param authToken
	 *            the authentication token
	 * @param gwID
	 *            the service gateway which should execute the method
	 * @param req
	 *            http post
	 * @return the http post, with authentication and gateway information
	 * @throws ConnectorException
	 *             the proxy exception
	 */
	private HttpPost createRequestHeader(String authToken, String gwID, HttpPost req) throws ConnectorException {
		req.addHeader(CONTENT_TYPE, APPLICATION_JSON);
		if (StringUtils.isNotBlank(authToken)) {
			req.addHeader("Authorization", "Bearer " + authToken);
		}

		if (StringUtils.isNotBlank(gwID)) {
			req.addHeader("BRADERO-ServiceGatewayId", gwID);
		}

		return req;
	}

	/**
	 * Check arguments of RPC request.
	 * 
	 * @param authToken
	 *            the auth token
	 * @param gwID
	 *            the service gateway which should execute the method
	 * @param methods
	 *            the methods
	 */
	private void checkArguments(String authToken, String gwID, RemoteMethod... methods) {
		if (methods == null) {
			throw new IllegalArgumentException("Methods parameter must not be null!");
		}

		if (methods.length < 1) {
			throw new IllegalArgumentException("There must be at least one method specified!");
		}

		if (StringUtils.containsWhitespace(authToken)) {
			throw new IllegalArgumentException("Authentication token must not contain any whitespace characters!");
		}

		if (StringUtils.containsWhitespace(gwID)) {
			throw new IllegalArgumentException("Gateway id must not contain any whitespace characters!");
		}
	}

	/**
	 * Send request.
	 * 
	 * @param <J>
	 *            the generic type
	 * @param req
	 *            the request
	 * @param jsonReturnType
	 *            type given from backend
	 * @param httpClient
	 *            http client
	 * @return the deserialized result, or null if the response has no entity
	 * @throws ConnectorException
	 *             the proxy exception if status code not OK
	 * @throws RemoteInvocationException
	 */
	private <J> J sendRequest(HttpPost req, Type jsonReturnType, HttpClient httpClient) throws ConnectorException, RemoteInvocationException,
			AuthException {
		HttpEntity entity = null;
		J result = null;
		try {
			logger.debug(req.getURI().toString());

			HttpResponse resp = httpClient.execute(req);
			entity = resp.getEntity();

			String jsonString = entity != null ? getJsonResultString(entity) : null;

			int httpStatusCode = resp.getStatusLine().getStatusCode();

			if (entity != null) {
				if (httpStatusCode == 200) {
					result = parseJson(jsonString, jsonReturnType);
				} else if (httpStatusCode == 400) {

					OAuth2Error errObj = parseJson(jsonString, OAuth2Error.class);

					if (errObj == null) {
						throw new ConnectorException(String.format("Error in HTTP request, status code = %d", httpStatusCode), httpStatusCode);
					}

					throw new ConnectorException(String.format("Error in HTTP request, status code = %d; Cause: %s, Description: %s",
							httpStatusCode, errObj.getError(), errObj.getErrorDescription()), httpStatusCode);
				} else if (httpStatusCode == 401 || httpStatusCode == 403) {

					GenericError error = getError(jsonString);
					throw new AuthException(String.format("Error in HTTP Request, status code = %d", httpStatusCode), error, httpStatusCode);
				}

				else {
					GenericError error = getError(jsonString);
					throw new ConnectorException(String.format("Error in HTTP request, status code = %d; Status: %s", httpStatusCode,
							resp.getStatusLine().getReasonPhrase()), error, httpStatusCode);
				}
			}

		} catch (ClientProtocolException ex) {
			throw new ConnectorException("Protocol error in performing HTTP request", ex);
		} catch (IOException ex) {
			throw new ConnectorException("I/O error in performing HTTP request", ex);
		} finally {
			EntityUtils.consumeQuietly(entity);
		}
		return result;
	}

	private <J> J parseJson(String jsonString, Type jsonReturnType) throws IOException, RemoteInvocationException {

		checkForError(jsonReturnType, jsonString);

		final Gson gson = new Gson();
		return gson.fromJson(jsonString, jsonReturnType);
	}

	private String getJsonResultString(HttpEntity entity) throws IOException {
		String jsonString;
		final InputStream instream = entity.getContent();
		final InputStreamReader inReader = new InputStreamReader(instream, "UTF-8");
		final BufferedReader reader = new BufferedReader(inReader);
		try {
			final StringBuilder buf = new StringBuilder();
			String str;
			while ((str = reader.readLine()) != null) {
				buf.append(str);
			}
			jsonString = buf.toString();
			logger.debug(jsonString);

			return jsonString;
		} finally {
			reader.close();
			inReader.close();
			instream.close();
		}
	}

	private void checkForError(Type jsonReturnType, String jsonString) throws RemoteInvocationException {

		boolean batchType = false;

		if (jsonString != null && jsonString.trim().startsWith(ARRAY_START)) {
			batchType = true;
		}

		if (!batchType && jsonReturnType != JsonElement.class) {

			GenericError error = getError(jsonString);

			if (error != null && error.isFaulty()) {
				throw new RemoteInvocationException(error);
			}
		}
	}

	/**
	 * Determine if the proxy returned an error in the JSON data structure.<br/>
	 * <br/>
	 * The JSON data structure has the following layout:
	 * 
	 * <pre>
	 * {
	 * 		&quot;error&quot; : { &quot;code&quot; : ..., &quot;message&quot; : &quot;...&quot; }
	 * }
	 * </pre>
	 * 
	 * @param jsonString
	 *            the json backend result
	 * @return the error if one is present or the result cannot be parsed, <code>null</code> in all other cases.
	 */
	private GenericError getError(String jsonString) {

		GenericError error = null;
		try {
			final JsonParser parser = new JsonParser();
			final JsonElement root = parser.parse(jsonString);

			final JsonElement errElem = root.getAsJsonObject().get("error");

			if (errElem != null && errElem.isJsonObject()) {
				final JsonObject errorObject = errElem.getAsJsonObject();

				if (errorObject != null) {
					final JsonElement elemCode = errorObject.get("code");
					final JsonElement elemMsg = errorObject.get("message");
					int code;
					String message;

					if (elemCode != null) {
						code = elemCode.getAsInt();
					} else {
						code = GenericError.NO_ERROR_CODE;
					}

					if (elemMsg != null) {
						message = elemMsg.getAsString();
					} else {
						message = "No error message available.";
					}
					error = new GenericError(code, message);
				}
			}
		} catch (Exception e) {
			error = new GenericError();
		}

		if (error != null) {
			logger.error("Communication error: {}", error.toString());
		}

		return error;
	}

}
