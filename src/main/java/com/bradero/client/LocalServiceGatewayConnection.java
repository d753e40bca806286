package com.bradero.client;

import java.net.InetAddress;

/**
 * Interface for a connection to locally available Service Gateway. This connection bears some additional information
 * like the IP address or the url of the local devices.<BR>
 * <BR>
 * In general this connection is used like any other connection.
 * 
 */
public interface LocalServiceGatewayConnection extends ServiceGatewayConnection {

	String getAddrAsString();

	InetAddress getAddr();

	/**
	 * Get the base url of the connection. Depending on the connection type this might be https or a http URL
	 * with/without port usage.
	 * 
	 * @return the address of the local device
	 */
	String getBaseUrl();

	String getUrl();

	String getFriendlyName();

	@Deprecated
	boolean isUseHttps();

}
