package com.bradero.client.impl.connection.notification;

import com.google.gson.Gson;
import com.bradero.client.ServiceGatewayEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link ServiceGatewayEvent} built from the properties of a received {@link Event}. The
 * properties are those Gson read from the JSON event, so numbers are Doubles, objects are Maps and
 * arrays are Lists.
 */
public class ServiceGatewayEventImpl implements ServiceGatewayEvent {

    /**
     * Property holding the sequence number of the event, the same key {@link LongPollingRequestLoop}
     * checks.
     */
    public static final String PROPERTY_SEQUENCE_NUMBER = "com.bradero.services.remote.event.sequence.number";

    /**
     * Property holding the time stamp of the event (the OSGi event property "timestamp").
     */
    public static final String PROPERTY_TIMESTAMP = "timestamp";

    /**
     * Returned by getSequenceNumber when the event carries no sequence number.
     */
    public static final long NO_SEQUENCE_NUMBER = -1;

    /**
     * Returned by getTimestamp when the event carries no time stamp.
     */
    public static final long NO_TIMESTAMP = 0;

    private final String serviceGatewayId;
    private final String topic;
    private final String filter;
    private final Map<String, Object> properties;

    /**
     * @param serviceGatewayId
     *            the id of the Service Gateway that sent the event
     * @param topic
     *            the topic of the event
     * @param filter
     *            the filter the listener was registered with, may be null
     * @param properties
     *            the event properties; null is taken as none. The map is copied.
     */
    public ServiceGatewayEventImpl(String serviceGatewayId, String topic, String filter,
            Map<String, Object> properties) {
        this.serviceGatewayId = serviceGatewayId;
        this.topic = topic;
        this.filter = filter;
        this.properties = properties != null ? Collections.unmodifiableMap(new HashMap<String, Object>(properties))
                : Collections.<String, Object> emptyMap();
    }

    /**
     * A numeric time stamp (milliseconds, as sent) or a numeric string is accepted.
     */
    @Override
    public long getTimestamp() {
        return toLong(properties.get(PROPERTY_TIMESTAMP), NO_TIMESTAMP);
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public String getFilter() {
        return filter;
    }

    /**
     * @return the property value as Gson read it (String, Double, Boolean, Map or List), or null if
     *         the property does not exist
     */
    @Override
    public Object getContent(String key) {
        return properties.get(key);
    }

    /**
     * Strings are returned as is; numbers and booleans as their string form (a JSON number is a
     * Double, so 5 gives "5.0"); objects and arrays as JSON.
     */
    @Override
    public String getContentAsString(String key) {
        Object value = properties.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return new Gson().toJson(value);
    }

    @Override
    public String getServiceGatewayId() {
        return serviceGatewayId;
    }

    /**
     * @return the sequence number, or {@link #NO_SEQUENCE_NUMBER} if the event carries none
     */
    @Override
    public long getSequenceNumber() {
        return toLong(properties.get(PROPERTY_SEQUENCE_NUMBER), NO_SEQUENCE_NUMBER);
    }

    private static long toLong(Object value, long defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
