package com.bradero.client;

public interface ServiceGatewayEvent
{

	/**
	 * Get the timestamp for this event.
	 * 
	 * @return timestamp of this event
	 */
	long getTimestamp();

	/**
	 * Get the topic for this event.
	 * 
	 * @return topic of this event
	 */
	String getTopic();

	/**
	 * Get the filter of this event.
	 * 
	 * @return filter of this event
	 */
	String getFilter();

	/**
	 * Get the event content.
	 * 
	 * @param key
	 *            the key of the gson object to get the value from
	 * @return gson primitive object for the given key or null if property with the key does not exist
	 * 
	 */
	Object getContent(String key);

	/**
	 * get value of this content as string
	 * 
	 * @param key
	 *            the key of the property
	 * @return string of the given key or null if property with the key does not exist
	 */
	String getContentAsString(String key);

	/**
	 * get the id of the sg from whom the event is received
	 * 
	 * @return the serviceGatewayId
	 */
	String getServiceGatewayId();

	/**
	 * returns the sequencenumber of the event. The sequence number is used to check whether an event has been processed
	 * 
	 * @return the sequencenumber of this event
	 */
	long getSequenceNumber();

}
