/*
 * Receives text messages from one web socket and passes them to a single event listener. Each
 * message is parsed with Gson as an Event. A non-null result becomes a ServiceGatewayEvent
 * carrying the gateway id and filter captured at construction, and a null result is answered with
 * a pong. Handling errors and socket errors go to the listener's onError, and exceptions thrown by
 * onError itself are only logged, so they never propagate out of these callbacks.
 */
package com.bradero.client.impl.connection.notification;

import com.google.gson.Gson;
import com.ning.http.client.websocket.WebSocket;
import com.ning.http.client.websocket.WebSocketTextListener;
import com.bradero.client.ServiceGatewayEvent;
import com.bradero.client.ServiceGatewayEventConnection;
import com.bradero.client.ServiceGatewayEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AHCWebSocketConnectionListener implements WebSocketTextListener
{

	private static Logger logger = LoggerFactory.getLogger(AHCWebSocketConnectionListener.class);
	
	private WebSocket websocket;
	private String gwId;
	private String filter;
	private ServiceGatewayEventListener listener;
	private ServiceGatewayEventConnection connection;

	public AHCWebSocketConnectionListener(WebSocket websocket, ServiceGatewayEventConnection connection, String gwId, String filter, ServiceGatewayEventListener listener)
	{
		this.websocket = websocket;
		this.gwId = gwId;
		this.filter = filter;
		this.listener = listener;
		this.connection = connection;
	}

	/**
	 * Partial frames are ignored, and events are handled only in onMessage.
	 */
	@Override
	public void onFragment(String fragment, boolean last) 
	{
		//Do nothing
	}

	@Override
	public void onOpen(WebSocket websocket) 
	{
        logger.debug("WebSocket opened: {}", websocket);		
	}

	@Override
	public void onClose(WebSocket websocket) 
	{
        logger.debug("WebSocket closed: {}", websocket);		
	}

	@Override
	public void onError(Throwable t)
	{
		try
		{
			listener.onError(connection, t.getMessage(), t);
		}
		catch (RuntimeException ex)
		{
			logger.error("Listener error during onError",ex);
		}
		
	}

	@Override
	public void onMessage(String message) 
	{
    	try
    	{
    		Gson gson = new Gson();
    		// Malformed JSON makes Gson throw a runtime exception, which is caught below and
    		// reported to the listener.
    		Event ev = gson.fromJson(message, Event.class);
    		if (ev != null)
			{
				ServiceGatewayEvent event = new ServiceGatewayEventImpl(this.gwId, ev.getTopic(), this.filter, ev.getProperties());
				this.listener.onEvent(this.connection, event);
			}
    		else
    		{
    			logger.debug("Ping message - send pong message");
    			// The pong echoes the message bytes, encoded with the platform default charset.
    			websocket.sendPong(message.getBytes());
    		}
			
    	}
    	catch (RuntimeException e)
    	{
            logger.error("Runtime exception happened", e);
            try
            {
                // The listener's own failures inside onError are caught separately, so one bad
                // listener cannot break message handling for later messages.
                listener.onError(connection, e.getMessage(), e);
            }
			catch (RuntimeException ex)
			{
				logger.error("Listener error during onError",ex);
			}
    	}
		
	}

}
