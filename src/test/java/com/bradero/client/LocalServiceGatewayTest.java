/*
 * Tests the local Service Gateway client against one gateway started for the whole class, with the
 * SSDP address system property pointed at it for discovery and restored afterwards. Each test gets
 * a new ConnectionFactory, whose settings supply only a redirect URI and the gateway's client
 * credentials, and reaches the gateway either by the loopback address or by serial through SSDP.
 * Event tests subscribe a shared listener that puts everything it receives into a blocking queue,
 * and nextEvent reads that queue with a timeout. Tests that stop or rename the gateway restore it
 * in finally blocks, so later tests find it unchanged.
 */
package com.bradero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.DiscoveryException;
import com.bradero.client.exceptions.RemoteInvocationException;
import com.bradero.client.factory.ConnectionFactory;
import com.bradero.client.factory.ParametrizedGlobalSettingsProvider;
import com.bradero.client.impl.discovery.UpnpDiscoveryService;
import com.bradero.client.types.BatchResultElement;
import com.bradero.client.types.RemoteMethod;
import com.bradero.client.types.Result;

import de.vattenfall.smarthome.stubs.gateway.ServiceGatewayStandIn;

import java.net.InetAddress;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Local Service Gateway jobs of the client library, from ConnectionFactory, against the gateway
 * stand-in (stubs/gateway) on 127.0.0.1: HTTPS on 443 and WSS on 8444 (fixed by the code), SSDP on a
 * free port set as the SSDP address.
 */
public class LocalServiceGatewayTest {

    /**
     * The serial the gateway announces; discovery tests look it up and compare it with the
     * connection's id.
     */
    private static final String SERIAL = "3693000000001";
    private static final String NAME = "Living room";
    /**
     * getLocalGatewayConnection takes an address, and the gateway listens on 127.0.0.1.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Static and shared by all tests; a test that stops it must start it again on the same SSDP
     * port.
     */
    private static ServiceGatewayStandIn gateway;
    /**
     * The value the SSDP property held before this class, or null when it was unset, for
     * stopGateway to restore.
     */
    private static String previousSsdpAddress;

    /**
     * An instance field, and JUnit makes a new instance per test method, so no factory or its
     * cached connections carry over between tests; every setting is null, false or 0 except the
     * redirect URI, client id and client secret.
     */
    private final ConnectionFactory factory = new ConnectionFactory(new ParametrizedGlobalSettingsProvider(null, null,
            null, null, null, null, null, null, null, false, null, 0, "https://app.example/oauth/callback",
            ServiceGatewayStandIn.CLIENT_ID, ServiceGatewayStandIn.CLIENT_SECRET));

    /**
     * A thread-safe queue, so the listener can hand items to the test thread whatever thread it is
     * called on.
     */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private final ServiceGatewayEventListener listener = new ServiceGatewayEventListener() {
        @Override
        public void onEvent(ServiceGatewayEventConnection connection, ServiceGatewayEvent event) {
            received.add(event);
        }

        @Override
        public void onError(ServiceGatewayEventConnection connection, String message, Throwable throwable) {
            // Errors and lost-event counts go in as strings, so nextEvent's instanceof check fails
            // with that text as the message.
            received.add("error: " + message + " " + throwable);
        }

        @Override
        public void onEventsLost(ServiceGatewayEventConnection connection, int numLostEvents) {
            received.add("lost: " + numLostEvents);
        }
    };

    @BeforeClass
    public static void startGateway() throws Exception {
        // Robolectric tests run earlier in this JVM leave Conscrypt, which has no SSLv3, as the first
        // provider; the client library runs here on the JDK's.
        Security.removeProvider("Conscrypt");
        gateway = new ServiceGatewayStandIn(ServiceGatewayStandIn.KEY_STORE, SERIAL, NAME);
        // Port 0 lets the SSDP socket take a free port, read back by getSsdpPort.
        gateway.start(0);
        // setProperty returns the previous value, kept for stopGateway.
        previousSsdpAddress = System.setProperty(UpnpDiscoveryService.SSDP_ADDRESS_PROPERTY,
                "127.0.0.1:" + gateway.getSsdpPort());
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        gateway.stop();
        // System.setProperty rejects a null value, so an unset property is cleared instead.
        if (previousSsdpAddress == null) {
            System.clearProperty(UpnpDiscoveryService.SSDP_ADDRESS_PROPERTY);
        } else {
            System.setProperty(UpnpDiscoveryService.SSDP_ADDRESS_PROPERTY, previousSsdpAddress);
        }
    }

    private LocalServiceGatewayConnection authorizedConnection() throws Exception {
        LocalServiceGatewayConnection conn = factory.getLocalGatewayConnection(LOOPBACK);
        // issueAuthCode yields a code the gateway accepts, as a login would.
        conn.authorize(gateway.issueAuthCode());
        return conn;
    }

    private ServiceGatewayEvent nextEvent() throws InterruptedException {
        // poll returns null after 5 seconds without an item; null or a string fails the assertion,
        // with its text as the message.
        Object next = received.poll(5, TimeUnit.SECONDS);
        assertTrue(String.valueOf(next), next instanceof ServiceGatewayEvent);
        return (ServiceGatewayEvent) next;
    }

    @Test
    public void authorizesAtTheGatewayAndCallsItOverPinnedHttps() throws Exception {
        LocalServiceGatewayConnection conn = factory.getLocalGatewayConnection(LOOPBACK);
        // A refused code throws AuthException but leaves the connection able to log in with a
        // valid code.
        assertThrows(AuthException.class, () -> conn.authorize("unknown-code"));
        conn.authorize(gateway.issueAuthCode());

        assertEquals(ServiceGatewayStandIn.METHODS, conn.getAllMethods());
        // The untyped call returns the whole reply; "RE/subscribe" is the second entry of METHODS.
        assertEquals("RE/subscribe", conn.call("system.listMethods").getAsJsonObject().get("result")
                .getAsJsonArray().get(1).getAsString());
        List<BatchResultElement> batch = conn.callAsBatch(new RemoteMethod("system.listMethods"),
                new RemoteMethod("no.such.method"));
        assertEquals(ServiceGatewayStandIn.METHODS, batch.get(0).getResult());
        assertEquals(-32601, batch.get(1).getError().getCode());
        // The same unknown method that a batch reports as an element's error is thrown by a single
        // call.
        RemoteInvocationException e = assertThrows(RemoteInvocationException.class,
                () -> conn.call(Result.class, "no.such.method"));
        assertEquals("Method not found", e.getJsonErrorMessage());
    }

    @Test
    public void expiredAccessTokenIsRenewedWithTheRefreshToken() throws Exception {
        LocalServiceGatewayConnection conn = authorizedConnection();
        String expired = conn.getAccessToken();
        // The next call renews the token through the refresh token, without the caller logging in
        // again.
        gateway.expireAccessTokens();

        assertEquals(ServiceGatewayStandIn.METHODS, conn.getAllMethods());
        assertNotEquals(expired, conn.getAccessToken());
    }

    @Test
    public void gatewayWithAnUnpinnedCertificateIsRefused() throws Exception {
        // Kept so the gateway restarts on the same SSDP port, which the system property still
        // names for later tests.
        int ssdpPort = gateway.getSsdpPort();
        gateway.stop();
        // Same serial and name but a different key store, so its certificate does not match the
        // pinned one.
        ServiceGatewayStandIn impostor = new ServiceGatewayStandIn(ServiceGatewayStandIn.OTHER_KEY_STORE, SERIAL, NAME);
        impostor.start(0);
        try {
            LocalServiceGatewayConnection conn = factory.getLocalGatewayConnection(LOOPBACK);
            AuthException e = assertThrows(AuthException.class, () -> conn.authorize(impostor.issueAuthCode()));
            // The handshake failure may sit anywhere in the cause chain; the full stack trace is
            // the failure message.
            assertTrue(ExceptionUtils.getStackTrace(e), ExceptionUtils.indexOfType(e, SSLHandshakeException.class) >= 0);
            assertFalse(conn.isAuthorized());
        } finally {
            impostor.stop();
            // Restarts the shared gateway even when an assertion above fails.
            gateway.start(ssdpPort);
        }
    }

    @Test
    public void findsTheGatewayBySerialThroughSsdpThenFromTheCache() throws Exception {
        // The SSDP answer supplies the serial, the address and the friendly name.
        LocalServiceGatewayConnection conn = factory.findLocalGatewayConnection(SERIAL);
        assertEquals(SERIAL, conn.getId());
        assertEquals(LOOPBACK, conn.getAddr());
        assertEquals(NAME, conn.getFriendlyName());
        conn.authorize(gateway.issueAuthCode());
        assertEquals(ServiceGatewayStandIn.METHODS, conn.getAllMethods());

        // The second lookup returns the cached connection object instead of a new one.
        assertSame(conn, factory.findLocalGatewayConnection(SERIAL));
    }

    @Test
    public void unknownSerialRaisesDiscoveryExceptionWhenTheLookupIsInterrupted() throws Exception {
        // The lookup of a serial has no time limit: it runs until the gateway answers or the caller
        // interrupts it.
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        // Interrupts this test thread after 1 second; the lookup then ends with
        // DiscoveryException.
        timer.schedule(Thread.currentThread()::interrupt, 1, TimeUnit.SECONDS);
        try {
            assertThrows(DiscoveryException.class, () -> factory.findLocalGatewayConnection("3693000000999"));
        } finally {
            timer.shutdownNow();
            // shutdownNow cancels a pending interrupt, and Thread.interrupted clears a delivered
            // one, so neither reaches the next test.
            Thread.interrupted();
        }
    }

    @Test
    public void discoversTheGatewaysRescannedOrCached() throws Exception {
        LocalServiceGatewayConnection found = factory.findLocalGatewayConnection(SERIAL);
        // Renamed after the first lookup, so only a rescan can see the new name.
        gateway.setFriendlyName("Hall");
        try {
            // false returns the cached connections without scanning, so the entry is the very
            // object found above.
            Map<String, LocalServiceGatewayConnection> cached = factory.discoverLocalGateways(false);
            assertEquals(Set.of(SERIAL), cached.keySet());
            assertSame(found, cached.get(SERIAL));

            // This overload rescans, so the entry carries the gateway's new name.
            Map<String, LocalServiceGatewayConnection> rescanned = factory.discoverLocalGateways();
            assertEquals(Set.of(SERIAL), rescanned.keySet());
            assertEquals("Hall", rescanned.get(SERIAL).getFriendlyName());
        } finally {
            // Restores the name that other tests expect.
            gateway.setFriendlyName(NAME);
        }
    }

    @Test
    public void webSocketDeliversPublishedEventsOfTheTopic() throws Exception {
        LocalServiceGatewayConnection conn = authorizedConnection();
        ServiceGatewayEventConnection events = factory.getGatewayEventConnection(conn, PushMethod.WEBSOCKET);
        // The returned id is needed to remove the listener in the finally block.
        String id = events.addEventListener("devices/lamp", null, listener);
        try {
            // Waits until the gateway holds the subscription, so the publishes below come after
            // it.
            assertTrue(gateway.awaitEventListener("devices/lamp"));
            // Published first on another topic, so receiving the lamp event first shows that other
            // topics are filtered out.
            gateway.publish("devices/other", Map.of("state", "off"));
            gateway.publish("devices/lamp", Map.of("state", "on"));

            ServiceGatewayEvent event = nextEvent();
            assertEquals("devices/lamp", event.getTopic());
            assertEquals("on", event.getContentAsString("state"));
            assertEquals(conn.getId(), event.getServiceGatewayId());
            assertEquals(PushMethod.WEBSOCKET, events.getPushMethodType());
        } finally {
            // Removed even when an assertion fails, so no listener carries over.
            events.removeEventListener(id);
        }
    }

    @Test
    public void longPollingDeliversPublishedEventsInSequence() throws Exception {
        LocalServiceGatewayConnection conn = authorizedConnection();
        ServiceGatewayEventConnection events = factory.getGatewayEventConnection(conn, PushMethod.LONG_POLLING);
        String id = events.addEventListener("devices/sensor", null, listener);
        try {
            // Two events on the subscribed topic, read below in publish order.
            gateway.publish("devices/sensor", Map.of("temperature", "21.5"));
            gateway.publish("devices/sensor", Map.of("temperature", "22"));

            ServiceGatewayEvent first = nextEvent();
            ServiceGatewayEvent second = nextEvent();
            // The test expects the sequence numbers 1 and 2 for the first two events this listener
            // gets.
            assertEquals(List.of(1L, 2L), List.of(first.getSequenceNumber(), second.getSequenceNumber()));
            assertEquals("22", second.getContentAsString("temperature"));
            assertEquals(PushMethod.LONG_POLLING, events.getPushMethodType());
        } finally {
            // Removed in finally, as in the WebSocket test.
            events.removeEventListener(id);
        }
    }
}
