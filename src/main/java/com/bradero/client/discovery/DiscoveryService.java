package com.bradero.client.discovery;

import com.bradero.client.HttpConnectionContext;
import com.bradero.client.LocalServiceGatewayConnection;
import com.bradero.client.PersistentTokenStorage;
import com.bradero.client.exceptions.DiscoveryException;

import java.util.List;

/**
 * A service discovery interface independent of different implementations for
 * lookup functionalities.
 */
public interface DiscoveryService {

    /**
     * Core lookup method without timeout, which could run infinitely (without a
     * callback implementation). The lookup is stopped when the first Service
     * Gateway matching the given serial number is found. An InterruptedException
     * could be thrown from within from some discovery implementations which is
     * caught internally and subsequently the whole method fails.
     * 
     * 
     * @param connectionContext
     *            the HTTP connection context
     * @param tokenStorage
     *            the persistent token storage for OAuth2 tokens
     * @param gwId
     *            the serial number of the Service Gateway to lookup
     * @return the found Service Gateway connection or null if not found
     * @throws DiscoveryException
     *             if some IO errors occurred
     */
    LocalServiceGatewayConnection lookup(HttpConnectionContext connectionContext,
            PersistentTokenStorage tokenStorage, String gwId) throws DiscoveryException;

    /**
     * Core lookup method without timeout, which could run infinitely (without a
     * callback implementation). The lookup should be stopped when requested by a
     * {@link Thread#interrupt()} request.
     * 
     * 
     * @param connectionContext
     *            the HTTP connection context
     * @param tokenStorage
     *            the persistent token storage for OAuth2 tokens
     * @return a list of found Service Gateway connections
     * @throws DiscoveryException
     *             if some IO errors occured
     */
    List<LocalServiceGatewayConnection> lookup(HttpConnectionContext connectionContext,
            PersistentTokenStorage tokenStorage) throws DiscoveryException;

    /**
     * Lookup method which returns after a given timeout. A callback isn't used so
     * the caller receives a list of found Service Gateways on exit.
     * 
     * 
     * @param connectionContext
     *            the HTTP connection context
     * @param tokenStorage
     *            the persistent token storage for OAuth2 tokens
     * @param timeout
     *            the timeout in ms
     * @return a list of found Service Gateway connections
     * @throws DiscoveryException
     *             if some IO errors occured
     */
    List<LocalServiceGatewayConnection> lookup(HttpConnectionContext connectionContext,
            PersistentTokenStorage tokenStorage, int timeout) throws DiscoveryException;

    /**
     * Lookup with given timeout and callback. After the timeout is reached (or an
     * IO error occurred) in a separate {@link Thread} the Service Gateway callback
     * is called. An InterruptedException could be thrown from within from some
     * discovery implementations which is caught internally and subsequently
     * interrupt() is automatically called.
     * 
     * @param connectionContext
     *            the HTTP connection context
     * @param tokenStorage
     *            the persistent token storage for OAuth2 tokens
     * @param timeout
     *            the timeout in ms or 0 when the lookup process should run
     *            infinitely
     * @param callback
     *            A callback implementation to receive all found discoveries. If
     *            this is null, the method works the same like without a callback.
     * @return a list with all found connections when a callback was not used
     * @throws DiscoveryException
     */
    List<LocalServiceGatewayConnection> lookup(HttpConnectionContext connectionContext,
            PersistentTokenStorage tokenStorage, int timeout,
            DiscoveryCallback callback) throws DiscoveryException;
}
