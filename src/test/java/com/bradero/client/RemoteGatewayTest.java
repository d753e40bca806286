/*
 * Tests the client's remote gateway path against a backend run by BackendStandInRule. The paths
 * covered are JSON-RPC calls for a named gateway, long-polling event delivery, event-loss
 * reporting, unsubscription on listener removal, websocket delivery, and falling back from
 * websocket to long polling. Each test takes connections from the rule's factory, authorized for
 * GATEWAY, and drives the rule's backend to publish events, cut polls short or refuse sockets. A
 * RecordingListener queues every callback, so assertions block in its next() for up to WAIT
 * instead of depending on timing.
 */
package com.bradero.client;

import static com.bradero.client.BackendStandInRule.GATEWAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradero.client.exceptions.EventConnectionException;
import com.bradero.client.exceptions.RemoteInvocationException;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

public class RemoteGatewayTest {

    /**
     * Bounds every blocking wait in the file, whether a listener poll or a backend await, so a
     * missing event fails the test after ten seconds instead of hanging it.
     */
    private static final Duration WAIT = Duration.ofSeconds(10);

    /**
     * Gives each test its own backend, factory and token setup; the tests read its factory and
     * backend fields directly.
     */
    @Rule
    public BackendStandInRule standIn = new BackendStandInRule();

    @Test
    public void callsGoThroughTheRemoteEndpointForTheNamedGateway() throws Exception {
        // authorizedGateway returns a connection that is already authorized, and the long-poll
        // method in its list shows the call reached the backend.
        ServiceGatewayConnection conn = standIn.authorizedGateway(GATEWAY);
        assertTrue(conn.getAllMethods().contains("RE/longPoll"));
        // The factory accepts a well-formed serial without asking the backend, and authorize()
        // also succeeds; only the first call fails, with a JSON error message that names the
        // serial.
        ServiceGatewayConnection unknown = standIn.factory.getRemoteGatewayConnection("3693999999999999");
        unknown.authorize();
        try {
            unknown.getAllMethods();
            fail("a gateway the backend doesn't have answered");
        } catch (RemoteInvocationException e) {
            assertEquals("unknown Service Gateway 3693999999999999", e.getJsonErrorMessage());
        }
        // A blank serial is refused by the factory itself, before any connection object exists.
        try {
            standIn.factory.getRemoteGatewayConnection(" ");
            fail("blank serial accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void longPollingDeliversPublishedEventsInSequenceAcrossTimeouts() throws Exception {
        ServiceGatewayEventConnection events = standIn.factory
                .getGatewayEventConnection(standIn.authorizedGateway(GATEWAY), PushMethod.LONG_POLLING);
        // Every long poll now ends after 50 ms with no event, so polls keep timing out and being
        // reopened between the publishes below.
        standIn.backend.limitLongPolls(Duration.ofMillis(50));
        RecordingListener listener = new RecordingListener();
        events.addEventListener("sensors/temperature", "(room=living)", listener);
        standIn.backend.publish(GATEWAY, "sensors/temperature", Map.of("value", 21));
        ServiceGatewayEvent first = listener.next();
        // Waits for the backend to report a timed-out poll, so the next two events reach a poll
        // that was reopened after a timeout.
        assertTrue(standIn.backend.awaitTimedOutPolls(1, WAIT));
        standIn.backend.publish(GATEWAY, "sensors/temperature", Map.of("value", 22));
        standIn.backend.publish(GATEWAY, "sensors/temperature", Map.of("value", 23));

        // Sequence numbers start at 1. Numeric content comes back as a double's string, so the
        // published 21 reads as "21.0", and the event carries the gateway serial and the filter
        // given when subscribing.
        assertEquals(1, first.getSequenceNumber());
        assertEquals("21.0", first.getContentAsString("value"));
        assertEquals(GATEWAY, first.getServiceGatewayId());
        assertEquals("(room=living)", first.getFilter());
        // The number goes on to 2 across the timed-out poll, so no sequence number was skipped or
        // repeated.
        assertEquals(2, listener.next().getSequenceNumber());
        assertEquals("23.0", listener.next().getContentAsString("value"));
        // The timeouts did not reach the listener as errors.
        assertNull(listener.errors.poll());
    }

    @Test
    public void aGapThatOutlastsTheResyncTriesEndsInEventsLost() throws Exception {
        ServiceGatewayEventConnection events = standIn.factory
                .getGatewayEventConnection(standIn.authorizedGateway(GATEWAY), PushMethod.LONG_POLLING);
        RecordingListener listener = new RecordingListener();
        events.addEventListener("sensors/door", null, listener);
        standIn.backend.publish(GATEWAY, "sensors/door", Map.of("open", true));
        // Leaves a gap in the sequence between the event before it and the event after it.
        standIn.backend.publishLost(GATEWAY, "sensors/door");
        standIn.backend.publish(GATEWAY, "sensors/door", Map.of("open", false));

        assertEquals(1, listener.next().getSequenceNumber());
        // The gap is reported as one lost event through onEventsLost.
        assertEquals(Integer.valueOf(1), listener.lost.poll(WAIT.toMillis(), TimeUnit.MILLISECONDS));
        // Polls without waiting, so this only sees events queued by the time the loss was
        // reported; the event after the gap was not delivered.
        assertNull(listener.events.poll());
    }

    @Test
    public void removingListenersUnsubscribes() throws Exception {
        ServiceGatewayEventConnection events = standIn.factory
                .getGatewayEventConnection(standIn.authorizedGateway(GATEWAY), PushMethod.LONG_POLLING);
        // The returned id is what removeEventListener takes to drop just this listener.
        String door = events.addEventListener("sensors/door", null, new RecordingListener());
        // a name outside Latin-1 reaches the gateway as it is
        events.addEventListener("sensors/okno-łazienka", null, new RecordingListener());
        events.addEventListener("sensors/light", null, new RecordingListener());
        events.removeEventListener(door);
        // Awaited, because the backend's subscribed topics change only once the unsubscription
        // reaches it; the door topic must be gone while the other two remain.
        assertTrue(standIn.backend.awaitSubscribedTopics(GATEWAY, Set.of("sensors/okno-łazienka", "sensors/light"), WAIT));
        events.removeAllEventListeners();
        assertTrue(standIn.backend.awaitSubscribedTopics(GATEWAY, Set.of(), WAIT));
    }

    @Test
    public void websocketDeliversThroughTheRemoteSocket() throws Exception {
        ServiceGatewayEventConnection events = standIn.factory
                .getGatewayEventConnection(standIn.authorizedGateway(GATEWAY), PushMethod.WEBSOCKET);
        RecordingListener listener = new RecordingListener();
        // With WEBSOCKET the connection reports that push method, and the subscription is awaited
        // before publishing so the event cannot go out before the socket is subscribed.
        String id = events.addEventListener("sensors/motion", "(room=hall)", listener);
        assertEquals(PushMethod.WEBSOCKET, events.getPushMethodType());
        assertTrue(standIn.backend.awaitSubscribedTopics(GATEWAY, Set.of("sensors/motion"), WAIT));
        standIn.backend.publish(GATEWAY, "sensors/motion", Map.of("moving", true));

        ServiceGatewayEvent event = listener.next();
        assertEquals("sensors/motion", event.getTopic());
        // Over the socket a boolean keeps its type and arrives as Boolean.TRUE.
        assertEquals(Boolean.TRUE, event.getContent("moving"));
        assertEquals(GATEWAY, event.getServiceGatewayId());
        events.removeEventListener(id);
        assertTrue(standIn.backend.awaitSubscribedTopics(GATEWAY, Set.of(), WAIT));
    }

    @Test
    public void aRefusedHandshakeFailsWebsocketAndAllFallsBackToLongPolling() throws Exception {
        ServiceGatewayConnection gateway = standIn.authorizedGateway(GATEWAY);
        // With ALL, this first listener is added while sockets still work, so it goes over a
        // socket.
        ServiceGatewayEventConnection events = standIn.factory.getGatewayEventConnection(gateway, PushMethod.ALL);
        events.addEventListener("sensors/door", null, new RecordingListener());
        standIn.backend.refuseWebSockets();
        try {
            // This connection is created without error, so the refused handshake only shows up as
            // an EventConnectionException when the first listener is added.
            standIn.factory.getGatewayEventConnection(gateway, PushMethod.WEBSOCKET)
                    .addEventListener("sensors/motion", null, new RecordingListener());
            fail("a refused handshake gave a socket");
        } catch (EventConnectionException expected) {
        }
        RecordingListener listener = new RecordingListener();
        // The same ALL connection adds this listener by long polling, and from then on it reports
        // LONG_POLLING as its push method.
        events.addEventListener("sensors/motion", null, listener);
        assertEquals(PushMethod.LONG_POLLING, events.getPushMethodType());
        standIn.backend.publish(GATEWAY, "sensors/motion", Map.of("moving", false));
        assertEquals(Boolean.FALSE, listener.next().getContent("moving"));
        // each listener is removed where it was added: the socket is closed, the poll unsubscribed
        events.removeAllEventListeners();
        assertTrue(standIn.backend.awaitSubscribedTopics(GATEWAY, Set.of(), WAIT));
    }

    /**
     * Queues each callback for the test thread. String.valueOf turns a null message into "null",
     * so an error without a message is still counted.
     */
    private static final class RecordingListener implements ServiceGatewayEventListener {
        final BlockingQueue<ServiceGatewayEvent> events = new LinkedBlockingQueue<>();
        final BlockingQueue<Integer> lost = new LinkedBlockingQueue<>();
        final BlockingQueue<String> errors = new LinkedBlockingQueue<>();

        public void onEvent(ServiceGatewayEventConnection connection, ServiceGatewayEvent event) {
            events.add(event);
        }

        public void onError(ServiceGatewayEventConnection connection, String message, Throwable throwable) {
            errors.add(String.valueOf(message));
        }

        public void onEventsLost(ServiceGatewayEventConnection connection, int numLostEvents) {
            lost.add(numLostEvents);
        }

        /**
         * Waits up to WAIT and fails with "no event came" instead of returning null to the caller.
         */
        ServiceGatewayEvent next() throws InterruptedException {
            ServiceGatewayEvent event = events.poll(WAIT.toMillis(), TimeUnit.MILLISECONDS);
            assertNotNull("no event came", event);
            return event;
        }
    }
}
