package com.bradero.client.factory;

import com.bradero.client.BackendConnection;
import com.bradero.client.GlobalSettings;
import com.bradero.client.GlobalSettingsProvider;
import com.bradero.client.HttpConnectionContextFactory;
import com.bradero.client.LocalServiceGatewayConnection;
import com.bradero.client.PersistentTokenStorage;
import com.bradero.client.PushMethod;
import com.bradero.client.ServiceGatewayConnection;
import com.bradero.client.ServiceGatewayEventConnection;
import com.bradero.client.WebSocketConnectionFactory;
import com.bradero.client.discovery.DiscoveryService;
import com.bradero.client.discovery.DiscoveryType;
import com.bradero.client.discovery.GatewayDiscovery;
import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.DiscoveryException;
import com.bradero.client.impl.connection.BackendConnectionImpl;
import com.bradero.client.impl.connection.HttpClientConnectionContextFactory;
import com.bradero.client.impl.connection.LocalServiceGatewayConnectionImpl;
import com.bradero.client.impl.connection.RemoteServiceGatewayConnectionImpl;
import com.bradero.client.impl.connection.notification.AHCWebSocketConnectionFactory;
import com.bradero.client.impl.connection.notification.ServiceGatewayEventConnectionImpl;

import java.net.InetAddress;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the main entry point to create any connection to a BRADERO
 * Service Gateway (local and remote connections). The following types of
 * connections are available:
 * <p>
 * --- Discover and retrieve local gateways <br/>
 * ------ {@link #findLocalGatewayConnection(String)}<br/>
 * ------ {@link #discoverLocalGateways()}<br/>
 * <p>
 * --- Retrieve remote gateway <br/>
 * ------ {@link #getRemoteGatewayConnection(String)}<br/>
 * <p>
 * --- Access to the BRADERO Backend API <br/>
 * ------ {@link #getBackendConnection()}<br/>
 * <p>
 * --- Listening to notification events and callbacks <br/>
 * ------ {@link #getGatewayEventConnection(ServiceGatewayConnection)}<br/>
 * <p>
 * IMPORTANT NOTICE: After the creation of this object it should be kept a
 * reference to it as long the application is running! There are several
 * internal caches and references dependent on this object.
 */
public class ConnectionFactory {

    private static Logger logger = LoggerFactory.getLogger(ConnectionFactory.class);
    /**
     * Created on the first local lookup and kept from then on, so its cache lives as long as this
     * factory. It holds whichever discovery service was current at that moment.
     */
    private GatewayDiscovery discovery;
    private HttpConnectionContextFactory connectionContextFactory = null;
    private GlobalSettingsProvider globalSettingsProvider = null;
    private DiscoveryService discoveryService = null;
    private WebSocketConnectionFactory webSocketConnectionFactory = null;
    /**
     * Null unless set through the five-argument constructor or setTokenStorage. It is handed
     * unchanged to every connection created.
     */
    private PersistentTokenStorage tokenStorage = null;
    /**
     * Both settings are fetched from the provider only when a provider is set, not each time a
     * connection is created.
     */
    private GlobalSettings remoteConnectionSettings;
    private GlobalSettings localConnectionSettings;

    /**
     * Will initialize the factory with global settings given from Java system
     * properties (consider also Java system variables!). This way is the
     * easiest, but the most application specific.<br/>
     * Will fallback to {@link SystemPropertiesGlobalSettingsProvider}.
     */
    public ConnectionFactory() {
        // Each factory built this way creates its own new UPnP discovery service and leaves
        // tokenStorage null.
        this.globalSettingsProvider = new SystemPropertiesGlobalSettingsProvider();
        this.remoteConnectionSettings = globalSettingsProvider.getRemoteConnectionSettings();
        this.localConnectionSettings = globalSettingsProvider.getLocalConnectionSettings();
        this.connectionContextFactory = new HttpClientConnectionContextFactory();
        this.discoveryService = GatewayDiscovery.getDiscovery(DiscoveryType.UPNP_DISCOVERY);
        this.webSocketConnectionFactory = new AHCWebSocketConnectionFactory();
    }

    /**
     * Using your own implementation of a
     * {@link AbstractInputStreamGlobalSettingsProvider} can be used as
     * well. Will initialize the factory with the your implmented
     * {@link AbstractInputStreamGlobalSettingsProvider}.
     * <p>
     * Will fallback to HttpClient OAuth2 connection factory and global discovery
     * service.
     * 
     * @param globalSettingsProvider
     *            the provider for global settings
     */
    public ConnectionFactory(GlobalSettingsProvider globalSettingsProvider) {
        // Only the provider is checked. The settings it returns are stored as given, even if null.
        if (globalSettingsProvider == null)
            throw new IllegalArgumentException("Provider must not be null!");
        this.globalSettingsProvider = globalSettingsProvider;
        this.remoteConnectionSettings = globalSettingsProvider.getRemoteConnectionSettings();
        this.localConnectionSettings = globalSettingsProvider.getLocalConnectionSettings();
        this.connectionContextFactory = new HttpClientConnectionContextFactory();
        this.discoveryService = GatewayDiscovery.getDiscovery(DiscoveryType.UPNP_DISCOVERY);
        this.webSocketConnectionFactory = new AHCWebSocketConnectionFactory();
    }

    /**
     * The constructor provides the possibility to construct the client by using
     * different components.<br/>
     * 1) By using the {@link SystemPropertiesGlobalSettingsProvider} all
     * settings could be set dynamically at runtime via properties (see
     * {@link SystemPropertiesGlobalSettingsProvider}); <br/>
     * 2) by using the {@link FileGlobalSettingsProvider} all settings could be
     * declared within a static file; <br/>
     * 3) by setting the global settings individually via
     * {@link ParametrizedGlobalSettingsProvider}; <br/>
     * 4) or by using your own implementation of a
     * {@link GlobalSettingsProvider}.<br/>
     * <p>
     * See {@link AbstractInputStreamGlobalSettingsProvider}
     * for more information about the settings format.
     * <p>
     * IMPORTANT: For security reasons, the client secret has to be exchanged from
     * the client in a secure manner! Same goes for the OAuth2 / antonymous
     * authorization identifiers.
     * <p>
     * The discovery interface {@link DiscoveryService} should be only one
     * instance for the whole application (one for UPnP, Bonjour, etc.).
     * Otherwise every instance causes a complete lookup loop instead of simply
     * using an active lookup which will never finished.
     * <p>
     * Additionally, your own {@link HttpConnectionContextFactory} factory could
     * be used instead of given default client.
     * 
     * @param globalSettingsProvider
     *            the global settings provider containing server and authorization
     *            information.
     * @param connectionContextFactory
     *            An implementation of an {@link HttpConnectionContextFactory}
     *            which is used internally to create all requests.
     * @param discoveryService
     *            the discovery service instance
     * @param webSocketConnectionFactory
     *            the implementation of a {@link WebSocketConnectionFactory} to
     *            create a websocket connection to a notification end point.
     * @param tokenStorage OAuth2 token storage
     */
    public ConnectionFactory(GlobalSettingsProvider globalSettingsProvider,
            HttpConnectionContextFactory connectionContextFactory, DiscoveryService discoveryService,
            WebSocketConnectionFactory webSocketConnectionFactory, PersistentTokenStorage tokenStorage) {
        // Only these three arguments are required. webSocketConnectionFactory and tokenStorage may
        // be null.
        if (globalSettingsProvider == null)
            throw new IllegalArgumentException("Provider must not be null!");
        if (connectionContextFactory == null)
            throw new IllegalArgumentException("connection context factory must not be null!");
        if (discoveryService == null)
            throw new IllegalArgumentException("discovery service must not be null!");

        this.globalSettingsProvider = globalSettingsProvider;
        this.remoteConnectionSettings = globalSettingsProvider.getRemoteConnectionSettings();
        this.localConnectionSettings = globalSettingsProvider.getLocalConnectionSettings();
        this.connectionContextFactory = connectionContextFactory;
        this.discoveryService = discoveryService;
        this.webSocketConnectionFactory = webSocketConnectionFactory;
        this.tokenStorage = tokenStorage;
    }

    /**
     * Sets the connection context factory individually.
     * 
     * @param connectionContextFactory
     *            the factory to set
     */
    public void setConnectionContextFactory(HttpConnectionContextFactory connectionContextFactory) {
        if (connectionContextFactory == null)
            throw new IllegalArgumentException("connection context factory must not be null!");
        this.connectionContextFactory = connectionContextFactory;
    }

    /**
     * Sets a global settings provider individually
     * 
     * @param globalSettingsProvider
     *            see {@link GlobalSettingsProvider}
     */
    public void setGlobalSettingsProvider(GlobalSettingsProvider globalSettingsProvider) {
        // Re-reads both settings together so they always come from the same provider. The
        // discovery cache is kept.
        if (globalSettingsProvider == null)
            throw new IllegalArgumentException("Provider must not be null!");
        this.globalSettingsProvider = globalSettingsProvider;
        this.remoteConnectionSettings = globalSettingsProvider.getRemoteConnectionSettings();
        this.localConnectionSettings = globalSettingsProvider.getLocalConnectionSettings();
    }

    /**
     * Sets the discovery service individually
     * 
     * @param discoveryService the discovery service instance
     */
    public synchronized void setDiscoveryService(DiscoveryService discoveryService) {
        // Only affects discovery if called before the first local lookup. After that, the existing
        // GatewayDiscovery keeps using the service it was built with.
        if (discoveryService == null)
            throw new IllegalArgumentException("discovery service must not be null!");
        this.discoveryService = discoveryService;
    }

    /**
     * Sets the websocket connection factory
     * 
     * @param webSocketConnectionFactory the factory instance
     */
    public void setWebSocketConnectionFactory(WebSocketConnectionFactory webSocketConnectionFactory) {
        // Null is accepted and passed on to event connections created afterwards.
        this.webSocketConnectionFactory = webSocketConnectionFactory;
    }

    /**
     * Set the token storage implementation
     * 
     * @param tokenStorage the token storage implementation
     */
    public void setTokenStorage(PersistentTokenStorage tokenStorage) {
        // Only affects connections created afterwards. Existing connections keep the storage they
        // were given.
        this.tokenStorage = tokenStorage;
    }

    /**
     * Retrieves a connection to a distinct local Service Gateway by serial
     * number. The lookup process could be expensive which depends on the
     * local gateway discovery process!
     * <p>
     * Every incoming lookup request first tries to find a connection inside
     * an internal cache. If it is not available, a discovery process starts.
     * <p>
     * Found connections are cached for subsequent
     * {@link #findLocalGatewayConnection(String)} method calls.
     * 
     * @param serialNumber
     *            the serial number of the Service Gateway
     * @return the found connection
     * @throws DiscoveryException
     *             if some IO errors occured or no Service Gateway could be found
     */
    public synchronized LocalServiceGatewayConnection findLocalGatewayConnection(String serialNumber)
            throws DiscoveryException {

        // isBlank also rejects ids made only of whitespace, such as "  ".
        if (StringUtils.isBlank(serialNumber)) {
            throw new IllegalArgumentException("Service Gateway ID must not be null or empty!");
        }

        // Created under this method's lock. findLocalGatewayConnection and discoverLocalGateways
        // share this one instance and its cache.
        if (discovery == null) {
            logger.debug("Initialize local discovery");
            discovery = new GatewayDiscovery(discoveryService);
        }

        // A new connection context is built on every call, even when the connection comes from the
        // cache.
        return discovery.getConnection(connectionContextFactory.createConnectionContext(localConnectionSettings),
                tokenStorage, serialNumber);
    }

    /**
     * Returns a connection to a specific Service Gateway.
     * 
     * @param ipAddress
     *            IP adress of the gateway
     * @return the connection instance
     */
    public LocalServiceGatewayConnection getLocalGatewayConnection(InetAddress ipAddress) {
        // No discovery and no cache are involved. Every call returns a new connection, and none is
        // added to the discovery cache.
        if (ipAddress == null) {
            throw new IllegalArgumentException("IP address must not be null!");
        }

        return new LocalServiceGatewayConnectionImpl(connectionContextFactory.createConnectionContext(localConnectionSettings),
                tokenStorage, ipAddress.getHostAddress(), ipAddress, ipAddress.getHostAddress(), true);
    }

    /**
     * Returns a connection to a specific Service Gateway.
     * 
     * @param ipAddress
     *            IP address of the gateway
     * @param useHttps
     *            use HTTPS for the connection or not
     * @return the connection instance
     * @deprecated HTTPS should be always enabled
     */
    @Deprecated
    public LocalServiceGatewayConnection getLocalGatewayConnection(InetAddress ipAddress, boolean useHttps) {
        if (ipAddress == null) {
            throw new IllegalArgumentException("IP address must not be null!");
        }

        // Same as the one-argument form, except that HTTPS follows useHttps.
        return new LocalServiceGatewayConnectionImpl(connectionContextFactory.createConnectionContext(localConnectionSettings),
                tokenStorage, ipAddress.getHostAddress(), ipAddress, ipAddress.getHostAddress(), useHttps);
    }

    /**
     * Retrieves all local {@link LocalServiceGatewayConnection}s.
     * <p>
     * Use this method only, if there is an cpu- and memory safe usage for the
     * whole map of all found Service Gateways. Typical use case, are client
     * implementations using a gateway list where you can choose between different
     * gateways.
     * <p>
     * Always triggers a full rescan, see {@link #discoverLocalGateways(boolean)}.
     * The lookup process could be expensive which depends on the full local
     * gateway discovery process (timeout: 5sec.) internal!
     * 
     * 
     * @return a collection containing all discovered Service Gateway connections
     */
    public synchronized Map<String, LocalServiceGatewayConnection> discoverLocalGateways() {
        // Forces a rescan even when gateways are already cached. Use discoverLocalGateways(false)
        // to reuse the cache.
        return discoverLocalGateways(true);
    }

    /**
     * Retrieves all local discoverable Service Gateways as a map of
     * Service Gateway connections ({@link LocalServiceGatewayConnection}).
     * <p>
     * Use this method only, if there is an cpu- and memory safe use case for the
     * whole map of all found Service Gateways. Typical use case, are client
     * implementations using a gateway list where you can choose between different
     * gateways.
     * <p>
     * The lookup process could be expensive which depends on the full local
     * gateway discovery process (timeout: 5sec.) internal!
     * <p>
     * Using this methods caches all discovered connections for
     * {@link #findLocalGatewayConnection(String)} method calls.
     * 
     * @param forceRescan
     *            If set to true, the discovery process will be started
     *            proactively. <br/>
     *            If set to false, the discovery process only runs when no
     *            Service Gateways are cached yet.
     * 
     * 
     * @return a collection containing all discovered Service Gateway connections
     */
    public synchronized Map<String, LocalServiceGatewayConnection> discoverLocalGateways(boolean forceRescan) {

        // Same lazy creation as in findLocalGatewayConnection, so both methods share one cache.
        if (discovery == null) {
            logger.debug("Initialize local discovery");
            discovery = new GatewayDiscovery(discoveryService);
        }

        // The returned map is the discovery cache itself, not a copy.
        return discovery.getAllConnections(connectionContextFactory.createConnectionContext(localConnectionSettings),
                tokenStorage, forceRescan);
    }

    /**
     * Retrieves a connection to a specific remote Service Gateway.
     * 
     * @param serialNumber the serial number of the Service Gateway
     * @return a new instance of the connection
     */
    public ServiceGatewayConnection getRemoteGatewayConnection(String serialNumber) {
        if (StringUtils.isBlank(serialNumber)) {
            throw new IllegalArgumentException("Service Gateway ID must not be null or empty!");
        }

        // Uses the remote settings and is never cached. Each call returns a new instance.
        return new RemoteServiceGatewayConnectionImpl(connectionContextFactory.createConnectionContext(remoteConnectionSettings),
                tokenStorage, serialNumber);
    }

    /**
     * Retrieves a connection to the backend API
     * 
     * @return a new instance of the connection
     */
    public BackendConnection getBackendConnection() {
        // Uses the remote settings. Each call returns a new, uncached instance.
        return new BackendConnectionImpl(connectionContextFactory.createConnectionContext(remoteConnectionSettings),
                tokenStorage);
    }

    /**
     * Retrieve an event/notification connection for client applications to
     * receive asynchronous push messages from the given Service Gateway
     * connection. Callback messages must be activated by
     * {@link ServiceGatewayEventConnection#startCallback(com.bradero.client.EventCallback)}.
     * <p>
     * The user has to choose the callback method while starting the event loop
     * (long polling via {@link PushMethod#LONG_POLLING} or Websocket via
     * {@link PushMethod#WEBSOCKET}).
     * <p>
     * For Several methods the proxy could be defined in
     * {@link GlobalSettingsProvider} to setup all connections within a secure
     * network.
     * 
     * @param conn the connection instance
     * @param pushMethod the push method to use
     * @return new instance of the connection
     * @see GlobalSettingsProvider#getRemoteConnectionSettings()
     */
    public ServiceGatewayEventConnection getGatewayEventConnection(ServiceGatewayConnection conn, PushMethod pushMethod) throws AuthException {
        if (conn == null)
            throw new IllegalArgumentException("Service Gateway connection must not be null");
        // Uses the remote settings for every gateway connection type. The WebSocket URL is read
        // from conn now, when the event connection is created.
        return new ServiceGatewayEventConnectionImpl(connectionContextFactory.createConnectionContext(remoteConnectionSettings),
                webSocketConnectionFactory, conn, conn.getWebSocketUrl(), pushMethod);
    }
    
    /**
     * Defaults to PushMethod.ALL.
     */
    public ServiceGatewayEventConnection getGatewayEventConnection(ServiceGatewayConnection conn) throws AuthException {
        return getGatewayEventConnection(conn, PushMethod.ALL);
    }
}
