package com.bradero.client.discovery;

import com.bradero.client.HttpConnectionContext;
import com.bradero.client.LocalServiceGatewayConnection;
import com.bradero.client.PersistentTokenStorage;
import com.bradero.client.exceptions.DiscoveryException;
import com.bradero.client.impl.discovery.UpnpDiscoveryService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for lookup functionality. A {@link DiscoveryService} instance must
 * be set from outside. It was introduced here, because there should be only one
 * discovery service instance within an application (one for upnp, dnssd, etc.).
 * Otherwise every instance causes a complete lookup loop instead of simply
 * using an active lookup which will never be finished.
 */
public class GatewayDiscovery {

    /**
     * Timeout in ms passed to the discovery service on every full rescan in refreshConnections.
     */
    private static final int TIMEOUT = 5000;
    private static Logger logger = LoggerFactory
            .getLogger(GatewayDiscovery.class);
    /**
     * Cache keyed by the id each connection reports. Entries are only added or overwritten, never
     * removed, so a gateway found once stays listed after a rescan that misses it.
     */
    private Map<String, LocalServiceGatewayConnection> connections = null;
    /**
     * Shared service. The class doc asks for a single instance per application, because each
     * instance runs its own lookup loop.
     */
    private DiscoveryService discoveryService;

    public GatewayDiscovery(DiscoveryService discoveryService) {
        this.connections = new HashMap<String, LocalServiceGatewayConnection>();
        this.discoveryService = discoveryService;
    }

    /**
     * Factory method to create an adequate discovery implementation based on the
     * given type. The current implementation only supports the UPnP discovery.
     * 
     * @param type
     *            the {@link DiscoveryType}
     * @return a DiscoveryService implementation
     */
    public static DiscoveryService getDiscovery(DiscoveryType type) {
        // A null type throws NullPointerException from the switch itself, before the default
        // branch is reached.
        switch (type) {
        case UPNP_DISCOVERY:
            return new UpnpDiscoveryService();
        // Reachable only if DiscoveryType gains a constant without a case here.
        default:
            throw new IllegalArgumentException("Wrong discovery type");
        }
    }

    /**
     * Full rescan that merges its results into the cache. A DiscoveryException is logged and
     * swallowed, and because it can only come from the lookup call, the cache is left exactly as
     * it was.
     */
    private void refreshConnections(HttpConnectionContext connectionContext,
            PersistentTokenStorage tokenStorage, DiscoveryCallback callback) {
        try {
            logger.debug("Looking up using UPnPDiscoveryService");
            Collection<LocalServiceGatewayConnection> conns = discoveryService
                    .lookup(connectionContext, tokenStorage, TIMEOUT, callback);
            // Null entries are skipped. A connection whose id is already cached replaces the
            // earlier entry.
            for (LocalServiceGatewayConnection conn : conns)
                if (conn != null) {
                    connections.put(conn.getId(), conn);
                }
        } catch (DiscoveryException e) {
            logger.warn("Nothing found!", e);
        }
    }

    /**
     * Tries to find a specific Service Gateway connection given by id.
     * 
     * @param connectionContext
     *            the HTTP connection context
     * @param tokenStorage
     *            the persistent token storage for OAuth2 tokens
     * @param gwId
     *            the Service Gateway id
     * @return found connection
     * @throws DiscoveryException
     *             if some IO error occurred or the Service Gateway was not found
     */
    public LocalServiceGatewayConnection getConnection(
            HttpConnectionContext connectionContext,
            PersistentTokenStorage tokenStorage, String gwId)
            throws DiscoveryException {
        // A cache hit is returned as is, with no network lookup and no check that the gateway
        // still answers.
        LocalServiceGatewayConnection conn = connections.get(gwId);
        if (conn == null) {
            conn = discoveryService.lookup(connectionContext, tokenStorage,
                    gwId);
            if (conn == null)
                throw new DiscoveryException("Service Gateway " + gwId
                        + " not found.");
            // Stored under the id the connection reports, not under gwId, so later cache hits for
            // gwId depend on the two being equal.
            connections.put(conn.getId(), conn);
        }
        return conn;
    }

    /**
     * Returns all discovered Service Gateways. If no Service Gateways were
     * discovered yet or the forceRescan flag is set to true, the discovery
     * process proactively starts the scan after a given timeout.
     * 
     * @param connectionContext
     *            the HTTP connection context
     * @param tokenStorage
     *            the persistent token storage for OAuth2 tokens
     * @param callback
     *            the callback which is called for every discovered Service
     *            Gateway
     * @param forceRescan
     *            if set to true, every lookup request makes a rescan to find new
     *            Service Gateways.
     * @return a map of Service Gateway connections
     */
    public Map<String, LocalServiceGatewayConnection> getAllConnections(
            HttpConnectionContext connectionContext,
            PersistentTokenStorage tokenStorage, DiscoveryCallback callback,
            boolean forceRescan) {
        // An empty cache always triggers a rescan, so a network with no gateways is rescanned on
        // every call, at up to TIMEOUT each time.
        if (forceRescan || connections.size() == 0) {
            refreshConnections(connectionContext, tokenStorage, callback);
        }
        // Returns the cache map itself, not a copy. Later rescans show up in it, and changes made
        // by the caller change the cache.
        return connections;
    }

    /**
     * Calls {@link GatewayDiscovery#getAllConnections(HttpConnectionContext, PersistentTokenStorage, DiscoveryCallback, boolean)}
     * with false flag.
     * 
     * 
     * @param connectionContext
     *            the HTTP connection context
     * @param tokenStorage
     *            the persistent token storage for OAuth2 tokens
     * @param callback
     *            the callback which is called for every discovered Service
     *            Gateway
     * @return a map of Service Gateway connections
     */
    public Map<String, LocalServiceGatewayConnection> getAllConnections(
            HttpConnectionContext connectionContext,
            PersistentTokenStorage tokenStorage, DiscoveryCallback callback) {
        return getAllConnections(connectionContext, tokenStorage, callback,
                false);
    }

    /**
     * Calls {@link GatewayDiscovery#getAllConnections(HttpConnectionContext, PersistentTokenStorage, DiscoveryCallback)}
     * with a null callback
     * 
     * @param connectionContext
     *            the HTTP connection context
     * @param tokenStorage
     *            the persistent token storage for OAuth2 tokens
     * @return a map of Service Gateway connections
     */
    public Map<String, LocalServiceGatewayConnection> getAllConnections(
            HttpConnectionContext connectionContext,
            PersistentTokenStorage tokenStorage) {
        return getAllConnections(connectionContext, tokenStorage, null, false);
    }

    /**
     * Calls {@link GatewayDiscovery#getAllConnections(HttpConnectionContext, PersistentTokenStorage, DiscoveryCallback, boolean)}
     * with a null callback
     * 
     * @param connectionContext
     *            the HTTP connection context
     * @param tokenStorage
     *            the persistent token storage for OAuth2 tokens
     * @param forceRescan
     *            if set to true, every lookup process makes a rescan to find
     *            newer Service Gateways.
     * @return a map of Service Gateway connections
     */
    public Map<String, LocalServiceGatewayConnection> getAllConnections(HttpConnectionContext connectionContext,
            PersistentTokenStorage tokenStorage, boolean forceRescan) {
        return getAllConnections(connectionContext, tokenStorage, null, forceRescan);
    }
}
