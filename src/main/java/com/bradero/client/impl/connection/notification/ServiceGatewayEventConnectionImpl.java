/*
 * Chooses between web socket and long polling back ends for event subscriptions and remembers
 * which back end served each listener id. With a factory and ALL or WEBSOCKET, adds go to web
 * sockets, and otherwise they go to long polling. With ALL, a web socket failure falls back to
 * long polling and switches the push method for all later adds. pushImplementation follows the
 * back end chosen by the latest add. Removal and the gateway id and push method queries throw
 * IllegalArgumentException until some add has chosen a back end.
 */
package com.bradero.client.impl.connection.notification;

import com.bradero.client.HttpConnectionContext;
import com.bradero.client.PushMethod;
import com.bradero.client.ServiceGatewayConnection;
import com.bradero.client.ServiceGatewayEventConnection;
import com.bradero.client.ServiceGatewayEventListener;
import com.bradero.client.WebSocketConnectionFactory;
import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.EventConnectionException;
import com.bradero.client.impl.connection.Connection;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceGatewayEventConnection implementation based on Long polling or web sockets.
 * 
 */
public class ServiceGatewayEventConnectionImpl extends Connection implements ServiceGatewayEventConnection
{

    private static Logger logger = LoggerFactory.getLogger(ServiceGatewayEventConnectionImpl.class);

    private WebSocketConnectionFactory wsFactory;

    /**
     * Kept so that back ends can be created later, when an add first needs them.
     */
    private HttpConnectionContext connectionContext;

    private ServiceGatewayConnection gatewayConnection;

    private String websocketUrl;

    private PushMethod pushMethod;

    private LongPollingImpl polling;

    private ServiceGatewayEventConnection websocket;

    private Map<String, ServiceGatewayEventConnection> listenerIds;

    private ServiceGatewayEventConnection pushImplementation;

    /**
     * Instantiates a new event connection for a {@link ServiceGatewayEventListener}.
     * 
     * @param connectionContext
     *            the {@link HttpConnectionContext}
     * @param wsFactory
     *            the {@link WebSocketConnectionFactory}
     * @param connection
     *            the {@link ServiceGatewayConnection}
     * @param websocketURL
     *            the websocket url
     * @param pushMethod
     *            the push method
     * 
     * @throws AuthException
     */
    public ServiceGatewayEventConnectionImpl(HttpConnectionContext connectionContext,
	    WebSocketConnectionFactory wsFactory, ServiceGatewayConnection connection, String websocketURL,
	    PushMethod pushMethod) throws AuthException
    {
	super(connectionContext);
	this.wsFactory = wsFactory;
	this.connectionContext = connectionContext;
	this.gatewayConnection = connection;
	this.websocketUrl = websocketURL;
	this.pushMethod = pushMethod;
	listenerIds = new HashMap<>();
	// For LONG_POLLING the polling back end is created here, and an unauthorized connection fails
	// the constructor. For other methods a web socket connection is created only when a factory is
	// given.
	if (pushMethod == PushMethod.LONG_POLLING)
	{
	    polling = new LongPollingImpl(connectionContext, connection);
	}
	else if (wsFactory != null)
	{
	    this.websocket = wsFactory.createWebSocketConnection(connectionContext, connection, websocketURL);
	}
    }

    @Override
    public synchronized String addEventListener(String topic, String filter, ServiceGatewayEventListener listener)
	    throws EventConnectionException, AuthException
    {
	String id;
	// With WEBSOCKET but no factory, adds use long polling through the else branch.
	if (wsFactory != null && (pushMethod == PushMethod.ALL || pushMethod == PushMethod.WEBSOCKET))
	{
	    try
	    {
		if (this.websocket == null)
		{
			// An AuthException from the factory is wrapped so that, with ALL, it falls back to
			// long polling like any other web socket failure.
			try {
				this.websocket = this.wsFactory.createWebSocketConnection(connectionContext, gatewayConnection, websocketUrl);
			} catch (AuthException e) {
				throw new EventConnectionException("Cannot create web socket connection",e);
			}
		}
		id = websocket.addEventListener(topic, filter, listener);
		// pushImplementation always points to the back end that served the latest add.
		pushImplementation = websocket;
	    }
	    catch (EventConnectionException e)
	    {
		// With WEBSOCKET only, the failure is passed on. With ALL, the same add is retried through
		// long polling.
		if (pushMethod != PushMethod.ALL)
		{
		    logger.error("Web sockets not available", e);
		    throw new EventConnectionException(e);
		}
		else
		{
		    logger.warn("Web sockets not supported, try long polling",e);
		    // fallback to polling
		    id = startLongPolling(topic, filter, listener);
		    // Later adds skip web sockets entirely. Ids already served by web sockets stay mapped
		    // to that back end.
		    pushMethod = PushMethod.LONG_POLLING;
		}
	    }
	}
	else
	{
	    id = startLongPolling(topic, filter, listener);
	}
	// Each id is kept with the back end that served it, and its removal is routed there.
	listenerIds.put(id, pushImplementation);
	return id;
    }

    private String startLongPolling(String topic, String filter, ServiceGatewayEventListener listener)
	    throws AuthException, EventConnectionException
    {
	if (this.polling == null)
	{
	    this.polling = new LongPollingImpl(this.connectionContext, this.gatewayConnection);
	}
	// This is set before subscribing, so it points at polling even if the subscribe call then
	// throws.
	pushImplementation = this.polling;
	return this.polling.addEventListener(topic, filter, listener);
    }

    @Override
    public synchronized void removeEventListener(String id) throws EventConnectionException
    {
	if (this.pushImplementation == null)
	{
		throw new IllegalArgumentException("Uninitialized ServiceGatewayEventConnection");
	}
	// An id not in the map is sent to the back end of the latest add.
	ServiceGatewayEventConnection owner = listenerIds.get(id);
	(owner != null ? owner : this.pushImplementation).removeEventListener(id);
	listenerIds.remove(id);
    }

    @Override
    public synchronized void removeAllEventListeners() throws EventConnectionException
    {
	if (this.pushImplementation == null)
	{
		throw new IllegalArgumentException("Uninitialized ServiceGatewayEventConnection");
	}
	// If one removal throws, the loop stops and the kept ids are not cleared.
	for(Map.Entry<String, ServiceGatewayEventConnection> entry : listenerIds.entrySet())
	{
		entry.getValue().removeEventListener(entry.getKey());
	}
	listenerIds.clear();
	
    }

    @Override
    public String getServiceGatewayId() 
    {
    	if (this.pushImplementation == null)
		{
			throw new IllegalArgumentException("Uninitialized ServiceGatewayEventConnection");
		}
    	// Reports the back end of the latest add, so after a fallback this is the polling
    	// connection's value.
    	return this.pushImplementation.getServiceGatewayId();
    }

    @Override
    public PushMethod getPushMethodType()
    {
    	if (this.pushImplementation == null)
		{
			throw new IllegalArgumentException("Uninitialized ServiceGatewayEventConnection");
		}
    	// Gives LONG_POLLING after a fallback, even if earlier listeners still use web sockets.
    	return this.pushImplementation.getPushMethodType();
    }
}
