package com.bradero.client;

/**
 * Receives the events of a {@link ServiceGatewayEventConnection}, registered with
 * {@link ServiceGatewayEventConnection#addEventListener(String, String, ServiceGatewayEventListener)}.
 * <p>
 * The methods are called from the thread of the push implementation (web socket or long polling),
 * never from the thread that added the listener. Runtime exceptions thrown by an implementation are
 * logged by the caller and do not stop the event delivery.
 */
public interface ServiceGatewayEventListener {

    /**
     * Called for every event received.
     * 
     * @param connection
     *            the event connection that received the event
     * @param event
     *            the event
     */
    void onEvent(ServiceGatewayEventConnection connection, ServiceGatewayEvent event);

    /**
     * Called when receiving events failed. Depending on the push method, the event loop may have
     * ended afterwards (long polling ends on every error except a poll timeout).
     * 
     * @param connection
     *            the event connection that failed
     * @param message
     *            a description of the error, may be null
     * @param throwable
     *            the cause, may be null
     */
    void onError(ServiceGatewayEventConnection connection, String message, Throwable throwable);

    /**
     * Called when events were lost and the event stream could not be resynchronized. The event loop
     * ends afterwards.
     * 
     * @param connection
     *            the event connection that lost the events
     * @param numLostEvents
     *            the difference between the received and the expected sequence number, negative if
     *            the number went backwards
     */
    void onEventsLost(ServiceGatewayEventConnection connection, int numLostEvents);
}
