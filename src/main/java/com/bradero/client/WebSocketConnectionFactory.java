/*
 * Builds the event connection for a gateway from an HTTP context, the gateway connection and its
 * web socket URL.
 */
package com.bradero.client;

import com.bradero.client.exceptions.AuthException;

public interface WebSocketConnectionFactory {

	public ServiceGatewayEventConnection createWebSocketConnection(HttpConnectionContext connectionContext, ServiceGatewayConnection serviceGatewayConnection,
			String websocketUrl) throws AuthException;
}
