package com.bradero.client;

import com.google.gson.JsonElement;
import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.ConnectorException;
import com.bradero.client.exceptions.RemoteInvocationException;
import com.bradero.client.types.BatchResultElement;
import com.bradero.client.types.RemoteMethod;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Describes a connection authorized by client. An authorized connection can be the connection to a backend or a service
 * gateway connection.
 */
public interface AuthorizedConnection {

    /**
     * Connect to the backend and starts a web socket connection respectively a polling connection to listen to events.
     * Only possible to username/password connections. For auth-code-connections use '{@link #refresh()}' instead.
     * 
     * @throws AuthException
     *             one ore more credentials are wrong
     */
    void authorize() throws AuthException;

    /**
     * Connect to the backend with auth code and starts a websocket connection/ polling connection to listen to events.
     * This can only be invoked if the connection type is an auth-code-based connection.
     * 
     * @param authCode
     *            the code that was retrieved during authorization and must be exchanged to an access token
     * @throws AuthException
     *             if the token refresh fails, the braderoConnection will be reset.
     */
    void authorize(final String authCode) throws AuthException;

    /**
     * Call a remote method. This method is not blocking, the result is returned as JsonElement as soon as the call is
     * successful.
     * 
     * @param remoteMethod
     *            object containing the method name and optional remote arguments.
     * @return the result of the remote call
     * @throws ConnectorException
     *             in case of an internal errror
     * @throws AuthException
     *             if no oAuth is available, hasOauth is false
     */
    JsonElement call(RemoteMethod remoteMethod) throws ConnectorException, AuthException;

    /**
     * Call a remote method. This method is not blocking, the result is returned as JsonElement as soon as the call is
     * successful.
     * 
     * @param methodName
     *            remote method name
     * @param remoteArguments
     *            arguments for the remote call
     * @return the result of the remote call
     * @throws ConnectorException
     *             in case of an internal error
     * @throws AuthException
     *             if no oAuth is available, hasOauth is false
     */
    JsonElement call(String methodName, Object... remoteArguments) throws ConnectorException, AuthException;

    /**
     * Call a remote method. The call is synchronous and waits until the result is available.
     * 
     * @param remoteMethod
     *            object containing the method name and optional remote arguments.
     * @param resultType
     *            the type of the result that should be returned
     * @return the result of the remote call transformed according to the given type
     * @throws ConnectorException
     *             existing token could not be refreshed
     * @throws RemoteInvocationException
     *             error in remote invocation
     */
    <T> T call(Type resultType, RemoteMethod remoteMethod) throws ConnectorException, AuthException, RemoteInvocationException;

    /**
     * Call a remote method. The call is synchronous and waits until the result is available.
     * 
     * @param methodName
     *            remote method name
     * @param resultType
     *            the type of the result that should be returned
     * @param remoteArguments
     *            arguments for the remote call
     * @return the result of the remote call transformed according to the given type
     * @throws ConnectorException
     *             existing token could not be refreshed
     * @throws RemoteInvocationException
     *             error in remote invocation
     */
    <T> T call(Type resultType, String methodName, Object... remoteArguments) throws ConnectorException, AuthException, RemoteInvocationException;

    /**
     * Call multiple remote methods at once. The result is returned as list of {@link BatchResultElement}
     * 
     * @param remoteMethods
     *            list of remote methods
     * @return list of result
     * @throws ConnectorException
     *             existing token could not be refreshed
     * @throws RemoteInvocationException
     *             error in remote invocation
     **/
    List<BatchResultElement> callAsBatch(RemoteMethod... remoteMethods) throws ConnectorException, AuthException, RemoteInvocationException;

    String getAccessToken() throws AuthException;

    /**
     * Perform a RPC call to retrieve all available methods.
     * 
     * @return a list of all available methods.
     */
    List<String> getAllMethods() throws ConnectorException, AuthException, RemoteInvocationException;

    GlobalSettings getConnectionSettings();

    /**
     * Get the type of the connection (backend, local service gateway, remote service gateway)
     * 
     * @return the connection type
     */
    ConnectionType getConnectionType();

    /**
     * Get the url to login to the backend for connection type auth code.
     * 
     * @return the login URL
     */
    String getLoginURL();

    /**
     * Get the url to login to the backend for connection type auth code.
     * 
     * @param redirectUrl
     *            where to redirect after auth, overwrites a already configured redirect URL
     * 
     * @return the login URL
     */
    String getLoginURL(final String redirectUrl);

    String getRefreshToken() throws AuthException;

    boolean isAuthorized();

    void logout();

    /**
     * Tries to get a new accessToken with the existing Refreshtoken (if available)
     * 
     * @return the new AccessToken
     * @throws AuthException
     *             if the token could not be refreshed
     */
    String refresh() throws AuthException;

    /**
     * Tries to get a new accessToken with a refresh token
     * 
     * @param refreshToken
     *            Token for getting an new access token from the backend
     * @return the new AccessToken
     * @throws AuthException
     *             if the token could not be refreshed
     */
    String refresh(final String refreshToken) throws AuthException;

}
