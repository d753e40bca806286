/*
 * Builds a web socket event connection from a connection context, an authorized gateway connection
 * and a web socket URL.
 */
package com.bradero.client.impl.connection.notification;

import com.bradero.client.HttpConnectionContext;
import com.bradero.client.ServiceGatewayConnection;
import com.bradero.client.ServiceGatewayEventConnection;
import com.bradero.client.WebSocketConnectionFactory;
import com.bradero.client.exceptions.AuthException;

public class AHCWebSocketConnectionFactory implements WebSocketConnectionFactory
{

	public AHCWebSocketConnectionFactory()
	{
	}

	@Override
	public ServiceGatewayEventConnection createWebSocketConnection(HttpConnectionContext connectionContext, ServiceGatewayConnection gatewayConnection, String websocketUrl)
			throws AuthException
	{
		// A null URL raises IllegalArgumentException and an unauthorized connection raises
		// AuthException, and both reach the caller.
		return new AHCWebSocketConnection(connectionContext, gatewayConnection, websocketUrl);
	}

}
