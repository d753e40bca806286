package com.bradero.client.impl.connection;

import com.google.gson.reflect.TypeToken;
import com.bradero.client.BackendConnection;
import com.bradero.client.ConnectionType;
import com.bradero.client.HttpConnectionContext;
import com.bradero.client.PersistentTokenStorage;
import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.ConnectorException;
import com.bradero.client.exceptions.RemoteInvocationException;
import com.bradero.client.types.BatchResultElement;
import com.bradero.client.types.RemoteMethod;
import com.bradero.client.types.Result;
import com.bradero.client.types.ServiceGateway;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements an authorized connection to the RPC backend.
 * 
 * 
 */
public class BackendConnectionImpl extends AuthorizedConnectionImpl implements BackendConnection {

  private static final String CALL_GET_USER_GATEWAYS = "ch_usergateways/getUserGateways";

  private static final String CALL_LIST_METHODS = "system.listMethods";

private static Logger logger = LoggerFactory.getLogger(BackendConnectionImpl.class);

/**
 * Default constructor.
 * 
 * @param connCtx : The {@link HttpConnectionContext}
 * @param tokenStorage : The {@link PersistentTokenStorage} - may be <code>null</code>.
 */
public BackendConnectionImpl(final HttpConnectionContext connCtx, final PersistentTokenStorage tokenStorage) {
  super(connCtx, tokenStorage);
}

/**
 * Performs a call to a method on the RPC backend.
 * 
 * @param type : The expected result type
 * @param method : The method to execute
 * @param <T> : The result type
 * @param params : Parameters that are passed with the request
 * @return The response
 * @throws ConnectorException : in case of an error
 * @throws AuthException : in case of an error
 * @throws RemoteInvocationException : in case of an error
 */
@Override
public <T> T call(Type type, String method, Object... params) throws ConnectorException,
    AuthException, RemoteInvocationException {
  checkIfAuthorized();
  return callBackendWithReAuth(type, getGlobalSettings().getBackendURL(), getAccessToken(),
      new RemoteMethod(method, params));
}

/**
 * Performs a call to a method on the RPC backend.
 * 
 * @param type: The expected result type
 * @param method : The method to execute
 * @param <T> : The result type
 * @return The response
 * @throws ConnectorException : in case of an error
 * @throws AuthException : in case of an error
 * @throws RemoteInvocationException : in case of an error
 */
@Override
public <T> T call(Type type, RemoteMethod method) throws ConnectorException, AuthException, RemoteInvocationException {
  checkIfAuthorized();
  return callBackendWithReAuth(type, getGlobalSettings().getBackendURL(), getAccessToken(), method);
}

/**
 * Performs a batch call of remote methods to the RPC backend. The result is a list of {@link BatchResultElement}s which
 * must be parsed by the caller.
 * 
 * @param methods : Parameters that are passed with the request
 * @return The response
 * @throws ConnectorException : in case of an error
 * @throws AuthException : in case of an error
 * @throws RemoteInvocationException : in case of an error
 */
@Override
public List<BatchResultElement> callAsBatch(RemoteMethod... methods) throws ConnectorException, AuthException,
    RemoteInvocationException {
  // The anonymous TypeToken subclass keeps the generic List<BatchResultElement> type, which a
  // class literal would lose to erasure.
  Type type = new TypeToken<List<BatchResultElement>>() {
  }.getType();
  checkIfAuthorized();
  return callBackendWithReAuth(type, getGlobalSettings().getBackendURL(), getAccessToken(), methods);
}

/**
 * Gets all the allowed methods for this user from the server.
 * 
 * @return the list of all methods available to this user
 * @throws ConnectorException : in case of an error
 * @throws AuthException : in case of an error
 * @throws RemoteInvocationException : in case of an error
 */
@Override
public List<String> getAllMethods() throws ConnectorException, AuthException, RemoteInvocationException {
  checkIfAuthorized();
  Result<List<String>> result =
      callBackendWithReAuth(new TypeToken<Result<List<String>>>() {
      }.getType(), getGlobalSettings().getBackendURL(), getAccessToken(), new RemoteMethod(CALL_LIST_METHODS));
  // Null when the response had no body.
  return result != null ? result.getResult() : null;
}

/**
 * Gets all the gateways for this user from the server.
 * 
 * @return the list of all gateways for this user
 * @throws ConnectorException : in case of an error
 * @throws AuthException : in case of an error
 * @throws RemoteInvocationException : in case of an error
 */
@Override
public List<ServiceGateway> getUserGateways() throws ConnectorException, AuthException, RemoteInvocationException {
  checkIfAuthorized();
  Result<List<ServiceGateway>> result =
      callBackendWithReAuth(new TypeToken<Result<List<ServiceGateway>>>() {
      }.getType(), getGlobalSettings().getBackendURL(), getAccessToken(), new RemoteMethod(CALL_GET_USER_GATEWAYS));
  // Null when the response had no body.
  return result != null ? result.getResult() : null;
}

/**
 * This is separate from the private check in the base class. The AuthException thrown here carries
 * no message.
 */
private void checkIfAuthorized() throws AuthException {
  if (!isAuthorized()) {
    throw new AuthException();
  }
}

/**
 * Retries exactly once. On AuthException the token is refreshed and the same methods are sent
 * again with the new access token. A second failure propagates. The token argument is used only
 * for the first attempt.
 */
private <T> T callBackendWithReAuth(Type type, String url, String token, RemoteMethod... methods)
    throws ConnectorException, RemoteInvocationException, AuthException {
  T result;
  try {
    result = getConnectionContext().callBackend(type, url, token, methods);
  } catch (AuthException e) {
    // With no refresh token a retry is impossible, so the original exception is rethrown.
    if (StringUtils.isBlank(getRefreshToken())) {
      throw e;
    }
    logger.warn("Call failed due to an authentication error, try to refresh the token");
    // refresh logs out first. If it fails, this connection ends unauthorized, the stored token is
    // gone, and refresh's exception replaces the original one.
    refresh(getRefreshToken());
    result = getConnectionContext().callBackend(type, url, getAccessToken(), methods);
  }

  return result;
}

@Override
protected String getOAuthEndpoint() {
  return getGlobalSettings().getOAuthEndpoint();
}

@Override
protected String getOAuthTokenEndpoint() {
  return getGlobalSettings().getOAuthTokenEndpoint();
}

@Override
public ConnectionType getConnectionType() {
  return ConnectionType.BACKEND;
}
}
