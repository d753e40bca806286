/*
 * Authorized connection extended with a gateway id and a web socket URL.
 */
package com.bradero.client;

public interface ServiceGatewayConnection extends AuthorizedConnection
{

	String getId();

	@Deprecated
	boolean isLocal();

	String getWebSocketUrl();

}
