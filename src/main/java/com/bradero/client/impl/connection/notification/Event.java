package com.bradero.client.impl.connection.notification;

import java.util.Map;

/**
 * Data structure used for GSON serialization of web socket and long polling events.
 */
public class Event
{
	private String topic;

	/**
	 * Gson fills Object values with Double for JSON numbers, and this may be null.
	 */
	private Map<String, Object> properties;

	public String getTopic()
	{
		return topic;
	}

	public Map<String, Object> getProperties()
	{
		return properties;
	}
}
