package com.bradero.client;

/**
 * Mode of connection regarding backend or service gateway connections.
 * 
 */
public enum ConnectionType
{
	BACKEND, SERVICE_GATEWAY_LOCAL, SERVICE_GATEWAY_REMOTE
}
