package com.bradero.client;

/**
 * this enum describes which Push Protocol are supported from server side
 * 
 */
public enum PushMethod
{
	ALL, WEBSOCKET, LONG_POLLING;
}
