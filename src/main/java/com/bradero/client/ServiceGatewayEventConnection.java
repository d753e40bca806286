package com.bradero.client;

import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.EventConnectionException;

public interface ServiceGatewayEventConnection {

	/**
	 * send hello command to the server and waits for a positive response from the server
	 */
	String addEventListener(String topic, String filter, ServiceGatewayEventListener listener) throws EventConnectionException, AuthException;

	void removeEventListener(String listenerId) throws EventConnectionException;

	void removeAllEventListeners() throws EventConnectionException;

	String getServiceGatewayId();

	PushMethod getPushMethodType();

}
