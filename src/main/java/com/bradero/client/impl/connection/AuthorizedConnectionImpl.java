package com.bradero.client.impl.connection;

import com.google.gson.JsonElement;
import com.bradero.client.AuthorizedConnection;
import com.bradero.client.GlobalSettings;
import com.bradero.client.HttpConnectionContext;
import com.bradero.client.PersistentTokenStorage;
import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.ConnectorException;
import com.bradero.client.exceptions.RemoteInvocationException;
import com.bradero.client.types.OAuth2Token;
import com.bradero.client.types.RemoteMethod;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for implementing <code>AuthorizedConnection</code>.
 * 
 * 
 */
public abstract class AuthorizedConnectionImpl extends Connection implements AuthorizedConnection {

  private static final String BACKEND_ID = "BACKEND";

  private static final String CANNOT_GET_ACCESS_TOKEN = "Cannot get access token.";

  private static Logger logger = LoggerFactory.getLogger(AuthorizedConnectionImpl.class);

  private PersistentTokenStorage tokenStorage;

  private OAuth2Token authToken = null;

  /**
   * Default constructor.
   * 
   * @param connCtx
   *          The {@link HttpConnectionContext}
   * @param tokenStorage
   *          The {@link PersistentTokenStorage} or <code>null</code>
   *          PersistenToken will not be managed.
   */
  public AuthorizedConnectionImpl(HttpConnectionContext connCtx, PersistentTokenStorage tokenStorage) {
    super(connCtx);
    this.tokenStorage = tokenStorage;
  }

  @Override
  public final void authorize() throws AuthException {
    // Works only with storage. Without it, authorization must go through authorize(String) or
    // refresh(String).
    if (tokenStorage == null) {
      throw new AuthException("No persistent token storage provider available.");
    }
    String refreshToken = tokenStorage.loadToken(getGatewayId());
    if (StringUtils.isBlank(refreshToken)) {
      throw new AuthException("Refresh token could not be retrieved from persistent storage.");
    }
    refresh(refreshToken);
  }

  @Override
  public final void authorize(String authCode) throws AuthException {
    if (StringUtils.isBlank(authCode)) {
      throw new IllegalArgumentException("Authentication code must not be null or empty!");
    }
    // Logging out first clears the in-memory token and deletes the stored one. If the token
    // request throws, the connection is left unauthorized and does not keep the previous token.
    logout();
    authToken = retrieveToken(getOAuthTokenEndpoint(), getGlobalSettings().getOAuthRequestParameters(authCode));
    checkIfAuthorized();
    // Without storage the refresh token lives only in authToken and is lost on the next logout.
    if (tokenStorage != null) {
      tokenStorage.storeToken(getGatewayId(), authToken.getRefreshToken());
    }
  }

  /**
   * Logs in with given username and password.
   * 
   * @throws AuthException
   *           The exception with login response information
   */
  @Deprecated
  String login(String username, String password) throws AuthException {
    logout();
    authToken = retrieveToken(getOAuthTokenEndpoint(), getGlobalSettings().getOAuthRequestParameters(username, password));
    checkIfAuthorized();
    if (tokenStorage != null) {
      tokenStorage.storeToken(getGatewayId(), authToken.getRefreshToken());
    }
    return authToken.getRefreshToken();
  }

  @Override
  public String refresh() throws AuthException {
    String refreshToken = null;
    // Whenever storage exists it is used, even when an in-memory token is held. A blank stored
    // value then surfaces as IllegalArgumentException from refresh(String), not as AuthException.
    if (tokenStorage != null) {
      refreshToken = tokenStorage.loadToken(getGatewayId());
    } else if (authToken != null) {
      refreshToken = authToken.getRefreshToken();
    } else {
      throw new AuthException("No refresh token available!");
    }
    return refresh(refreshToken);
  }

  @Override
  public final String refresh(final String refreshToken) throws AuthException {
    if (StringUtils.isBlank(refreshToken)) {
      throw new IllegalArgumentException("Refresh token must not be null nor emtpy!");
    }
    // Only the in-memory token is dropped. If the request throws, the connection is unauthorized
    // and the stored refresh token stays for a later authorize() until a new one replaces it.
    authToken = null;
    authToken = refreshToken(getOAuthTokenEndpoint(), getGlobalSettings().getOAuthRefreshRequestParameters(refreshToken));
    checkIfAuthorized();
    // When the response carries no new refresh token, the one just used is kept. This lets later
    // refreshes and storage still find one.
    if (StringUtils.isBlank(authToken.getRefreshToken())) {
      authToken.setRefreshToken(refreshToken);
    }
    if (tokenStorage != null) {
      tokenStorage.storeToken(getGatewayId(), authToken.getRefreshToken());
    }
    return authToken.getRefreshToken();
  }

  @Override
  public final boolean isAuthorized() {
    // True only means a token object is held. Expiry is not checked.
    return authToken != null;
  }

  @Override
  public final void logout() {
    authToken = null;
    if (tokenStorage != null) {
      tokenStorage.deleteToken(getGatewayId());
    }
  }

  @Override
  public final String getLoginURL() {
    return getGlobalSettings().getLoginURL(getOAuthEndpoint());
  }

  @Override
  public final String getLoginURL(String state) {
    return getGlobalSettings().getLoginURL(getOAuthEndpoint(), state);
  }

  @Override
  public final JsonElement call(String method, Object... params) throws ConnectorException, AuthException {
    JsonElement elem = null;
    try {
      // The JsonElement result type makes checkForError skip fault detection, so this exception is
      // not expected. If it occurs anyway, it is logged and null is returned.
      elem = call(JsonElement.class, method, params);
    } catch (RemoteInvocationException e) {
      logger.error("Unexpected exception - should never thrown");
    }
    return elem;
  }

  @Override
  public final JsonElement call(RemoteMethod method) throws ConnectorException, AuthException {
    JsonElement elem = null;
    try {
      elem = call(JsonElement.class, method);
    } catch (RemoteInvocationException e) {
      logger.error("Unexpected exception - should never thrown");
    }
    return elem;
  }

  @Override
  public final String getRefreshToken() throws AuthException {
    checkIfAuthorized();
    return authToken.getRefreshToken();
  }

  @Override
  public final String getAccessToken() throws AuthException {
    checkIfAuthorized();
    return authToken.getAccessToken();
  }

  /**
   * Every token getter goes through this check, so none of them reads a null authToken.
   */
  private void checkIfAuthorized() throws AuthException {
    if (!isAuthorized()) {
      throw new AuthException(CANNOT_GET_ACCESS_TOKEN);
    }
  }

  /**
   * Provides the {@link PersistentTokenStorage} that is used to save
   * {@link OAuth2Token}s.
   * 
   * @return The {@link PersistentTokenStorage}
   */
  protected final PersistentTokenStorage getTokenStorage() {
    return tokenStorage;
  }

  /**
   * Provides the Gateway ID that is used for saving and loading
   * {@link OAuth2Token}s . Used for connections to pure backends, too.
   * 
   * @return The Gateway ID
   */
  protected String getGatewayId() {
    // All connections that keep this default share one storage key. Logging out one of them
    // deletes the token the others would load.
    return BACKEND_ID;
  }

  @Override
  public final GlobalSettings getConnectionSettings() {
    return getGlobalSettings();
  }

  /**
   * Retrieves a new authentication token.
   * 
   * @param url
   *          The URL of the Authentication service
   * @param postParams
   *          POST parameters
   * @return New {@link OAuth2Token}
   * @throws AuthException
   *           in case of an error
   */
  protected OAuth2Token retrieveToken(String url, Map<String, String> postParams) throws AuthException {
    return getConnectionContext().retrieveTokenFromRemoteOAuthProvider(url, postParams);
  }

  /**
   * Refreshes an existing authentication token.
   * 
   * @param url
   *          The URL of the Authentication service
   * @param postParams
   *          POST parameters
   * @return The {@link OAuth2Token}
   * @throws AuthException
   *           in case of an error
   */
  protected OAuth2Token refreshToken(String url, Map<String, String> postParams) throws AuthException {
    return getConnectionContext().refreshTokenFromRemoteOAuthProvider(url, postParams);
  }

  /**
   * Provides the OAuth authentication service without parameters.
   * 
   * @return The URL without parameters
   */
  protected abstract String getOAuthEndpoint();

  /**
   * Provides the OAuth token service.
   * 
   * @return The URL
   */
  protected abstract String getOAuthTokenEndpoint();
}
