package com.bradero.client;

import com.bradero.client.exceptions.AuthException;

public interface WebSocketConnectionFactory {

	public ServiceGatewayEventConnection createWebSocketConnection(HttpConnectionContext qcManager, ServiceGatewayConnection serviceGatewayConnection,
			String accessCode) throws AuthException;
}
